/*
 * Shows the list of bonus items the player has unlocked in the current game and group, with a
 * bottom bar of navigation buttons. onCreate reads the game, group and language from the shared
 * "MyPreferences" store. When a network is up, it starts BackGround, which fetches a JSON array
 * for the game and group and stores its length as num_pruebas. BackGround's onPostExecute then
 * starts BackGroundBonus, which fetches the game's bonuses and keeps those whose range contains
 * num_pruebas, filling the parallel lists bonus and img_bonus. Tapping a row stores that row's
 * image URL under "BONUS" and opens BonusDetalles, which reads it back.
 */
package com.obretro.caminosantiago;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obretro.caminosantiago.LazyAdapter.LazyAdapter_Bonus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bonus extends ListActivity {

	String url;
	String xml = null;
	/**
	 * Display texts, filled in the same step as img_bonus, so index i in one list matches index i
	 * in the other. The item click relies on that match.
	 */
	List <String> bonus;
	List <String> img_bonus;
	String id_juego;
	Typeface font;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	ListView lv;
	String respuesta;
	LazyAdapter_Bonus adapter;
	String url_raiz;
	String respStr = null;
	private Context context = null;
	/**
	 * Length of the first request's array, stays 0 if that JSON fails to parse; only bonuses whose
	 * range starts at 0 can then match.
	 */
	int num_pruebas = 0;
	String id_grupo;
	String idioma;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.bonus);
				
		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");
		
		context=getApplicationContext(); 
		preferences = context.getSharedPreferences("MyPreferences", 
			    Context.MODE_PRIVATE);
		id_juego = preferences.getString("ID_JUEGO", null);
		id_grupo = preferences.getString("ID_GRUPO", null);
		idioma = preferences.getString("IDIOMA", null);

		Button b1=(Button)findViewById(R.id.b1);
		Button b2=(Button)findViewById(R.id.b2);
		Button b3=(Button)findViewById(R.id.b3);
		Button b4=(Button)findViewById(R.id.b4);
		Button b5=(Button)findViewById(R.id.b5);
		ImageButton menu=(ImageButton)findViewById(R.id.b_menu);
		
		String iniciar = preferences.getString("INICIAR", null);
		// When INICIAR is "NO", the clue-list button is disabled and dimmed to alpha 150 out of
		// 255.
		if (iniciar.equals("NO")) {
			b3.setEnabled(false);
			b3.getBackground().setAlpha(150);
		}
	
		bonus = new ArrayList<String>();
		img_bonus = new ArrayList<String>();
		
		// Offline, only a toast is shown: neither task runs, so no adapter is ever set and the
		// list stays blank.
		if (isOnline()){
			Log.e("CONEXION", "SI");
			// url is shared with the tasks. BackGround reads it off the main thread, and its
			// onPostExecute replaces it before starting BackGroundBonus, so the two requests run
			// one after the other.
			url = "http://www.servidor-juegos.example/CaminoSantiago/app/listado_usuarios_pistas.php";
			new BackGround().execute("");
		} else {	
			Log.e("CONEXION", "NO");
			Toast.makeText(Bonus.this, "ERROR DE CONEXIÓN", 
				    Toast.LENGTH_SHORT).show();		
		}
		
		lv = getListView();
		
		ImageView logo=(ImageView)findViewById(R.id.logo);		
		/* LOGO */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int ancho=metrics.widthPixels;
        double cantidad=1.5;
        // Logo takes two thirds of the screen width, e.g. 1080 px / 1.5 = 720 px.
        logo.getLayoutParams().width = (int) (ancho/cantidad);
			
        // Each nav button is a square one fifth of the screen width, e.g. 1080 / 5 = 216 px, so
        // the five buttons fill one row.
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
				
		menu.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				
				String mensaje = "";
				
				// idioma "0" gives the Spanish prompt and "1" the English one; any other number
				// leaves the dialog text empty.
				int num=Integer.parseInt(idioma);
		 		
		 		switch (num) {
		 		
		 			case 0: // Español
		 				mensaje="¿Volver al menú principal?";
		 				break;
		 				
		 			case 1: // Inglés
		 				mensaje="Back to the main menu?";
		 				break;
		 		}
				
		 		TextView txt = new TextView(Bonus.this);
				txt.setGravity(Gravity.CENTER);
				txt.setHeight(80);
				txt.setTextSize(18);
				txt.setTypeface(font);
				txt.setText(mensaje);
				
		 	
		 		// "SI" opens ListadoJuegos; "NO" only closes the dialog.
		 		new AlertDialog.Builder(Bonus.this)
			     .setView(txt)
			     .setPositiveButton("SI", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	
			        	Intent intent = new Intent(Bonus.this, ListadoJuegos.class);
			        	startActivity(intent);
 
			        }
			     })
			     .setNegativeButton("NO", null)
			     .show();
			}
		});
		
		b1.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {			
				Intent intent = new Intent(Bonus.this, General.class);
				startActivity(intent);			
			}
		});
		
		b2.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {			
				Intent intent = new Intent(Bonus.this, Rating.class);
				startActivity(intent);			
			}
		});
		
		b3.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {			
				Intent intent = new Intent(Bonus.this, ListadoPistas.class);
				startActivity(intent);			
			}
		});
		
		b4.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {			
				
			}
		});
		
		b5.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {			
				Intent intent = new Intent(Bonus.this, Ayuda.class);
				startActivity(intent);			
			}
		});
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo == null) {
	        return false;
	    }
	    if (!netInfo.isConnected()) {
	        return false;
	    }
	    if (!netInfo.isAvailable()) {
	        return false;
	    }
	    return true;
	}

	    /**
	     * Back does nothing here, so the screen is left only through the menu dialog or the nav
	     * buttons.
	     */
	    @Override
	    public void onBackPressed() { }
	  
    private class BackGround extends AsyncTask<Object, Integer, Boolean> {
    	
		@Override
		protected Boolean doInBackground(Object... arg0) {
					
			try {
		         
		         // The response is kept in the shared xml field for onPostExecute. On IOException
		         // the task is cancelled, so AsyncTask skips onPostExecute and the second request
		         // never starts, and the activity is finished.
		         xml=XMLfunctions_2.getXML(url, "id_juego", id_juego, "id_grupo", id_grupo);
		         Log.e("XML", xml);
			} catch (IOException e) {             
				e.printStackTrace();
				Log.e("MENSAJE", "ERROR");
				cancel(false);
				finish();
			} 
			
			return null;
		}
		
		protected void onPostExecute(Boolean result) {
	        
			Log.e("MENSAJE", "FINIQUITO");
			
			try{
				JSONArray jRoot = new JSONArray(xml);
				
				// Only the entry count is used, e.g. an array of 4 objects makes num_pruebas 4.
				num_pruebas=jRoot.length();
				Log.e("NUM_PRUEBAS", num_pruebas+"");
			} catch (JSONException e) {
				
				System.out.println("ERROR: " + e.getMessage());
			}						
						
			// Switches url to the bonus listing; BackGroundBonus posts only id_juego to it.
			url = "http://www.servidor-juegos.example/CaminoSantiago/app/listado_bonus.php";
			new BackGroundBonus().execute("");			
			
		}
	}
    
    private class BackGroundBonus extends AsyncTask<Object, Integer, Boolean> {
    	
		@Override
		protected Boolean doInBackground(Object... arg0) {
					
			try {
		         
		         xml=XMLfunctions_1.getXML(url, "id_juego", id_juego);
		         Log.e("XML", xml);
			} catch (IOException e) {             
				e.printStackTrace();
				Log.e("MENSAJE", "ERROR");
				cancel(false);
				finish();
			} 
			
			return null;
		}
		
		protected void onPostExecute(Boolean result) {
	        
			Log.e("MENSAJE", "FINIQUITO");
			String name="";
			
			try{
				JSONArray jRoot = new JSONArray(xml);								
				
				for (int i = 0; i < jRoot.length(); i++) {				
					
					JSONObject jData = jRoot.getJSONObject(i);				
					
					// Each bonus has an inclusive range from num_pruebas to num_pruebas_fin. With
					// range 3..5, num_pruebas 4 matches, while 6 does not.
					int num_pruebas_inicio=Integer.parseInt(jData.getString("num_pruebas"));
					int num_pruebas_fin=Integer.parseInt(jData.getString("num_pruebas_fin"));
					
					if (num_pruebas_inicio<=num_pruebas && num_pruebas_fin>=num_pruebas) {
						
						int num=Integer.parseInt(idioma);
				 		
				 		// Language 0 takes the "texto" field and 1 takes "texto1".
				 		switch (num) {
				 		
				 			case 0: // Español
				 				name=jData.getString("texto");	
				 				bonus.add(name);
				 				break;
				 				
				 			case 1: // Inglés
				 				name=jData.getString("texto1");	
				 				bonus.add(name);
				 				break;
				 		}
						
						// The image field is a file name appended to the server's bonus folder to
						// give a full URL.
						name="http://www.servidor-juegos.example/CaminoSantiago/app/bonus/"+jData.getString("imagen");
						img_bonus.add(name);
						
					}

				}
			} catch (JSONException e) {
				
				// A parse error stops the loop, keeping any rows already added to both lists.
				System.out.println("ERROR: " + e.getMessage());
			}		
			
			// With no matching bonus a dialog explains why, and the empty lists are still given to
			// the adapter below.
			if (bonus.size()==0) {
				
				TextView txt = new TextView(Bonus.this);
				txt.setGravity(Gravity.CENTER);
				txt.setHeight(80);
				txt.setTextSize(18);
				txt.setTypeface(font);
				txt.setText("No has completado suficientes pruebas");
						
					new AlertDialog.Builder(Bonus.this)
				    .setView(txt)
				    .setNegativeButton("OK", null)
				    .show();					
			}			
										
			ListView listView = getListView();
			
	        adapter = new LazyAdapter_Bonus(Bonus.this, bonus, img_bonus);
	        listView.setAdapter(adapter);	 
	        
	        // lv and listView are the same ListView. position indexes img_bonus, and the URL is
	        // handed to BonusDetalles through the "BONUS" preference.
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					editor = preferences.edit();
					editor.putString("BONUS", img_bonus.get(position));
					editor.commit();
						    					
					Intent i = new Intent(Bonus.this, BonusDetalles.class);			
					startActivity(i);	
					
				}			
			});	            
	        
		}
    }
      
}
