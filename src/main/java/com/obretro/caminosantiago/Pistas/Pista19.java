/*
 * Shows one puzzle entry of the current game, with its text, help, image and a three-field answer,
 * using state held in the "MyPreferences" shared preferences. onCreate reads the stored ids and
 * flags, finds the matching object in the PISTAS JSON array and fills the texts in the language
 * given by IDIOMA. It then starts BackGroundImagenes to download the entry's image. A correct
 * answer starts sendRespuesta, which reports completion to the server. Its onPostExecute then
 * starts comprobarBonus, whose reply decides whether a bonus dialog appears before volver moves to
 * a list screen. The three AsyncTasks share the activity's fields, so onCreate must set
 * respuesta_correcta and url_imagen before the tasks read them.
 */
package com.obretro.caminosantiago.Pistas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpEntity;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpResponse;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.NameValuePair;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.HttpClient;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.methods.HttpPost;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.impl.client.DefaultHttpClient;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.message.BasicNameValuePair;
import com.obretro.caminosantiago.Ayuda;
import com.obretro.caminosantiago.Bonus;
import com.obretro.caminosantiago.General;
import com.obretro.caminosantiago.Imagen;
import com.obretro.caminosantiago.ListadoPistas;
import com.obretro.caminosantiago.ListadoSubPistas;
import com.obretro.caminosantiago.ListadoSubPistasLineal;
import com.obretro.caminosantiago.R;
import com.obretro.caminosantiago.Rating;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single screen whose game state comes from shared preferences and whose answer checks and image
 * loading go through the three inner AsyncTasks.
 */
public class Pista19 extends Activity {
	
	Typeface font;

	String id_pista;
	String id_juego;
	String id_grupo;
	/**
	 * Raw response body of comprobar_bonus.php. It starts empty, so the "SI" check fails when that
	 * request never returned anything.
	 */
	String servidor = "";

	String tipo_pista;
	String tipo_subpista_actual;
	String tipo_subpista;
	String prueba_realizada;
	String subprueba_realizada;
	String pistas;
	String idioma;
	
	/**
	 * Lower-cased expected answer from the matching JSON entry. It stays null when no entry
	 * matches or idioma is neither 0 nor 1, and then no submission can match, because equals(null)
	 * is false.
	 */
	String respuesta_correcta;
	
	/**
	 * File name from the JSON entry. It is appended to the pistas/ download URL and also passed to
	 * the Imagen screen under the IMAGEN key.
	 */
	String url_imagen;
	/**
	 * Written on the background thread in BackGroundImagenes and read on the UI thread in its
	 * onPostExecute.
	 */
	Bitmap bmp;
	
	EditText respuesta1;
	EditText respuesta2;
	EditText respuesta3;
	
	ImageButton imagen;
	
    private Context context=null;
    
    /**
     * Source of all game state read by this screen; the only key written here is IMAGEN.
     */
    SharedPreferences preferences;
	SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pista19);
        
        font = Typeface.createFromAsset(getAssets(),"fonts/bariol_bold.otf");
        
        context = getApplicationContext();
        preferences = context.getSharedPreferences("MyPreferences",MODE_PRIVATE);
            	
    	// Every key is read with a null default. tipo_pista, tipo_subpista_actual, the two
    	// done-flags and idioma are dereferenced below without checks, so a missing key throws
    	// NullPointerException inside onCreate.
    	id_pista = preferences.getString("PISTA_ACTUAL",null);
    	pistas = preferences.getString("PISTAS",null);
    	id_juego = preferences.getString("ID_JUEGO",null);
    	id_grupo = preferences.getString("ID_GRUPO",null);
    	tipo_pista = preferences.getString("TIPO_PISTA_ACTUAL",null);
    	tipo_subpista_actual = preferences.getString("TIPO_SUBPISTA_ACTUAL",null);
    	tipo_subpista = preferences.getString("TIPO_SUBPISTA",null);
    	prueba_realizada = preferences.getString("PRUEBA_REALIZADA",null);
    	subprueba_realizada = preferences.getString("SUBPRUEBA_REALIZADA",null);
    	idioma = preferences.getString("IDIOMA",null);
    	
    	// When tipo_pista is "1000", the entry is looked up by SUBPISTA_ACTUAL instead of
    	// PISTA_ACTUAL. The JSON search below compares against whichever id ends up here.
    	if(tipo_pista.equals("1000"))
    	{
    		id_pista = preferences.getString("SUBPISTA_ACTUAL",null);
    	}
        
       	ImageView logo = (ImageView) findViewById(R.id.logo);
       	TextView pista = (TextView) findViewById(R.id.pista);
       	TextView texto = (TextView) findViewById(R.id.texto);
       	TextView ayuda = (TextView) findViewById(R.id.ayuda);
       	Button responder = (Button) findViewById(R.id.b_comprobar);
       	respuesta1 = (EditText) findViewById(R.id.r1);
       	respuesta2 = (EditText) findViewById(R.id.r2);
       	respuesta3 = (EditText) findViewById(R.id.r3);
       	imagen = (ImageButton) findViewById(R.id.imagen);
       	imagen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 // commit writes synchronously, so IMAGEN is stored before Imagen starts and reads
				 // it. The value is url_imagen at click time, which is null if the JSON lookup
				 // failed.
				 editor = preferences.edit();
				 editor.putString("IMAGEN", url_imagen);
			     editor.commit();
				
				Intent i = new Intent(Pista19.this, Imagen.class);
				startActivity(i);
			}
		});
       	Button boton1 = (Button) findViewById(R.id.b1);
       	Button boton2 = (Button) findViewById(R.id.b2);
       	Button boton3 = (Button) findViewById(R.id.b3);
       	Button boton4 = (Button) findViewById(R.id.b4);
       	Button boton5 = (Button) findViewById(R.id.b5);
       	
    	pista.setTypeface(font);
 		texto.setTypeface(font);
 		ayuda.setTypeface(font);
 		responder.setTypeface(font);
 		
 		respuesta1.setTypeface(font);
 		respuesta2.setTypeface(font);
 		respuesta3.setTypeface(font);
 		
 		// Hides the answer button and fields once the entry is marked done. SUBPRUEBA_REALIZADA is
 		// used when TIPO_SUBPISTA_ACTUAL is "SI", otherwise PRUEBA_REALIZADA; only the exact value
 		// "SI" hides them.
 		if(tipo_subpista_actual.equals("SI"))
 		{
 			if(subprueba_realizada.equals("SI"))
 				{
	 				responder.setVisibility(View.INVISIBLE);
	 				respuesta1.setVisibility(View.INVISIBLE);
	 				respuesta2.setVisibility(View.INVISIBLE);
	 				respuesta3.setVisibility(View.INVISIBLE);
 			}
 		}
 		else
 		{
 			if(prueba_realizada.equals("SI"))
 			{
 				responder.setVisibility(View.INVISIBLE);
 				respuesta1.setVisibility(View.INVISIBLE);
 				respuesta2.setVisibility(View.INVISIBLE);
 				respuesta3.setVisibility(View.INVISIBLE);
 			}
 		}
		
        DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Sizes are derived from the screen width in pixels with integer division. For a width of
		// 1080, the five buttons become 216 px squares, the answer fields 216 px wide, the logo
		// 720 px wide and the image 540+180 = 720 px high.
		int width = metrics.widthPixels;
		
		boton1.getLayoutParams().width = width/5;
		boton1.getLayoutParams().height = width/5;
		
		boton2.getLayoutParams().width = width/5;
		boton2.getLayoutParams().height = width/5;

		boton3.getLayoutParams().width = width/5;
		boton3.getLayoutParams().height = width/5;

		boton4.getLayoutParams().width = width/5;
		boton4.getLayoutParams().height = width/5;

		boton5.getLayoutParams().width = width/5;
		boton5.getLayoutParams().height = width/5;

		logo.getLayoutParams().width = (int) (width/1.5);
		
		imagen.getLayoutParams().height = (width/2)+(width/6);
		
		respuesta1.getLayoutParams().width = width/5;
		respuesta2.getLayoutParams().width = width/5;
		respuesta3.getLayoutParams().width = width/5;
        
        try
{
     // Scans the array for the first object whose "id" string equals id_pista. Idioma 0 reads the
     // unsuffixed keys and 1 reads the keys ending in "1"; any other number leaves the texts
     // unset. A non-numeric idioma throws an uncaught NumberFormatException, and a missing key
     // throws JSONException, which stops the filling partway.
     JSONArray jsonarray = new JSONArray(pistas);
     for(int i=0;i<jsonarray.length();i++)
     {
             JSONObject jsonobject = jsonarray.getJSONObject(i);
          	if(jsonobject.getString("id").equals(id_pista))
             {
        		switch(Integer.parseInt(idioma))
				 {
					case 0:
						 pista.setText(jsonobject.getString("pista"));
	 		             texto.setText(jsonobject.getString("texto"));
	 		             ayuda.setText(jsonobject.getString("ayuda"));
	 		             respuesta_correcta = jsonobject.getString("respuesta").toLowerCase();
	 		             url_imagen = jsonobject.getString("archivo");
		                 break;
					case 1:
						 pista.setText(jsonobject.getString("pista1"));
	 		             texto.setText(jsonobject.getString("texto1"));
	 		             ayuda.setText(jsonobject.getString("ayuda1"));
	 		             respuesta_correcta = jsonobject.getString("respuesta1").toLowerCase();
	 		             url_imagen = jsonobject.getString("archivo1");
		                 break;
				 }
         		// Leaves the for loop once the match is handled; the breaks inside the switch only
         		// leave the switch.
         		break;
             }
     }
        }
        catch(JSONException e)
        {
        	                         System.out.println("ERROR: "+e.getMessage());
        }

        Log.e("RESP", String.valueOf(respuesta_correcta));
        
        // Starts only after the lookup has set url_imagen; if no entry matched, the requested URL
        // ends in "null".
        new BackGroundImagenes().execute(""); 
        
        boton1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Pista19.this, General.class);
				startActivity(i);
			}
		});
        
        boton2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Pista19.this, Rating.class);
				startActivity(i);
			}
		});
        
        boton3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
        
        boton4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Pista19.this, Bonus.class);
				startActivity(i);
			}
		});
        
        boton5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Pista19.this, Ayuda.class);
				startActivity(i);
			}
		});
        
        responder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// All three fields must be non-empty. Their lower-cased texts are joined with no
				// separator and compared to respuesta_correcta; for example, "a", "B" and "c" give
				// "abc", which matches a stored answer "ABC". An empty field gets the same toast
				// as a wrong answer.
				if((respuesta1.getText().length()>0)&&(respuesta2.getText().length()>0)&&(respuesta3.getText().length()>0)) {
					String respuesta = respuesta1.getText().toString().toLowerCase();
					respuesta += respuesta2.getText().toString().toLowerCase();
					respuesta += respuesta3.getText().toString().toLowerCase();
					
					if(respuesta.equals(respuesta_correcta))
			     	 {
						// Only a correct answer starts the chain sendRespuesta, then
						// comprobarBonus, then volver.
						new sendRespuesta().execute("");			
			     	 }
					else { 
				     	 
				     	  Toast.makeText(getApplicationContext(), "RESPUESTA INCORRECTA", Toast.LENGTH_LONG).show();
				      }
					
				}			
				else {
			     	  Toast.makeText(getApplicationContext(), "RESPUESTA INCORRECTA", Toast.LENGTH_LONG).show();
		        }
		     }			             		
        });
    }

    /**
     * Back is routed to volver, so the default back behaviour never runs on this screen.
     */
    @Override
    public void onBackPressed() {
       volver();
    }
    
 	/**
 	 * Picks the list screen to open. Subentry mode "SI" with TIPO_SUBPISTA "1" opens
 	 * ListadoSubPistasLineal, any other subtype opens ListadoSubPistas, and otherwise
 	 * ListadoPistas opens. The activity is not finished, so the new screen is stacked on top of
 	 * it.
 	 */
 	public void volver()
    {
    	if(tipo_subpista_actual.equals("SI"))
     		{
     		if(tipo_subpista.equals("1"))
     		{
     			Intent i = new Intent(this, ListadoSubPistasLineal.class);
 				
 				startActivity(i);
     		}
     		else
     		{
     			Intent i = new Intent(this, ListadoSubPistas.class);
 				
 				startActivity(i);
     		}
     		}
     		else
     		{
     			Intent i = new Intent(this, ListadoPistas.class);
 				
 				startActivity(i);
     		}
    }
   
    /**
     * Posts id_juego, id_grupo and id_pista as UTF-8 form fields. The script and the preference
     * key for id_pista depend on TIPO_SUBPISTA_ACTUAL. The id is read again from preferences here,
     * not from the id_pista field.
     */
    private class sendRespuesta extends AsyncTask<String, Integer, Boolean> {
        
  		protected Boolean doInBackground(String... params) {

  			InputStream is = null;
  			
  	    	  String line;
  	          
  	          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
  	          String fichero = null;
  	          
  	          if(tipo_subpista_actual.equals("SI"))
  	          {
  	        	  nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
              	  nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
              	  nameValuePairs.add(new BasicNameValuePair("id_pista", preferences.getString("SUBPISTA_ACTUAL",null)));
              	  fichero = "nuevo_usuarios_subpistas.php";
  	          }
  	          else
  	          {
  	        	  nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
              	  nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
              	  nameValuePairs.add(new BasicNameValuePair("id_pista", preferences.getString("PISTA_ACTUAL",null)));
              	  fichero = "nuevo_usuarios_pistas.php";
  	          }
  	          
  	              try
  	              {
  	                      HttpClient httpclient = new DefaultHttpClient();
  	                      
  	                      HttpPost httppost = new HttpPost("http://www.servidor-juego.example/CaminoSantiago/app/"+fichero);
  	                      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
  	                      HttpResponse response = httpclient.execute(httppost);
  	                      HttpEntity entity = response.getEntity();
  	                      is = entity.getContent();
  	                      
  	                      Log.e("pass 1", "connection success ");
  	              }
  	              catch(Exception e)
  	              {
  	                      Log.e("Fail 1", e.toString());
  	                      // cancel(false) makes onCancelled run instead of onPostExecute, so
  	                      // comprobarBonus is never started after a failed post. doInBackground
  	                      // still continues: reading from the null stream fails into "Fail 2", and
  	                      // the close error is swallowed.
  	                      cancel(false);
  	                      
  	                      // Toasts must be shown from the UI thread
  	                      runOnUiThread(new Runnable() {
  	                          @Override
  	                          public void run() {
  	                              Toast.makeText(getApplicationContext(), "Invalid IP Address",
  	                              Toast.LENGTH_LONG).show();
  	                          }
  	                      });
  	            }
  	 
  	            try
  	            {
  	                    // The reply is read line by line as ISO-8859-1. Whether the chain
  	                    // continues depends only on whether cancel was called above, not on what
  	                    // the reply contains.
  	                    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
  	                    StringBuilder sb = new StringBuilder();
  	                    while ((line = reader.readLine()) != null)
  	                    {
  	                            sb.append(line);
  	                    }
  	                    
  	                    
  	                    Log.e("pass 2", "connection success ");
  	            }
  	            catch(Exception e)
  	            {
  	           	    Log.e("Fail 2", e.toString());
  	            }
  	            finally {
  	           	    try { is.close(); } catch (Exception e) { }
  	            }
  	            
             
  	            // The null result reaches onPostExecute, which does not read it.
  	            return null;
  		}
      		
      		protected void onCancelled() {
      			Toast.makeText(Pista19.this, "Error de conexión",Toast.LENGTH_SHORT).show();
              }

      		
      		protected void onPostExecute(Boolean result) { 
      			 Log.e("MENSAJE","FINIQUITO1");
      			 new comprobarBonus().execute("");
       		}
             
    }
    
    /**
     * Posts id_juego and id_grupo to comprobar_bonus.php and keeps the reply in servidor for
     * onPostExecute.
     */
    private class comprobarBonus extends AsyncTask<String, Integer, Boolean> {
        
 		protected Boolean doInBackground(String... params) {

 			InputStream is = null;
 			
 			String line;
 	            
 	          SimpleDateFormat dateFormat = new SimpleDateFormat(
 	                "yyyy-MM-dd HH:mm:ss");
 	          String fecha_actual = dateFormat.format(Calendar.getInstance().getTime());
 	          
 	          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 	          
 	          nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
 	          nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
 	          
 	              try
 	              {
 	                      HttpClient httpclient = new DefaultHttpClient();
 	                      HttpPost httppost = new HttpPost("http://www.servidor-juego.example/CaminoSantiago/app/comprobar_bonus.php");
 	                      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
 	                      HttpResponse response = httpclient.execute(httppost);
 	                      HttpEntity entity = response.getEntity();
 	                      is = entity.getContent();
 	                      
 	                      Log.e("pass 1", "connection success ");
 	              }
 	              catch(Exception e)
 	              {
 	                      // This task does not cancel on failure, so onPostExecute still runs.
 	                      // servidor keeps its earlier value, which starts as "", and the screen
 	                      // then goes straight to volver.
 	                      Log.e("Fail 1", e.toString());
 	                      
 	                      // Toasts must be shown from the UI thread
 	                      runOnUiThread(new Runnable() {
 	                          @Override
 	                          public void run() {
 	                              Toast.makeText(getApplicationContext(), "Invalid IP Address",
 	                              Toast.LENGTH_LONG).show();
 	                          }
 	                      });
 	            }
 	 
 	            try
 	            {
 	                    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
 	                    StringBuilder sb = new StringBuilder();
 	                    while ((line = reader.readLine()) != null)
 	                    {
 	                            sb.append(line);
 	                    }
 	                    
 	 
 	                    // Lines are joined without separators, so a body of "SI\n" becomes "SI"
 	                    // and passes the check. Any other text, including spaces inside the line,
 	                    // fails it.
 	                    servidor = sb.toString();
 	                    
 	                    Log.e("pass 2", "connection success ");
 	            }
 	            catch(Exception e)
 	            {
 	           	    Log.e("Fail 2", e.toString());
 	            }
 	            finally {
 	           	    try { is.close(); } catch (Exception e) { }
 	            }
 	            
            
 	            return null;
 		}
     		
     		protected void onCancelled() {
     			Toast.makeText(Pista19.this, "Error de conexión",Toast.LENGTH_SHORT).show();
             }

     		
     		protected void onPostExecute(Boolean result) { 
     			 Log.e("MENSAJE","FINIQUITO1");
     			 
     			 // Exactly "SI" shows a dialog with a custom styled TextView, and its OK button
     			 // calls volver. Any other reply navigates at once.
     			 if(servidor.equals("SI"))
     			 {
     				 TextView tv = new TextView(Pista19.this);
     				 tv.setGravity(Gravity.CENTER);
     				 tv.setTextSize(18);
     				 tv.setTypeface(font);
     				 tv.setPadding(5, 5, 5, 10);
     				 tv.setText("CORRECTO\n\nTienes un nuevo objeto disponible en el apartado de inventario");
     				 
     				 AlertDialog.Builder builder = new AlertDialog.Builder(Pista19.this);
    				 builder.setView(tv).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							volver();	
						}
					}).show();
     			 }
     			 else
     			 {
 	     			volver();
     			 }
      		}
            
   }
    
    
  //ASINCRONIA IMAGENES
  	 private class BackGroundImagenes extends AsyncTask<Object, Integer, Boolean> {	        
    		/**
    		 * Downloads pistas/<url_imagen> through URLConnection and decodes it into bmp. bmp is
    		 * reset first so an earlier bitmap is never shown. An IOException cancels the task, so
    		 * onCancelled shows a toast and onPostExecute is skipped.
    		 */
    		protected Boolean doInBackground(Object... params) {
    			
     			bmp = null;
     			try {
                   URL urlcon = new URL("http://www.servidor-juego.example/CaminoSantiago/app/pistas/"+url_imagen);
                   InputStream in = urlcon.openConnection().getInputStream();
                   bmp = BitmapFactory.decodeStream(in);
                   in.close();
     			} catch (IOException e) {
     				cancel(false);
     			}
     			
    			return null;
    		}
    		
    		
    		protected void onPostExecute(Boolean result) { 
   			  Log.e("MENSAJE","FINIQUITO");
   			  
   			  // If the stream could not be decoded, bmp is null here and the button shows no
   			  // image.
   			  imagen.setImageBitmap(bmp);
   			  
   		   }
    		
            protected void onCancelled() {
            	Toast.makeText(Pista19.this, "Error de conexión",Toast.LENGTH_SHORT).show();
            }
         
   }
}
