/*
 * Shows a list of sub-entries for the current game and entry, fetched as JSON from a server, and
 * marks the ones the player's group has completed. onCreate reads the game, group, current entry
 * and language from "MyPreferences", sizes the toolbar and starts a load. A timer then repeats the
 * load every 20 seconds. Each load is a chain: BackGround fetches and parses the entries, then
 * starts BackGroundGrupos, which marks completed entries and rebuilds the adapter. Tapping a row
 * stores the choice in preferences and opens an activity picked by the entry's "tipo".
 */
package com.obretro.caminosantiago;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obretro.caminosantiago.Pistas.Pista0;
import com.obretro.caminosantiago.Pistas.Pista10;
import com.obretro.caminosantiago.Pistas.Pista100;
import com.obretro.caminosantiago.Pistas.Pista11;
import com.obretro.caminosantiago.Pistas.Pista13;
import com.obretro.caminosantiago.Pistas.Pista16;
import com.obretro.caminosantiago.Pistas.Pista19;
import com.obretro.caminosantiago.Pistas.Pista3;
import com.obretro.caminosantiago.Pistas.Pista4;
import com.obretro.caminosantiago.Pistas.Pista6;
import com.obretro.caminosantiago.Pistas.Pista7;
import com.obretro.caminosantiago.Pistas.Pista8;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoSubPistasLineal extends ListActivity {
		/**
		 * Rows handed to the adapter, each a map with keys "pista" and "realizada"; it holds only
		 * the leading part of the entries that is meant to be visible.
		 */
		ArrayList<HashMap<String, String>> mylist;
		/**
		 * Parallel lists indexed by position in the server's JSON array, so one index means the
		 * same entry in all four. BackGround recreates them on each refresh and BackGroundGrupos
		 * fills in realizada.
		 */
		ArrayList<String> pista,id_pista,realizada,tipo;
		/**
		 * The Timer fires myTask every 20 seconds; parar_timer cancels only the task, and
		 * onDestroy cancels the Timer itself.
		 */
		Timer myTimer;
		Typeface font;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		/**
		 * Read once in onCreate and null if never stored; idioma is parsed as an int each time an
		 * entry list is parsed.
		 */
		String id_juego,id_grupo,pista_actual,idioma;
		ListView lv;
		String xml=null;
		/**
		 * Shared request address: each task copies it into its own field when constructed, so it
		 * must be assigned before the task is created.
		 */
		String url;
		MyTimerTask myTask;
		private Context context = null;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.listado_pistas);
			font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");
			this.context = getApplicationContext();
			preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			id_juego=preferences.getString("ID_JUEGO", null);
			id_grupo=preferences.getString("ID_GRUPO", null);
			pista_actual=preferences.getString("PISTA_ACTUAL", null);
			idioma=preferences.getString("IDIOMA", null);
			Button b1= (Button)findViewById(R.id.b1);
			Button b2 = (Button)findViewById(R.id.b2);
			Button b3 = (Button)findViewById(R.id.b3);
			Button b4 = (Button)findViewById(R.id.b4);
			Button b5 = (Button)findViewById(R.id.b5);
			ImageButton ib_menu = (ImageButton)findViewById(R.id.b_menu);
			ib_menu.setVisibility(View.INVISIBLE);
			lv=getListView();
			ImageView logo=(ImageView)findViewById(R.id.logo);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Five square buttons each take a fifth of the screen width, and the logo takes two
			// thirds; for example, 1080 px gives 216 px buttons and a 720 px logo.
			int width = displaymetrics.widthPixels;
			b1.getLayoutParams().width=width/5;
			b1.getLayoutParams().height=width/5;
			b2.getLayoutParams().width=width/5;
			b2.getLayoutParams().height=width/5;
			b3.getLayoutParams().width=width/5;
			b3.getLayoutParams().height=width/5;
			b4.getLayoutParams().width=width/5;
			b4.getLayoutParams().height=width/5;
			b5.getLayoutParams().width=width/5;
			b5.getLayoutParams().height=width/5;
			logo.getLayoutParams().width=(int) (width/1.5);
			
			// First load runs at once; the timer's first run comes 20000 ms later, and it then
			// repeats every 20000 ms.
			actualizar();
			Log.e("ACTUALIZA", "SI");
			myTask = new MyTimerTask();
		    myTimer = new Timer();
		    myTimer.schedule(myTask, 20000, 20000);
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stopping the refresh before navigating keeps this hidden screen from
					// reloading in the background; buttons b2, b4 and b5 do the same.
					parar_timer();
					Intent myIntent = new Intent(ListadoSubPistasLineal.this, General.class);
					startActivity(myIntent);
				}}
			);
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					parar_timer();
					Intent myIntent = new Intent(ListadoSubPistasLineal.this, Rating.class);
					startActivity(myIntent);
				}}
			);
			b3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}}
			);
			b4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					parar_timer();
					Intent myIntent = new Intent(ListadoSubPistasLineal.this, Bonus.class);
					startActivity(myIntent);
				}}
			);
			b5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					parar_timer();
					Intent myIntent = new Intent(ListadoSubPistasLineal.this, Ayuda.class);
					startActivity(myIntent);
				}}
			);
			
		}
		/**
		 * Order matters: url is set before BackGround is constructed because the task copies url
		 * in its field initializer.
		 */
		public void actualizar(){
			    url="http://www.server.example/CaminoSantiago/app/listado_subpistas.php";
			    new BackGround().execute("");
			 }
		private class BackGround extends AsyncTask<Object, Integer, Boolean> {
			/**
			 * Snapshot of the outer url and a task-local xml that stays null unless the request
			 * succeeds.
			 */
			String url = ListadoSubPistasLineal.this.url, xml;
			@Override
			protected Boolean doInBackground(Object... arg0) {
				try{
			        // On IOException, xml stays null and onPostExecute shows the connection error.
			        xml= XMLfunctions_2.getXML(url,"id_juego", id_juego, "id_pista", pista_actual);
			        Log.e("SUBPISTAS", xml);
				  } catch (IOException e) {
				  e.printStackTrace();
				  Log.e("MENSAJE", "ERROR");
				}
				return null;
			 	}
			/**
			 * Runs on the UI thread. On success, the raw response is cached under "PISTAS" before
			 * parsing.
			 */
			protected void onPostExecute(Boolean result) {
				Log.e("MENSAJE","NUEVO LISTADO");
				if (xml!=null){
					editor=preferences.edit();
					editor.putString("PISTAS", xml);
					editor.commit();
					// Fresh lists replace the previous ones, so a refresh never appends to an old
					// list.
					pista= new ArrayList<String>();
					id_pista= new ArrayList<String>();
					realizada= new ArrayList<String>();
					tipo= new ArrayList<String>();
							try {
								 JSONArray jsonarray = new JSONArray(xml);
								 for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject jsonobject = jsonarray.getJSONObject(i);
									// Language 0 takes the "pista" field and 1 takes "pista1"; any
									// other value adds no text for the entry.
									switch (Integer.parseInt(idioma)) {
							           case 0 :
							        		pista.add(jsonobject.getString("pista"));
							        		break;
							           case 1 :
							        		pista.add(jsonobject.getString("pista1"));
							        		break;
									}
									id_pista.add(jsonobject.getString("id"));
									tipo.add(jsonobject.getString("tipo"));
									// Every entry starts as not done; BackGroundGrupos switches
									// matches to "SI".
									realizada.add("NO");
								 }
							} catch(JSONException e) {System.out.println("ERROR: "+e.getMessage());}
							// The group lookup starts only after the entry lists are rebuilt,
							// because its result is matched against id_pista. It takes the url
							// field when it is created, so url must be set before.
							ListadoSubPistasLineal.this.url="http://www.server.example/CaminoSantiago/app/listado_grupos_subpistas.php";
							new BackGroundGrupos().execute("");
				}
				else{
					Toast.makeText(ListadoSubPistasLineal.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
				}
			}
		}
		/**
		 * Second step of each refresh: it fetches the group's records and renders the list built
		 * by BackGround.
		 */
		private class BackGroundGrupos extends AsyncTask<Object, Integer, Boolean> {
			String url = ListadoSubPistasLineal.this.url, xml;
			@Override
			protected Boolean doInBackground(Object... arg0) {
				try{
					// This task's own xml: the entry list survives in the "PISTAS" preference and
					// in the parsed lists.
					xml= XMLfunctions_2.getXML(url,"id_juego", id_juego, "id_grupo", id_grupo);
					} catch (IOException e) {
					e.printStackTrace();
					Log.e("MENSAJE", "ERROR");
					}
					return null;	
			}
			protected void onPostExecute(Boolean result) {
				// On failure it keeps whatever adapter is already shown and only reports the
				// error.
				if (xml==null){
					Toast.makeText(ListadoSubPistasLineal.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
					return;
				}
				try{
					 JSONArray jsonarray = new JSONArray(xml);
					 // For each group record, it marks the first entry whose id equals the
					 // record's "id_pista". Records matching no entry are ignored, and a repeated
					 // record sets the same flag again.
					 for (int k = 0; k < jsonarray.length(); k++) {
						JSONObject jsonobject = jsonarray.getJSONObject(k);
						for (int i=0;i<id_pista.size();i++){
							if (jsonobject.getString("id_pista").equals(id_pista.get(i))){
								realizada.set(i, "SI");
								break;
							}
						}
					} 
					
				} catch(JSONException e) {System.out.println("ERROR: "+e.getMessage());}
				mylist = new ArrayList<HashMap<String,String>>();
				// Rows shown are the first s entries in list order, plus one. For example, 5
				// entries with 2 done show rows 0 to 2; with all 5 done, all 5 show; with no
				// entries, s stays 0 and the list is empty.
				int s=Collections.frequency(realizada, "SI");
				Log.e("NUM PRUEBAS REALIZADAS", s+"");
				// show the completed items plus the next pending one
				if (s<pista.size()){
					s=s+1;
				}
				else{
					s=pista.size();
				}
				for (int i=0;i<s;i++){
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("pista", pista.get(i));
					item.put("realizada", realizada.get(i));
					mylist.add(item); 
				}
				@SuppressWarnings("unchecked")
				ListAdapter adapter = new SimpleAdapter(ListadoSubPistasLineal.this, mylist,R.layout.tabla_pistas, new String[] {"pista", "realizada"},new int[] {R.id.t1,R.id.i1}) {
					@Override
				    public View getView(int position, View convertView, ViewGroup parent) {
				        View view = convertView;
				        if(view==null){
				            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				            view = vi.inflate(R.layout.tabla_pistas, null);
				        }
				        TextView pista = (TextView) view.findViewById(R.id.t1);
				        pista.setTypeface(font);
				        pista.setText(mylist.get(position).get("pista"));
				        ImageView realizada = (ImageView) view.findViewById(R.id.i1);
				        // ok1 marks a completed entry and no marks a pending one.
				        if (mylist.get(position).get("realizada").equals("SI")){
				        	realizada.setImageResource(R.drawable.ok1);
				        }
				        else{
				        	realizada.setImageResource(R.drawable.no);
				        }
						return view;			
				       }
					};
				setListAdapter(adapter);
					 
				lv.setTextFilterEnabled(true);
				// Scrolls to the last visible row, which is the next pending entry when any
				// remain.
				lv.setSelection(adapter.getCount()-1);
					    
				// Taps index the parallel lists directly, which works because visible rows are a
				// prefix of them. Both preferences are committed before the activity starts, so
				// the target can read SUBPISTA_ACTUAL and SUBPRUEBA_REALIZADA.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View view, int position,long id) {
						Log.e("TIPO", tipo.get(position));
						Log.e("SUBPISTA_ACTUAL", id_pista.get(position));
						editor=preferences.edit();
						editor.putString("SUBPISTA_ACTUAL", id_pista.get(position));
						if (realizada.get(position).equals("SI")){
							editor.putString("SUBPRUEBA_REALIZADA", "SI");
						}
						else{
							editor.putString("SUBPRUEBA_REALIZADA", "NO");
						}
						editor.commit();
						parar_timer();
						// Type codes not listed here open nothing, but the preferences are already
						// written and the timer is already stopped.
						switch (Integer.parseInt(tipo.get(position))) {
				           case 0 :
				        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista0.class));
				                 break;
				           case 3 :
				        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista3.class));
				                 break;
				           case 4 :
				        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista4.class));
					                 break;  
				           case 6 :
				        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista6.class));
				                 break; 
				           case 7 :
				        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista7.class));
				                 break;
				           case 8 :
				        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista8.class));
				                 break;	   
				           case 10 :
				        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista10.class));
					                 break;
				           case 11 :
					        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista11.class));
					                 break;
				           case 13 :
					        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista13.class));
					                 break; 
				           case 16 :
					        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista16.class));
					                 break; 
				           case 19 :
					        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista19.class));
					                 break; 
				           case 100 :
					        	   startActivity(new Intent(ListadoSubPistasLineal.this,Pista100.class));
					                 break; 
						}
					    } 
					});
				
			}
		}
		/**
		 * TimerTask.run executes on the Timer's own thread, so it posts actualizar to the UI
		 * thread, where AsyncTask.execute must be called.
		 */
		class MyTimerTask extends TimerTask  {
		    public void run(){
		    	Log.e("ACTUALIZO", "SI");
		    	runOnUiThread(new Runnable() {
		    		public void run() {
		    			actualizar();
		    		}
		    	});
		        }
			}
		/**
		 * Cancelling and clearing the task makes repeated calls harmless; nothing in this class
		 * schedules a new task, so refreshing stays off for this activity instance.
		 */
		public void parar_timer(){
			if(myTask != null){
	            myTask.cancel();
	            myTask = null;
	        }
		}
		@Override
		public void onBackPressed() {
			parar_timer();
			startActivity(new Intent(ListadoSubPistasLineal.this,ListadoPistas.class));
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Cancelling the Timer ends its thread, which parar_timer leaves running.
			myTimer.cancel();
		}
	}
