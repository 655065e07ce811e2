/*
 * Shows a player's own result for the current game: start date, start time, end time, play time
 * net of pauses and total points, all fetched from the server for the game and group ids kept in
 * shared preferences. onCreate reads those preferences, labels and sizes the screen, then starts
 * BackGround when a network is present. Three AsyncTasks then run in a fixed chain, each
 * onPostExecute setting the shared url and starting the next: game times, then pauses, then
 * points. They pass data only through activity fields (url, xml, diferencia1, diferencia2,
 * total_puntos), so the order matters: pauses are subtracted from the time the first task stored.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rating extends Activity {

	/**
	 * Label pairs indexed by the stored language value: index 0 picks the Spanish text, index 1
	 * the English one.
	 */
	String[] bt1 = { "FECHA", "DATE" };
	String[] bt2 = { "INICIO","START" };
	String[] bt3 = { "PUNTOS", "POINTS" };
	String[] bt4 = { "RANKING GENERAL", "GENERAL RANKING" };
	Typeface font;
	LinearLayout botones;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	private Context context = null;
	String xml = null;
	String respStr = null;
	String id_juego;
	String id_grupo;
	String url;
	String respuesta;
	String idioma;
	TextView t1, t2, t3, t4, t5, e1, e2, e3, e4, e5;
	/**
	 * diferencia1 holds the game's seconds from start to end and diferencia2 accumulates paused
	 * seconds; both start at zero for each new instance.
	 */
	long diferencia1, diferencia2;
	float total_puntos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating);

		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

		context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		id_juego = preferences.getString("ID_JUEGO", null);
		id_grupo = preferences.getString("ID_GRUPO", null);
		// idioma is later parsed with Integer.parseInt to index the label arrays and the menu
		// message, so it is expected to be "0" or "1".
		idioma = preferences.getString("IDIOMA", null);
	
		
		Button b1 = (Button) findViewById(R.id.b1);
		Button b2 = (Button) findViewById(R.id.b2);
		Button b3 = (Button) findViewById(R.id.b3);
		Button b4 = (Button) findViewById(R.id.b4);
		Button b5 = (Button) findViewById(R.id.b5);
		final Button b6 = (Button) findViewById(R.id.b_rating);
		ImageButton menu = (ImageButton) findViewById(R.id.b_menu);
		
		String iniciar = preferences.getString("INICIAR", null);

		// The value "NO" disables the b3 button and dims it.
		if (iniciar.equals("NO")) {

			b3.setEnabled(false);
			b3.getBackground().setAlpha(150);

		}
	
		// Without a connection only a toast is shown and no task runs, so the buttons row stays
		// invisible and the result fields are never filled.
		if(isOnline()){
			Log.e("CONEXION","SI");
			// url must be set before execute because doInBackground reads this field, not a
			// parameter; the "" argument is ignored.
			url = "http://www.rutas-server.example/CaminoSantiago/app/listado_usuarios_juegos.php";
			
			new BackGround().execute("");
		
		}else{
			Log.e("CONEXION","NO");
			Toast toast1 =
                    Toast.makeText(this,"ERROR DE CONEXIÓN", Toast.LENGTH_SHORT);
			toast1.show();
		}
		ImageView logo = (ImageView) findViewById(R.id.logo);

		t1 = (TextView) findViewById(R.id.t1);
		t2 = (TextView) findViewById(R.id.t2);
		t3 = (TextView) findViewById(R.id.t3);
		t4 = (TextView) findViewById(R.id.t4);
		t5 = (TextView) findViewById(R.id.t5);
		e1 = (TextView) findViewById(R.id.e1);
		e2 = (TextView) findViewById(R.id.e2);
		e3 = (TextView) findViewById(R.id.e3);
		e4 = (TextView) findViewById(R.id.e4);
		e5 = (TextView) findViewById(R.id.e5);

		t1.setTypeface(font);
		t2.setTypeface(font);
		t3.setTypeface(font);
		t4.setTypeface(font);
		t5.setTypeface(font);
		e1.setTypeface(font);
		e2.setTypeface(font);
		e3.setTypeface(font);
		e4.setTypeface(font);
		e5.setTypeface(font);

		b6.setTypeface(font);
		e1.setText(bt1[Integer.parseInt(idioma)]);
		e2.setText(bt2[Integer.parseInt(idioma)]);
		e5.setText(bt3[Integer.parseInt(idioma)]);
		b6.setText(bt4[Integer.parseInt(idioma)]);
		botones = (LinearLayout) findViewById(R.id.rl_botones);
		// Stays hidden until the first response holds at least one row.
		botones.setVisibility(View.INVISIBLE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		
		// Five square buttons, each a fifth of the screen width, so 1080 px gives 216 px; the logo
		// gets two thirds, 720 px.
		b1.getLayoutParams().width = width / 5;
		b1.getLayoutParams().height = width / 5;
		b2.getLayoutParams().width = width / 5;
		b2.getLayoutParams().height = width / 5;
		b3.getLayoutParams().width = width / 5;
		b3.getLayoutParams().height = width / 5;	
		b4.getLayoutParams().width = width / 5;
		b4.getLayoutParams().height = width / 5;
		b5.getLayoutParams().width = width / 5;
		b5.getLayoutParams().height = width / 5;
		logo.getLayoutParams().width = (int) (width / 1.5);
		

		menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {		
				
				String mensaje = "";
				
				// 0 gives the Spanish prompt and 1 the English one; any other value leaves the
				// message empty.
				switch (Integer.parseInt(idioma)) {
					case 0:
						mensaje = "¿Volver al menú principal?";
					break;
					case 1:
						mensaje = "Back to the main menu?";
					break;
			    }

				TextView tv = new TextView(Rating.this);
				tv.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				tv.setHeight(80);
				tv.setTextSize(18);
				tv.setText(mensaje);
				new AlertDialog.Builder(Rating.this)
				.setView(tv)
				.setPositiveButton("SI",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								Intent myIntent = new Intent(Rating.this, ListadoJuegos.class);
								startActivity(myIntent);
							}
						})
				.setNegativeButton("NO", null).show();

			}
		});
		b6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Rating.this, RatingGeneral.class);
				startActivity(myIntent);

			}
		});

		b1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Rating.this, General.class);
				startActivity(myIntent);

			}
		});
		b2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		b3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Rating.this, ListadoPistas.class);
				startActivity(myIntent);
			}
		});
		b4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Rating.this, Bonus.class);
				startActivity(myIntent);
			}
		});
		b5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Rating.this, Ayuda.class);
				startActivity(myIntent);
			}
		});

	}

	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available; missing network info counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
		(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null){
			return false;
		}
		if (!netInfo.isConnected()){
			return false;
		}
		if (!netInfo.isAvailable()){
			return false;
		}
		return true;
	}
	
	private class BackGround extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Runs off the UI thread, stores the raw response in xml and returns null in every case.
		 * On IOException it calls cancel(false) and finishes the activity; a cancelled AsyncTask
		 * gets onCancelled instead of onPostExecute, so the chain of requests stops there.
		 */
		protected Boolean doInBackground(Object... params) {

			 try {
				 xml = XMLfunctions_2.getXML(url, "id_juego", id_juego ,"id_grupo", id_grupo);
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
			
			try {
	
				JSONArray jarray = new JSONArray(xml);
				// Only the first row is used; an empty array leaves the buttons hidden and all
				// fields untouched, yet the pause request below still starts.
				if(jarray.length() > 0){	
				botones.setVisibility(View.VISIBLE);
				JSONObject inp = jarray.getJSONObject(0);
				
				String inicio = inp.getString("inicio");
				String fin = inp.getString("final");
			

				// Timestamps are taken as "yyyy-MM-dd HH:mm:ss"; values of five characters or
				// fewer count as missing and clear the matching fields.
				if(inicio.length() > 5){
				
				// Reorders characters 8-10, 5-7 and 0-4 into day/month/year; characters 11-19 are
				// the HH:mm:ss part.
				t1.setText(inp.getString("inicio").substring(8, 10) + "/"
						 + inp.getString("inicio").substring(5, 7) + "/"
						 + inp.getString("inicio").substring(0, 4));
				
				t2.setText(inp.getString("inicio").substring(11,19));
				
				}else{
					
					t1.setText("");	 
					t2.setText("");	
				}
				
				if(fin.length() > 5){
					
					
				t3.setText(inp.getString("final").substring(11, 19));
				
				
				}else{
					
					t3.setText("");	 			
				}
				
				
				// Game length in seconds, kept in diferencia1 for the pause task; it stays at zero
				// when either time is missing.
				if(inicio.length() > 5 && fin.length() > 5){
									
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				  	
					Date d1 = df.parse(inicio);
					Date d2 = df.parse(fin);
		
					long diff = d2.getTime() - d1.getTime();
					long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);	
					
					diferencia1 = seconds;
				
				}else{
					
					t4.setText("");				
				}
				
				}
			} catch (JSONException e) {
				System.out.println("ERROR: " + e.getMessage());

			} catch (ParseException e) {
				e.printStackTrace();
			} 
			
			
			// Placed outside the try, so the pause request starts even when parsing failed.
			url = "http://www.rutas-server.example/CaminoSantiago/app/listado_pausas.php";
			new BackGroundPausas().execute("");
			
		}
	}
	
	private class BackGroundPausas extends AsyncTask<Object, Integer, Boolean> {
		protected Boolean doInBackground(Object... params) {

			 try {
				 xml = XMLfunctions_2.getXML(url, "id_juego", id_juego ,"id_grupo", id_grupo);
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
			
			
			try {	
							
				JSONArray jarray = new JSONArray(xml);
				
				// With no pauses the full game time is shown unpadded: 3725 seconds gives hora 1,
				// minuto 2, segundo 5 and the text "1:2:5".
				if(jarray.length()== 0){
			
					// The cast binds before % and /, so the long is narrowed to int first.
					int segundo = (int) diferencia1 % 60 ;
					int minuto  = (int) ((diferencia1 / 60) % 60);
					int hora   = (int) diferencia1 / 3600;
					
					t4.setText(hora+ ":" + minuto+ ":" + segundo );  
					
				
				}else{
					
					for (int i = 0; i < jarray.length(); i++) {
									
						JSONObject inp = jarray.getJSONObject(i);
	
						String inicio = inp.getString("inicio");
						String fin = inp.getString("final");
	
						// Only pauses with both timestamps add to diferencia2; pauses of 600 and
						// 125 seconds give 725.
						if(inicio.length() > 5 && fin.length() > 5){
						
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					  	
						Date d1 = df.parse(inicio);
						Date d2 = df.parse(fin);
			
						long diff = d2.getTime() - d1.getTime();
						long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);	
						
						diferencia2 = diferencia2 + seconds;
						
						}
				
					}
					
					
					// game time minus the paused time
					long tiempo_total = diferencia1 - diferencia2;
				
					// With diferencia1 at 3725 and 725 seconds paused, the 3000 remaining seconds
					// format as "00:50:00".
					int segundo = (int) tiempo_total % 60 ;
					int minuto  = (int) ((tiempo_total / 60) % 60);
					int hora   = (int) tiempo_total / 3600;
					
					
					t4.setText(String.format("%02d", hora)+":"+String.format("%02d", minuto)+":"+String.format("%02d", segundo));
					
				}
				
			} catch (JSONException e) {
				System.out.println("ERROR: " + e.getMessage());
				
				// A malformed pause response still shows the game time minus whatever pauses were
				// summed before the error.
				long tiempo_total = diferencia1 - diferencia2;
			
				int segundo = (int) tiempo_total % 60 ;
				int minuto  = (int) ((tiempo_total / 60) % 60);
				int hora   = (int) tiempo_total / 3600;
				
				
				t4.setText(String.format("%02d", hora)+":"+String.format("%02d", minuto)+":"+String.format("%02d", segundo));  
				
			

			} catch (ParseException e) {
				// t4 keeps its current text, and the points request below still starts.
				e.printStackTrace();
			} 
		
			url = "http://www.rutas-server.example/CaminoSantiago/app/listado_usuarios_pistas.php";
			new BackGroundPistas().execute("");
			
		
		}
	}
	
	private class BackGroundPistas extends AsyncTask<Object, Integer, Boolean> {
		protected Boolean doInBackground(Object... params) {

			 try {
				 xml = XMLfunctions_2.getXML(url, "id_juego", id_juego ,"id_grupo", id_grupo);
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
			
			
			try {	
				JSONArray jarray = new JSONArray(xml);
				for (int i = 0; i < jarray.length(); i++) {

					JSONObject inp = jarray.getJSONObject(i);
				
					// Points arrive as strings and are summed as floats, so 12.5 and 7.25 give
					// 19.75. On a JSON error t5 keeps its text.
					total_puntos = total_puntos + Float.parseFloat(inp.getString("puntos"));
					
					
				}
				
				// Formatted in the default locale, so the decimal separator may be a comma.
				t5.setText(String.format("%.2f", total_puntos));
				
			} catch (JSONException e) {
				System.out.println("ERROR: " + e.getMessage());
			}
			
			
			// Only the unpadded no-pause branch writes this form, which means zero game seconds;
			// that case shows nothing.
			if(t4.getText().equals("0:0:0")){
				
				t4.setText("");
			
			}
			
			// More paused than played time would give a negative duration, so the field is cleared
			// instead.
			if(diferencia1 < diferencia2){
				
				t4.setText("");
			}

		}
	}
	
	/**
	 * The empty override makes the back key do nothing, so this screen is left only through the
	 * menu dialog or the navigation buttons.
	 */
	@Override
	public void onBackPressed() {
	}

}
