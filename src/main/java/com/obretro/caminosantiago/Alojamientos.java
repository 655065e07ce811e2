/*
 * Lists the accommodations for the current game and opens a detail screen for the one the user
 * taps. onCreate reads ID_JUEGO from the "MyPreferences" shared preferences and starts a
 * background task. The task stores the raw response in the xml field, and onPostExecute parses it
 * on the UI thread into mylist as a JSON array of objects. Tapping a row writes that row's phone,
 * name, latitude and longitude back to the same preferences before starting AlojamientosDetalles,
 * which reads them. A null response shows a dialog whose button starts a new task.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alojamientos extends ListActivity {
	
	/**
	 * One map per accommodation, with keys nombre, ids, telefono, lat and lon. The adapter and the
	 * click listener both index it by row position, so its order is the order of the rows.
	 */
	ArrayList<HashMap<String, String>> mylist;
	int code;
	ListView lv;
	/**
	 * Written by doInBackground and read by onPostExecute. It stays null when the fetch throws,
	 * which sends onPostExecute to the no-connection branch.
	 */
	String xml;
	Typeface font;
	private Context context = null;
	SharedPreferences preferences;	
	String id_juego;
	SharedPreferences.Editor editor;
	String msg = "";
	InputStream is = null;  
    String result = null;
	String line = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alojamientos);	
		
		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");
		context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// Null if no game id has been stored; it is passed to the request unchanged.
		id_juego = preferences.getString("ID_JUEGO", null);		
		
		ImageView logo = (ImageView) findViewById(R.id.logo);
		ImageButton menu = (ImageButton) findViewById(R.id.b_usuario);
		ImageButton back = (ImageButton) findViewById(R.id.b_salir);
		
		DisplayMetrics metrics = new DisplayMetrics();			
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// The logo gets two thirds of the screen width, e.g. a 1080 px wide screen gives 720 px.
		logo.getLayoutParams().width = (int) (width/1.5);
		
		lv = getListView();
		
		// Runs the request off the main thread; the list is only built later, in onPostExecute.
		new BackGround().execute("");		
		
	}
	
	private class BackGround extends AsyncTask<Object, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Object... arg0) {				
								
			try {
				
				// Called with the key id_juego and the stored game id.
				xml = XMLfunctions_1.getXML("http://www.camino-api.example/CaminoSantiago/app/listado_alojamientos.php", "id_juego", id_juego );				
				
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e("MENSAJE", "ERROR DE CONEXION");
			}
					
			// The result is always null, so onPostExecute ignores its argument and decides by xml.
			return null;
		}
			
		@Override
		protected void onPostExecute(Boolean r) {	
			
			Log.e("ALOJAMIENTOS", String.valueOf(xml));
			
			if(xml!=null) {
			
				mylist = new ArrayList<HashMap<String, String>>();			
				
				try {
					
					// If any object lacks one of the five keys, getString throws, the loop stops,
					// and only the rows added before it stay in mylist.
					JSONArray items = new JSONArray(xml);
				
					// looping through all accommodations
					for(int i = 0; i < items.length(); i++){
						
						HashMap<String, String> map = new HashMap<String, String>();						
						JSONObject c = items.getJSONObject(i);
		            
						map.put("nombre", c.getString("nombre"));
						map.put("ids", c.getString("id"));
						map.put("telefono", c.getString("telefono"));
						map.put("lat", c.getString("lat"));
						map.put("lon", c.getString("lon"));
						
						mylist.add(map);
					
					}				
				
				} catch (JSONException e1) {
					e1.printStackTrace();
				}					
				
				// Zero parsed rows shows an informational dialog instead of a list.
				if(mylist.size()>0) {
					// getView replaces the base binding, so the from/to arrays passed here do not
					// drive the display. Each call inflates a new row: t1 gets the 1-based
					// position (row 0 shows "1") and t2 gets the name.
					ListAdapter adapter = new SimpleAdapter(Alojamientos.this, mylist, R.layout.tabla_alojamientos, new String[] {"nombre"}, new int[] {R.id.t1, R.id.t2}) {
		                          
						public View getView(int position, View convertView, ViewGroup parent) {
						    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    View view = inflater.inflate(R.layout.tabla_alojamientos, null);
						   
		                    //Números
						    TextView t1 = (TextView) view.findViewById(R.id.t1);
						    t1.setTypeface(font);		        	
						    int i = position+1;
							t1.setText(i+"");
		                        
		                    TextView t2 = (TextView) view.findViewById(R.id.t2);
		                    t2.setTypeface(font);		        	
		                    t2.setText(mylist.get(position).get("nombre"));
						    
						    return view;
						}
					};	
					
					setListAdapter(adapter);
					
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							
							// commit writes synchronously, so all four values are in place before
							// the detail activity reads them in its onCreate.
							editor = preferences.edit();
							editor.putString("TELEFONO_ALOJAMIENTO", mylist.get(position).get("telefono"));
							editor.putString("NOMBRE_ALOJAMIENTO", mylist.get(position).get("nombre"));
							editor.putString("LAT_ALOJAMIENTO", mylist.get(position).get("lat"));
							editor.putString("LON_ALOJAMIENTO", mylist.get(position).get("lon"));
							editor.commit();
							// Opens the map and call screen for the stored accommodation.
							startActivity(new Intent(Alojamientos.this, AlojamientosDetalles.class));
							
						}
					});
					
				} else {
					TextView message = new TextView(Alojamientos.this);
					message.setGravity(Gravity.CENTER);
					message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					message.setPadding(20,20,20,20);
					message.setTypeface(font);
					message.setText("No hay alojamientos disponibles");
					// With a null listener the OK button only dismisses the dialog.
					new AlertDialog.Builder(Alojamientos.this).setView(message).setNegativeButton("OK", null).show();	
				}
			
			
			} else {
				//No hay conexion
				TextView message = new TextView(Alojamientos.this);
				message.setGravity(Gravity.CENTER);
				message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				message.setPadding(20,20,20,20);
				message.setTypeface(font);
				message.setText("No hay conexión a internet");
				new AlertDialog.Builder(Alojamientos.this).setView(message).setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// An AsyncTask instance can execute only once, so each retry builds a new
						// BackGround.
						new BackGround().execute("");
					}
				}).show();	
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
}
