/*
 * Shows one clue or sub-clue, read from a JSON list kept in shared preferences, in the language
 * stored there, and lets the player report it as done. onCreate reads all state from preferences,
 * fills the three text views from the matching JSON entry and wires five square navigation buttons
 * plus a check button. Pressing check starts sendRespuesta, which posts the game, group and clue
 * ids to the server. When that task ends without being cancelled, it starts comprobarBonus, which
 * asks the server about a bonus and then goes back to the clue list through volver. Both tasks
 * write the shared fields is and line, and comprobarBonus also writes servidor.
 */
package com.obretro.caminosantiago.Pistas;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.widget.Button;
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
import com.obretro.caminosantiago.ListadoPistas;
import com.obretro.caminosantiago.ListadoSubPistas;
import com.obretro.caminosantiago.ListadoSubPistasLineal;
import com.obretro.caminosantiago.R;
import com.obretro.caminosantiago.Rating;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pista7 extends Activity{
	
	/**
	 * Response stream of whichever request ran last. Each task opens it in its first try block and
	 * closes it in the finally of its second.
	 */
	InputStream is=null;
	String line=null;

	Typeface font;
	
	/**
	 * Holds the raw body returned by comprobarBonus. Starts as "", so only a reply of exactly "SI"
	 * shows the bonus dialog.
	 */
	String servidor="";
	
	private Context context = null ;
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	/**
	 * The lines below are copied from preferences once in onCreate. The sending task rereads the
	 * current clue id itself instead of using id_pista.
	 */
	String id_pista;
	String id_juego;
	String id_grupo;
	String pistas;
	String tipo_pista;
	String tipo_subpista;
	String tipo_subpista_actual;
	String idioma;
	String prueba_realizada;
	String subprueba_realizada;
	String respuesta_correcta;

	
    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.pista7);
		
		// The same typeface is reused for the texts, the check button and the bonus dialog text.
		font = Typeface.createFromAsset(getAssets(),     "fonts/bariol_bold.otf" );  

		context = this.getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);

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
        
        ImageView logo_marca = (ImageView) findViewById(R.id.logo);
        DisplayMetrics metrics = new DisplayMetrics();
	    getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // The logo takes two thirds of the screen width, e.g. 1080 px wide gives 720 px.
        logo_marca.getLayoutParams().width = (int) (screenWidth/1.5);
        
        // For type "1000" the entry to look up is the current sub-clue, so the JSON search below
        // matches SUBPISTA_ACTUAL instead of PISTA_ACTUAL.
        if (tipo_pista.equals("1000")){
        	id_pista = preferences.getString("SUBPISTA_ACTUAL",null);
        }
        
        TextView tv_pista = (TextView) findViewById(R.id.pista);
        TextView tv_texto = (TextView) findViewById(R.id.texto);
        TextView tv_ayuda = (TextView) findViewById(R.id.ayuda);

        Button boton_comprobar = (Button) findViewById(R.id.b_comprobar);
        Button boton1 = (Button) findViewById(R.id.b1);
        Button boton2 = (Button) findViewById(R.id.b2);
        Button boton3 = (Button) findViewById(R.id.b3);
        Button boton4 = (Button) findViewById(R.id.b4);
        Button boton5 = (Button) findViewById(R.id.b5);
        
        tv_pista.setTypeface(font);   
        tv_texto.setTypeface(font);   
        tv_ayuda.setTypeface(font);   
        boton_comprobar.setTypeface(font);   
        
        // The check button is hidden when the test at this level is already marked "SI". Sub-clues
        // use SUBPRUEBA_REALIZADA and plain clues use PRUEBA_REALIZADA, so a clue cannot be sent
        // twice from this screen.
        if (tipo_subpista_actual.equals("SI")){
	        if (subprueba_realizada.equals("SI")){
	        	boton_comprobar.setVisibility(View.INVISIBLE);
	        }
        }else{
	        if (prueba_realizada.equals("SI")){
	        	boton_comprobar.setVisibility(View.INVISIBLE);
	        }
        }
		
        // Each of the five navigation buttons becomes a square one fifth of the screen wide, e.g.
        // 216 × 216 px on a 1080 px screen.
        boton1.getLayoutParams().width = screenWidth/5;
        boton1.getLayoutParams().height = screenWidth/5;
        boton2.getLayoutParams().width = screenWidth/5;
        boton2.getLayoutParams().height = screenWidth/5;
        boton3.getLayoutParams().width = screenWidth/5;
        boton3.getLayoutParams().height = screenWidth/5;
        boton4.getLayoutParams().width = screenWidth/5;
        boton4.getLayoutParams().height = screenWidth/5;
        boton5.getLayoutParams().width = screenWidth/5;
        boton5.getLayoutParams().height = screenWidth/5;

        try {
            // cargamos el array de pistas
            JSONArray jsonArray = new JSONArray(pistas);
            // Linear search by "id". If no entry matches, the text views keep their layout text
            // and respuesta_correcta stays null.
            for(int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // cargamos id de la pista, para compararlo con la pista actual
                String id = jsonObject.getString("id");

                if (id.equals(id_pista)){

                	// Language 0 reads the plain keys and language 1 reads the keys ending in "1".
                	// Any other number matches no case and leaves the views unchanged.
                	int i_idioma=Integer.parseInt(idioma);
                	
                	switch (i_idioma)
				    {
						case 0:

							tv_pista.setText(jsonObject.getString("pista"));
							tv_texto.setText(jsonObject.getString("texto"));
							tv_ayuda.setText(jsonObject.getString("ayuda"));

		                    // Stored in lower case so a later comparison can ignore case.
		                    respuesta_correcta=jsonObject.getString("respuesta").toLowerCase();

		                    break;
		                    
						case 1:

							tv_pista.setText(jsonObject.getString("pista1"));
							tv_texto.setText(jsonObject.getString("texto1"));
							tv_ayuda.setText(jsonObject.getString("ayuda1"));

		                    respuesta_correcta=jsonObject.getString("respuesta1").toLowerCase();
		                    
		                    break;
					}
                	
                	

                    // salimos del bucle si la encontramos
                    break;
                }
            }

        }catch (JSONException ex) {
            //si se produce algun error lo informamos por texto
        	System.out.println("ERROR: " + ex.getMessage());
        }
        
    	Log.e("RESP", String.valueOf(respuesta_correcta));

    	// The buttons open the general, rating, bonus and help screens with plain intents. This
    	// screen stays on the back stack.
    	boton1.setOnClickListener(new View.OnClickListener() 
    	{
	   		public void onClick(View v) 
	   		{
	   			Intent intent = new Intent(Pista7.this, General.class);
	   			startActivity(intent);
	   		}
    	});
    	
    	boton2.setOnClickListener(new View.OnClickListener() 
    	{
	   		public void onClick(View v) 
	   		{
	   			Intent intent = new Intent(Pista7.this, Rating.class);
	   			startActivity(intent);
	   		}
    	});

    	boton3.setOnClickListener(new View.OnClickListener() 
    	{
	   		public void onClick(View v) 
	   		{
	   		}
    	});

    	boton4.setOnClickListener(new View.OnClickListener() 
    	{
	   		public void onClick(View v) 
	   		{
	   			Intent intent = new Intent(Pista7.this, Bonus.class);
	   			startActivity(intent);
	   		}
    	});

    	boton5.setOnClickListener(new View.OnClickListener() 
    	{
	   		public void onClick(View v) 
	   		{
	   			Intent intent = new Intent(Pista7.this, Ayuda.class);
	   			startActivity(intent);
	   		}
    	});
		
	   	// Each tap starts a new task. Only the visibility set above keeps a finished clue from
	   	// being sent again.
	   	boton_comprobar.setOnClickListener(new View.OnClickListener() 
	   	{
		    public void onClick(View v) 
		    {
	    		new sendRespuesta().execute("");
		    }
	    });
	}
   
    
    
  
	   
	   
    /**
     * Back does not simply close this screen. It opens the list this clue came from through
     * volver.
     */
    @Override
	public void onBackPressed() {
    	volver();
    	
	}

    /**
     * Picks the list to return to. For sub-clues, TIPO_SUBPISTA "1" opens the linear sub-clue list
     * and any other value opens the normal sub-clue list. Plain clues open the main clue list.
     * Both the back button and the end of comprobarBonus come here.
     */
    public void volver(){
        if (tipo_subpista_actual.equals("SI")){
	        if(tipo_subpista.equals("1")){
	 	    	Intent listado = new Intent(Pista7.this, ListadoSubPistasLineal.class);
	 	    	startActivity(listado);
	        }else{
	 	    	Intent listado = new Intent(Pista7.this, ListadoSubPistas.class);
	 	    	startActivity(listado);
	        }
        }else{
	    	Intent listadoPistas = new Intent(Pista7.this, ListadoPistas.class);
	    	startActivity(listadoPistas);
        }
    }
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * First step of the check chain. It posts the ids as a form and reads the reply only to drain
     * the stream. The Boolean result is always null and is not used.
     */
    private class sendRespuesta extends AsyncTask<String, Integer, Boolean>
    {
    		
 	        @Override 
	        protected Boolean doInBackground(String... params) 
	        {
	        	SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		String fechaHora = dateFormat1.format(Calendar.getInstance().getTime());

	    		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    		
	    		String cadena;
	    		
	    		// Sub-clues and plain clues go to different server scripts. Both send the same
	    		// three fields: id_juego, id_grupo and id_pista.
	    		if (tipo_subpista_actual.equals("SI")){
			    	nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
			    	nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));
	
			    	// The id is read from preferences again at send time, using the key that
			    	// matches the clue level.
			    	nameValuePairs.add(new BasicNameValuePair("id_pista",preferences.getString("SUBPISTA_ACTUAL",null)));
	
			    	cadena="http://www.servidor.example/CaminoSantiago/app/nuevo_usuarios_subpistas.php";
	    		}else{
			    	nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
			    	nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));
	
			    	nameValuePairs.add(new BasicNameValuePair("id_pista",preferences.getString("PISTA_ACTUAL",null)));
	
			    	cadena="http://www.servidor.example/CaminoSantiago/app/nuevo_usuarios_pistas.php";
	    		}

			    
			    try
				{
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(cadena);
					// Form values are URL-encoded as UTF-8, while replies are read below as
					// ISO-8859-1.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					
					Log.e("pass 1", "connection success ");
				}
				catch(Exception e)
				{
					Log.e("Fail 1", e.toString());
					// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so
					// comprobarBonus is not started after a failed post. The Toast below is posted
					// to the UI thread because this code runs on a background thread.
					cancel(false);
					// los Toast solo pueden mostrarse desde el hilo principal
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Invalid IP Address",Toast.LENGTH_LONG).show();
						}
					});
				}
				
				try
				{
					// Lines are joined with no separator, so a multi-line reply becomes one
					// string. This task then drops it.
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
	            
	                         
	            return null; 
	            
	        }
	           
	        /**
	         * Runs on the UI thread only when the task was not cancelled. It chains the bonus
	         * check, so the two requests happen in order.
	         */
	        @Override 
	        protected void onPostExecute(Boolean result) 
	        {
   		    	Log.e("MENSAJE", "FINIQUITO1");
	    		
	    		new comprobarBonus().execute("");

	        }
	        
	        
	    	/**
	    	 * Shown after the "Invalid IP Address" toast when the post failed.
	    	 */
	    	@Override 
		    protected void onCancelled() 
		    { 
		    	Toast.makeText(Pista7.this, "Error de conexión", Toast.LENGTH_SHORT).show(); 
		    } 
	    	
    } 
    
    
    
    
    
    
    
    
    /**
     * Second step of the check chain. It asks the server whether the group has earned a bonus and
     * leaves the screen when it is done.
     */
    private class comprobarBonus extends AsyncTask<String, Integer, Boolean>
    {
    		
 	        @Override 
	        protected Boolean doInBackground(String... params) 
	        {
	        	SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		String fechaHora = dateFormat1.format(Calendar.getInstance().getTime());

	    		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		    	// Only game and group are sent. The bonus depends on the group's progress, not on
		    	// this clue.
		    	nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
		    	nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));

		    	
			    try
				{
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost("http://www.servidor.example/CaminoSantiago/app/comprobar_bonus.php");
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					
					Log.e("pass 1", "connection success ");
				}
				catch(Exception e)
				{
					// This catch does not cancel the task, so onPostExecute still runs. With no
					// reply, servidor keeps its earlier value.
					Log.e("Fail 1", e.toString());
					// los Toast solo pueden mostrarse desde el hilo principal
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Invalid IP Address",Toast.LENGTH_LONG).show();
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
					
					// The whole reply is stored. It is compared literally in onPostExecute, so
					// whitespace or extra text means no bonus.
					servidor=sb.toString();
					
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
	           
	        @Override 
	        protected void onPostExecute(Boolean result) 
	        {
   		    	Log.e("MENSAJE", "FINIQUITO1");
	    		
				// A reply of "SI" shows a modal message about the new inventory item, and its OK
				// button calls volver. Any other reply calls volver at once.
				if (servidor.equals("SI")){
					
					TextView tv = new TextView(Pista7.this);
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					tv.setTextSize(18);
					tv.setTypeface(font);
					
					tv.setPadding(5, 5, 5, 10);
					tv.setText("CORRECTO\n\nTienes un nuevo objeto disponible en el apartado de inventario");
					
					// A TextView is used as the dialog's content view so it can use the custom
					// font, centring and padding.
					new AlertDialog.Builder(Pista7.this) .setView(tv) .setPositiveButton("OK", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialogo1, int id) { volver();} }) .show();
				}else{
					volver();
				}

	        }
	        
	        
	    	/**
	    	 * Shows a short connection error if this task is cancelled.
	    	 */
	    	@Override 
		    protected void onCancelled() 
		    { 
		    	Toast.makeText(Pista7.this, "Error de conexión", Toast.LENGTH_SHORT).show(); 
		    } 
	    	
    } 
	   
	   
}
