/*
 * Shows a game's list of clues, marks the ones the group has finished, and opens the right screen
 * for the clue the user taps. Refreshing runs two chained background requests. BackGround fetches
 * every clue for the game and rebuilds the parallel lists with nothing marked done. It then points
 * url at the second endpoint and starts BackGroundGrupos, which marks the group's finished clues
 * and builds the list rows. A Timer repeats this refresh every 20 seconds until a navigation
 * button or a row tap stops it.
 */
package com.obretro.caminosantiago;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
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

public class ListadoPistas extends ListActivity {

	/**
	 * Endpoint for the next task created; each task copies it when constructed, so it must be set
	 * before that task is built.
	 */
	String url;
	Timer myTimer;
	MyTimerTask myTask;
	SharedPreferences.Editor editor;
	Typeface font;
	
	private Context context = null;
	SharedPreferences preferences;
	String id_juego;
	String id_grupo;
	String idioma;
	
	
	String xml = null;
	/**
	 * pista, id_pista, realizada, tipo, tipo_subpista and num_siguientes are parallel lists: one
	 * index refers to the same clue in all of them, in server order.
	 */
	ArrayList<String> pista;
	ArrayList<String> id_pista;
	ArrayList<String> realizada;
	ArrayList<String> tipo;
	ArrayList<String> tipo_subpista;
	ArrayList<String> num_siguientes;
	ListView lv;
	/**
	 * Rows actually shown, built from the first entries of pista and realizada.
	 */
	ArrayList<HashMap<String, String>> mylist;
	 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado_pistas);
		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");
		
		context = getApplicationContext();
		// Game, group and language ids come from MyPreferences; idioma must parse as an integer
		// wherever it is used.
		preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		
		id_juego = preferences.getString("ID_JUEGO", null);
		id_grupo = preferences.getString("ID_GRUPO", null);
		idioma = preferences.getString("IDIOMA", null);
		
		Button b1 = (Button) findViewById(R.id.b1);
		Button b2 = (Button) findViewById(R.id.b2);
		Button b3 = (Button) findViewById(R.id.b3);
		Button b4 = (Button) findViewById(R.id.b4);
		Button b5 = (Button) findViewById(R.id.b5);
		ImageButton b_menu = (ImageButton) findViewById(R.id.b_menu);
		
		lv = getListView();
		ImageView i_logo = (ImageView) findViewById(R.id.logo);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int ancho = displaymetrics.widthPixels;
		
		// Buttons become squares one fifth of the screen width, e.g. 216 px on a 1080-px-wide
		// display.
		i_logo.getLayoutParams().width = (int)(ancho/1.5);
		
		b1.getLayoutParams().width = ancho/5;
		b1.getLayoutParams().height = ancho/5;
		b2.getLayoutParams().width = ancho/5;
		b2.getLayoutParams().height = ancho/5;
		b3.getLayoutParams().width = ancho/5;
		b3.getLayoutParams().height = ancho/5;
		b4.getLayoutParams().width = ancho/5;
		b4.getLayoutParams().height = ancho/5;
		b5.getLayoutParams().width = ancho/5;
		b5.getLayoutParams().height = ancho/5;
		
		// This later assignment decides the logo width: half the screen width, e.g. 540 px for
		// 1080 px.
		i_logo.getLayoutParams().width = ancho/2;
		
		actualizar();
		Log.e("ACTUALIZA","SI");
		myTask = new MyTimerTask();
		myTimer = new Timer();
		// First repeat refresh after 20 s, then every 20 s; the first load comes from the
		// actualizar() call above.
		myTimer.schedule(myTask, 20000, 20000);
		
		b_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				String t1 = "";
				
				// 0 gives the Spanish prompt and 1 the English one; any other value leaves the
				// prompt empty.
				int idiomaInt = Integer.parseInt(idioma);
				switch(idiomaInt){
				case 0: // ESPAÑOL
					t1 = "¿Volver al menú principal?";
					break;
				case 1: // INGLES
					t1 = "Back to the main menu?";
					break;
				}
				
				TextView myMsg = new TextView(ListadoPistas.this);
		        myMsg.setGravity(Gravity.CENTER);
		        myMsg.setHeight(80);
		        myMsg.setTextSize(18);
		        myMsg.setTypeface(font);
		        myMsg.setText(t1);
		        
				AlertDialog.Builder alert = new AlertDialog.Builder(ListadoPistas.this);
				alert.setView(myMsg);

				alert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Stop the periodic refresh before leaving so it does not keep reloading
						// this list in the background.
						parar_timer();
						Intent i = new Intent(ListadoPistas.this, ListadoJuegos.class);
						startActivity(i);
					}
				});

				alert.setNegativeButton("NO", null);
				alert.show();
			}
		});

		
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				parar_timer();
				Intent i = new Intent(ListadoPistas.this, General.class);
				startActivity(i);
			}
		});
		
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				parar_timer();
				Intent i = new Intent(ListadoPistas.this, Rating.class);
				startActivity(i);
			}
		});
		
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {}
		});
		
		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				parar_timer();
				Intent i = new Intent(ListadoPistas.this, Bonus.class);
				startActivity(i);
			}
		});
		
		b5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				parar_timer();
				Intent i = new Intent(ListadoPistas.this, Ayuda.class);
				startActivity(i);
			}
		});
	}

	public void actualizar() {
		// Resetting url here matters because the previous refresh left it pointing at the group
		// endpoint.
		url = "http://www.server.example/CaminoSantiago/app/listado_pistas.php";
		new BackGround().execute("");
	}
	
	/**
	 * Cancels only the TimerTask, so no further refreshes run; the Timer object itself is
	 * cancelled in onDestroy. Calling it twice is harmless because of the null check.
	 */
	public void parar_timer(){
		if (myTask != null) {
			myTask.cancel();
			myTask = null;
		}
	}
	
	// NO SE HACE NADA
	@Override
    public void onBackPressed() {}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer ends its background thread.
		myTimer.cancel();
	}
	
	private class BackGroundGrupos extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * The field initializer copies the outer url at construction, which BackGround sets to the
		 * group endpoint just before creating this task.
		 */
		String url = ListadoPistas.this.url, xml;

		@Override
		protected Boolean doInBackground(Object... params) {

			try {
				// Sends both game and group ids; on IOException xml stays null, which
				// onPostExecute treats as a connection error.
				xml = XMLfunctions_2.getXML(url, "id_juego", id_juego, "id_grupo", id_grupo);	
				
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("MENSAJE","ERROR");
			} 
			return null;
		}

		protected void onPostExecute(Boolean result) {
			if (xml == null) {
				Toast.makeText(ListadoPistas.this,"ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
	        	JSONArray Jarray = new JSONArray(xml);
	        	for (int i = 0 ; i < Jarray.length(); i++) {
	        	    JSONObject Jasonobject = Jarray.getJSONObject(i);
	        	    // Linear search of the clue ids; the first match is marked "SI" and ids with
	        	    // no match are ignored.
	        	    for(int j=0;j<id_pista.size();j++){
		        		if(Jasonobject.getString("id_pista").equals(id_pista.get(j))){
		        			realizada.set(j,"SI");		
		        			break;
		        		}		        		
		        	}
	        	}
	        } catch (JSONException e) {
	        	System.out.println("ERROR: "+e.getMessage());
	        }
			
			mylist = new ArrayList<HashMap<String, String>>();
			// Counts done clues. The count is used as an index, so the code relies on finished
			// clues being the first ones in server order.
			int num_pistas_realizadas = Collections.frequency(realizada, "SI");	
			Log.e("NUM PRUEBAS REALIZADAS",""+num_pistas_realizadas);
			int x = 0;
			
			// Show the completed clues plus the next one and the ones it unlocks
			if(num_pistas_realizadas<pista.size()){
				// Shows the finished clues, the next one, and the number it unlocks. For example,
				// 10 clues with 3 done and num_siguientes.get(3) equal to "2" gives x = 1 + 3 + 2
				// = 6 rows.
				x = 1 + num_pistas_realizadas + Integer.parseInt(num_siguientes.get(num_pistas_realizadas));
				// Clamps to the list length, e.g. 3 done with num_siguientes "10" gives 14, cut to
				// 10.
				x = Math.min(x, pista.size());
			}
			else{
				// Every clue is done, so all of them are listed.
				x = pista.size();
			}
			
			for (int i = 0; i < x; i++) {
	            HashMap<String, String> map = new HashMap<String, String>();
	            map.put("pista", pista.get(i));
	            map.put("realizada", realizada.get(i));
	            mylist.add(map);
	        }
			
			ListAdapter adapter = new SimpleAdapter(ListadoPistas.this, mylist, R.layout.tabla_pistas,
		        new String[] { "pista", "realizada" },
		        new int[] { R.id.t1, R.id.i1 }) {
		            
		            @Override
		            public View getView(int position, View convertView, ViewGroup parent) {
		                if(convertView == null) {
		                    convertView =
		                        ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
		                            inflate(R.layout.tabla_pistas, null);
		                }
		                TextView t = (TextView) convertView.findViewById(R.id.t1);
		                t.setTypeface(font);
		                t.setText(mylist.get(position).get("pista"));
		                
		                ImageView i = (ImageView) convertView.findViewById(R.id.i1);
		                if(mylist.get(position).get("realizada").equals("SI")){ // REALIZADA
		                	i.setImageResource(R.drawable.ok1);
		                }
		                else{
		                	i.setImageResource(R.drawable.no);
		                }
		                return convertView;
		            }
		    };
		    

		    // With no rows the adapter is not installed, and the list keeps whatever adapter it
		    // already had.
		    if(mylist.size() > 0)
                setListAdapter(adapter);
             
        
		    lv.setTextFilterEnabled(true);
             
		    // Scrolls to the last visible row, which is the newest unlocked clue.
		    lv.setSelection(adapter.getCount()-1);
		    
		    
		    
		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
		        public void onItemClick(AdapterView<?> a, View v, int i, long id) { 
        			
        			// Row position i is also an index into the full parallel lists, because the
        			// rows are their first x entries.
        			Log.e("TIPO",tipo.get(i));
        			// Saves the chosen clue's id, type, done flag and sub-clue mode before the
        			// clue screen opens.
        			editor = preferences.edit();
        			editor.putString("PISTA_ACTUAL", id_pista.get(i));
        			editor.putString("TIPO_PISTA_ACTUAL", tipo.get(i));
        			
        			if(realizada.get(i).equals("NO")){
        				editor.putString("PRUEBA_REALIZADA", "NO");
        			}
        			else{
        				editor.putString("PRUEBA_REALIZADA", "SI");
        			}
        			
        			if(tipo_subpista.get(i).equals("1")){//SUB-PISTA LINEAL
        				editor.putString("TIPO_SUBPISTA_ACTUAL", "SI");
        			}
    				else{
    					editor.putString("TIPO_SUBPISTA_ACTUAL", "NO");
    				}
        			
        			editor.commit(); 
        		  
        			// The timer stops before the type is checked, so a tipo with no case below
        			// opens nothing and still ends the refreshing.
        			parar_timer();
        			
        			// 0 TEXTO LIBRE, 3,4 LCR, 6,7,8,10,11 RETOS, 13,16 POST, 19 ENIGMA
        			switch(Integer.parseInt(tipo.get(i))){
        			
        			// TEXTO LIBRE  	
					case 0:	
						startActivity(new Intent(ListadoPistas.this, Pista0.class)); // TEXTO LIBRE  
					break;
					
					// COMPLETAR FRASE
       				case 3:	
						startActivity(new Intent(ListadoPistas.this, Pista3.class)); // COMPLETAR FRASE
					break;
				
					case 4:	
						startActivity(new Intent(ListadoPistas.this, Pista4.class)); // EXAMEN TIPO TEST
					break;  			
      			
					// RETOS
					case 6:	//PICTOGRAMAS
						startActivity(new Intent(ListadoPistas.this, Pista6.class)); 
					break;
      			
					case 7:	//TELEFONOS
						startActivity(new Intent(ListadoPistas.this, Pista7.class)); 
					break;
      			
					case 8:	//ACROSTICO
						startActivity(new Intent(ListadoPistas.this, Pista8.class)); 
					break;  			
      			
					case 10:	//DIBUJOS
						startActivity(new Intent(ListadoPistas.this, Pista10.class)); 
					break;
    			
					case 11:	//FOTOGRAFIAS
						startActivity(new Intent(ListadoPistas.this, Pista11.class)); 
					break;
      			
					case 13: // POST
						startActivity(new Intent(ListadoPistas.this, Pista13.class)); 
					break;
      			
					case 16: // HOROSCOPO
						startActivity(new Intent(ListadoPistas.this, Pista16.class)); 
					break;  			
  			
					case 19: // ENIGMA
						startActivity(new Intent(ListadoPistas.this, Pista19.class)); 
					break;
      			
					case 1000: // SUB-PISTAS 
						// LINEAL
						if(tipo_subpista.get(i).equals("1")){ 
							editor = preferences.edit();
		        			editor.putString("TIPO_SUBPISTA", "1");
		        			editor.commit(); 
    						startActivity(new Intent(ListadoPistas.this, ListadoSubPistasLineal.class)); 
    					}
						// MULTIPLE
    					else{
    						editor = preferences.edit();
		        			editor.putString("TIPO_SUBPISTA", "2");
		        			editor.commit(); 
							startActivity(new Intent(ListadoPistas.this, ListadoSubPistas.class)); 
						}
					break;   	  		
      			}
        		}
					
			});
        	
	    }
		
	}
	
	private class BackGround extends AsyncTask<Object, Integer, Boolean> {
		String url = ListadoPistas.this.url, xml;

		@Override
		protected Boolean doInBackground(Object... params) {
			// Sends only the game id; the reply is a JSON array of clue objects despite the field
			// name xml.
			Log.e("ID_JUEGO",id_juego);
			try {
				xml = XMLfunctions_1.getXML(url, "id_juego", id_juego); // ENVIAR ID_JUEGO
				Log.e("PISTAS",xml);
				
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("MENSAJE","ERROR");
			} 
			// The Boolean result is unused; success is judged by whether xml is null.
			return null;
		}

		protected void onPostExecute(Boolean result) {
			Log.e("MENSAJE","NUEVO LISTADO");
			if (xml != null) {
				editor = preferences.edit();
				// Keeps the raw clue list in preferences under PISTAS.
				editor.putString("PISTAS", xml);
				editor.commit();
				
				// Fresh lists on each refresh, so row data never mixes two responses.
				pista = new ArrayList<String>();
				id_pista = new ArrayList<String>();
				realizada = new ArrayList<String>();
				tipo = new ArrayList<String>();
				tipo_subpista = new ArrayList<String>();
				num_siguientes = new ArrayList<String>();
				
				try {
		        	JSONArray Jarray = new JSONArray(xml);
		        	for (int i = 0 ; i < Jarray.length(); i++) {
		        	    JSONObject Jasonobject = Jarray.getJSONObject(i);
		        	    
		        	    // Language 0 takes the clue text from "pista" and 1 from "pista1".
		        	    int idiomaInt = Integer.parseInt(idioma);
		    			switch(idiomaInt){
		    			case 0: // ESPAÑOL
		    				pista.add(Jasonobject.getString("pista"));
		    				break;
		    				
		    			case 1: // INGLES
		    				pista.add(Jasonobject.getString("pista1"));
		    				break;
		    			}
		    			
		    			id_pista.add(Jasonobject.getString("id"));
		    			tipo.add(Jasonobject.getString("tipo"));
		    			tipo_subpista.add(Jasonobject.getString("tipo_subpista"));
		    			num_siguientes.add(Jasonobject.getString("num_siguientes"));
		    			// Every clue starts as not done; BackGroundGrupos marks the finished ones.
		    			realizada.add("NO");
		        	}
		        } catch (JSONException e) {
		        	// A parse error stops the loop but keeps the entries read so far, and the
		        	// group request below still runs.
		        	System.out.println("ERROR: "+e.getMessage());
		        }
				
		        // Switches url before creating BackGroundGrupos, whose field initializer reads it.
		        ListadoPistas.this.url = "http://www.server.example/CaminoSantiago/app/listado_usuarios_pistas.php";
				new ListadoPistas.BackGroundGrupos().execute("");	
					
			} else {
				Toast.makeText(ListadoPistas.this,"ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class MyTimerTask extends TimerTask {
		public void run() {
			// TimerTask runs on the Timer's own thread; the refresh starts an AsyncTask and
			// updates views, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					actualizar();
				}
			});
		}
	}
	
}
