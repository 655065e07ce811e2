/*
 * Team-name screen. It reads the game id, user id and language index from MyPreferences and labels
 * the view in that language. Once a non-empty name is confirmed in a dialog, it runs sendUnirse.
 * The task builds a new group id from the game id and a random suffix, posts the game id, user id,
 * group id and upper-cased name as a UTF-8 form, and opens General when it ends normally. A failed
 * post cancels the task instead, so the screen stays and shows an error.
 */
package com.obretro.caminosantiago;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NombreEquipo
extends Activity
{
    private Context context = null;
    
    EditText nombre;
    
    String msg = "";
    InputStream is = null;
    String result = null ;
    String line = null ;
    
	String id_juego;
	String id_usuario;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

    Typeface font;
    /**
     * Label arrays indexed by the parsed IDIOMA value, 0 for the first text and 1 for the second;
     * the same index selects the confirmation question in bt3.
     */
    String[] bt1 = {"NOMBRE DEL EQUIPO","TEAM NAME"};
    String[] bt2 = {"ENVIAR","SEND"};
    String[] bt3 = {"¿Enviar nombre?","Send name?"};
    
    String idioma;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nombre_equipo);

        font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");
        
        context = getApplicationContext();
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // These values come from earlier screens; a missing ID_JUEGO is concatenated as the text
        // "null" into the group id.
        id_juego = preferences.getString("ID_JUEGO", null);
        id_usuario = preferences.getString("ID_USUARIO", null);
        // Must be "0" or "1": parseInt throws on null, and any other number falls outside the
        // label arrays.
        idioma = preferences.getString("IDIOMA", null);

        ImageView logo = (ImageView)findViewById(R.id.logo);
        TextView t_nombre = (TextView)findViewById(R.id.t_nombre);
        nombre = (EditText)findViewById(R.id.nombre);
        Button b_enviar = (Button)findViewById(R.id.b_enviar);
        
        t_nombre.setTypeface(font);
        nombre.setTypeface(font);
        b_enviar.setTypeface(font);

        t_nombre.setText(bt1[Integer.parseInt(idioma)]);
        b_enviar.setText(bt2[Integer.parseInt(idioma)]);

     	DisplayMetrics metrics = new DisplayMetrics();
    	getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

   		// Logo width is two thirds of the screen width, truncated to an int: a display 1080 pixels
   		// wide gives 720.
   		int ancho = (int) (metrics.widthPixels / 1.5);
   		LayoutParams params = logo.getLayoutParams();
        params.width = ancho;

        
        
        
		b_enviar.setOnClickListener(new OnClickListener() {
		public void onClick(View arg0) {
		        // Any non-empty text, even spaces only, opens the confirmation; an empty field
		        // makes the tap do nothing.
		        if(nombre.getText().toString().length()>0){
               	TextView message = new TextView(NombreEquipo.this);
  			 	message.setGravity(Gravity.CENTER);
  			 	// setHeight takes pixels, while setTextSize(18) is in scaled pixels.
  			 	message.setHeight(80);
  			 	message.setTextSize(18);
  			 	message.setTypeface(font);
  			 	message.setText(bt3[Integer.parseInt(idioma)]);
 		      	new AlertDialog.Builder(NombreEquipo.this)
		 		  	.setView(message)
 		      	    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
 		      	            // Only the SI button starts the upload; NO just closes the dialog.
 		      	            public void onClick(DialogInterface dialog, int which) { 
 		      	                (new sendUnirse()).execute("");
 		      	            }
 		      	         })
 		      	    .setNegativeButton("NO", null)
 		      	    .show();
  			 	
		        }
		 	}
		});
    
    	}
	private class sendUnirse extends AsyncTask<String, Integer, Boolean> {
	 protected Boolean doInBackground(String... params) {
		 // Random six-character suffix for the group id
		 char[] possibleCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
		 StringBuilder id = new StringBuilder();
		 Random random = new Random();
		 for (int i = 0; i < 6; i++)
			 id.append(possibleCharacters[random.nextInt(possibleCharacters.length)]);

		  // The group id is J, the game id, a dash and the six drawn characters, so game 12 could
		  // give J12-K4Z07B; 36 choices per position allow 2,176,782,336 suffixes for each game.
		  String id_grupo = "J" + id_juego + "-" + id.toString();
         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
         nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
         nameValuePairs.add(new BasicNameValuePair("id_usuario", id_usuario));
         nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
         // The name is upper-cased with the default locale before sending.
         nameValuePairs.add(new BasicNameValuePair("nombre", nombre.getText().toString().toUpperCase()));
         
         try
         {
                 HttpClient httpclient = new DefaultHttpClient();
                 HttpPost httppost = new HttpPost("http://www.appserver.example/CaminoSantiago/app/nuevo_equipo.php");
                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
                 HttpResponse response = httpclient.execute(httppost);
                 HttpEntity entity = response.getEntity();
                 is = entity.getContent();
                 Log.e("pass 1", "connection success ");
         }
         catch(Exception e)
         {
                 Log.e("Fail 1", e.toString());
                 // cancel(false) does not stop this method, which still runs the read below. It
                 // makes the task call onCancelled instead of onPostExecute, so General is not
                 // opened.
                 cancel(false);
                 // Toasts must be shown from the UI thread
                 runOnUiThread(new Runnable() {
                      public void run() {
                           Toast.makeText(getApplicationContext(), "Invalid IP Address",Toast.LENGTH_LONG).show();
                      }
                 });
         }
         
         try
         {
                 // The reply is read as ISO-8859-1 and its lines are joined without separators; a
                 // missing stream ends in the catch.
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                 StringBuilder sb = new StringBuilder();
                 while ((line = reader.readLine()) != null)
                 {
                         sb.append(line);
                 }
         }
         catch(Exception e)
         {
                 Log.e("Fail 2", e.toString());
         }
         finally {
                 // Closing swallows every exception, including the one from a null stream.
                 try { is.close(); } catch (Exception e) { }
         }
         return null;
	   }
       /**
        * Reached after a failed post, leaving the user on this screen to try again.
        */
       protected void onCancelled() {
           Toast.makeText(NombreEquipo.this, "Error de conexión", Toast.LENGTH_SHORT).show();
       }
       
       /**
        * Runs when the post did not throw; the reply content is not checked before General opens.
        */
       protected void onPostExecute(Boolean result) {
            Log.e("MENSAJE", "FINIQUITO1");
		      Intent intent = new Intent(NombreEquipo.this, General.class);
		   	  startActivity(intent);
       }

  }	

    
}
