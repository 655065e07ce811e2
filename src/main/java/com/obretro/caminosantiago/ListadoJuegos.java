/*
 * Lists the games available to the logged-in user and opens the selected one. onCreate reads the
 * auth token, user name and language index from preferences, wires the user and logout buttons,
 * and starts BackGroundEventos. That task fetches a JSON array using the token, caches the raw
 * text under "JUEGOS", and fills parallel lists in which one index describes one game. Tapping a
 * row writes that game's fields to preferences under the *_JUEGO keys, including the ID_JUEGO that
 * ListadoEquipos reads, then opens Cartel.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obretro.caminosantiago.LazyAdapter.LazyAdapter_Listados;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoJuegos extends ListActivity{

	String xml, autentificador, nombre_usuario, idioma;
	/**
	 * These are parallel lists: the same index in each one describes the same game.
	 */
	List<String> id_juego, nombre, foto, latitud, longitud, foto_menu, historia, ruta, video, activo;
	LazyAdapter_Listados adapter;
	ListView lv;
	Typeface font;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	/**
	 * The logout prompt is bt1, then the user name, then bt2, each chosen by the language index.
	 */
	String[] bt1 = { "Está conectado/a como ", "You are connected as " };
	String[] bt2 = { " ¿Desea desconectarse?", ", Do you want to disconnect?"};
	
	private Context context = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listado_juegos);

		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

		context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		
		autentificador = preferences.getString("AUTENTIFICADOR", null);
		nombre_usuario = preferences.getString("NOMBRE_USUARIO", null);
		idioma = preferences.getString("IDIOMA", null);

		ImageView logo = (ImageView) findViewById(R.id.logo);
		ImageButton bUsuario = (ImageButton) findViewById(R.id.b_usuario);
		ImageButton bSalir = (ImageButton) findViewById(R.id.b_salir);
		DisplayMetrics d = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(d);
		int screenWidth = d.widthPixels;
		// The logo is two thirds of the screen width, for example 720 px on a 1080 px wide
		// display.
		logo.getLayoutParams().width = (int) ((screenWidth)/1.5);
		
		lv = getListView();

		new BackGroundEventos().execute("");
		
		bUsuario.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ListadoJuegos.this, Usuario.class);
				startActivity(i);
				
			}
		});
		
		bSalir.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				
				TextView t = new TextView(ListadoJuegos.this);
				t.setGravity(Gravity.CENTER);
				t.setPadding(20, 20, 20, 20);
				t.setTextSize(18);
				t.setTypeface(font);
				t.setText(bt1[Integer.parseInt(idioma)]+nombre_usuario+bt2[Integer.parseInt(idioma)]);
				
				AlertDialog dialog = new AlertDialog.Builder(ListadoJuegos.this)
				.setView(t)
				.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { 

						// LOGIN is set to "NO" and committed before MainActivity starts.
						editor = preferences.edit();
						editor.putString("LOGIN", "NO");
						editor.commit();

						Intent i = new Intent(ListadoJuegos.this, MainActivity.class);
						startActivity(i);
					}
				})
				.setNegativeButton("NO", null)
				.show();
				
			}
		});
	}

	private class BackGroundEventos extends AsyncTask<Object, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(Object... arg0) {
			try {
				// If getXML throws, xml stays null and onPostExecute shows the retry dialog.
				xml = XMLfunctions_1.getXML("http://www.backend.example/CaminoSantiago/app/listado_juegos.php", "autentificador", autentificador);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("MENSAJE", "ERROR DE CONEXION");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Boolean result){
			
			Log.e("EVENTOS",String.valueOf(xml));
			
			// All lists are recreated on each run, so a retry does not append duplicate games.
			id_juego = new ArrayList<String>();
			nombre = new ArrayList<String>();
			foto = new ArrayList<String>();
			foto_menu = new ArrayList<String>();
			latitud = new ArrayList<String>();
			longitud = new ArrayList<String>();
			historia = new ArrayList<String>();
			ruta = new ArrayList<String>();
			video = new ArrayList<String>();
			activo = new ArrayList<String>();
			
			if(xml!=null)
			{
				editor = preferences.edit();
				// The raw response is cached under "JUEGOS" before parsing, even if parsing later
				// fails.
				editor.putString("JUEGOS", xml);
				editor.commit();
				
				try {
					
					JSONArray jArray = new JSONArray(xml);
					
					for(int i = 0; i < jArray.length(); i++){
						
						JSONObject jObject = jArray.getJSONObject(i);
						// getString throws when a key is absent, which ends the loop; games added
						// before that point are kept.
						id_juego.add(jObject.getString("id"));
						nombre.add(jObject.getString("nombre"));
						// The image names from the server are prefixed with the server's poster
						// folder to form full image addresses.
						foto.add("http://www.backend.example/CaminoSantiago/app/cartel/" + jObject.getString("foto"));
						foto_menu.add("http://www.backend.example/CaminoSantiago/app/cartel/" + jObject.getString("foto_menu"));
						latitud.add(jObject.getString("lat"));
						longitud.add(jObject.getString("lon"));
						historia.add(jObject.getString("historia"));
						ruta.add(jObject.getString("ruta"));
						video.add(jObject.getString("video"));
						activo.add(jObject.getString("activo"));
					}
				} catch (JSONException e) {
					System.out.println("ERROR: " + e.getMessage());
				}

				if(id_juego.size() > 0){
					ListView l = getListView();
					// The adapter receives only the menu images, so each row shows one image, and
					// the row count equals the number of parsed games.
					adapter=new LazyAdapter_Listados(ListadoJuegos.this, foto_menu);
					
					// A transparent selector hides the default highlight when a row is pressed.
					lv.setSelector(R.drawable.transp);
					l.setAdapter(adapter);

					lv.setOnItemClickListener(new ListView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> a, View v,int position, long id){

							editor= preferences.edit();
							// The same position indexes every list, so all nine values stored here
							// belong to the tapped game.
							editor.putString("ID_JUEGO", id_juego.get(position));
							editor.putString("NOMBRE_JUEGO", nombre.get(position));
							editor.putString("FOTO_JUEGO", foto.get(position));							
							editor.putString("LATITUD_JUEGO", latitud.get(position));
							editor.putString("LONGITUD_JUEGO", longitud.get(position));
							editor.putString("HISTORIA_JUEGO", historia.get(position));		
							editor.putString("RUTA_JUEGO", ruta.get(position));							
							editor.putString("VIDEO_JUEGO", video.get(position));							
							editor.putString("ACTIVO_JUEGO", activo.get(position));

							editor.commit();
							
							Intent i = new Intent(ListadoJuegos.this, Cartel.class);
							startActivity(i);
						}
					});
				}else{
					TextView t = new TextView(ListadoJuegos.this);
					t.setGravity(Gravity.CENTER);
					t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					t.setPadding(20, 20, 20, 20);
					t.setTypeface(font);
					t.setText("No hay juegos disponibles");
					
					AlertDialog dialog = new AlertDialog.Builder(ListadoJuegos.this)
					.setView(t)
					.setNegativeButton("OK", null)
					.show();
				}

			}else{

				TextView t = new TextView(ListadoJuegos.this);
				t.setGravity(Gravity.CENTER);
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				t.setPadding(20, 20, 20, 20);
				t.setTypeface(font);
				t.setText("No hay conexión a internet");
				
				AlertDialog dialog = new AlertDialog.Builder(ListadoJuegos.this)
				.setView(t)
				.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { 

						// Retry creates a new task, because an AsyncTask instance cannot be
						// executed twice.
						new BackGroundEventos().execute("");
					}
				})
				.show();
			}
		}

		@Override
		protected void onCancelled() {}
	}
	
	/**
	 * The back key does nothing on this screen; the logout dialog and the user button are the
	 * exits offered here.
	 */
	@Override
	public void onBackPressed() {
	    return; 
	}
}
