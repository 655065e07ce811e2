/*
 * Splash sequence that downloads and shows two images in turn, each for two seconds. It then opens
 * the login screen or the game list depending on the LOGIN preference, and finishes. The first
 * task's onPostExecute schedules the second task on the image view. Both tasks write their decoded
 * bitmap into the shared field bmp, which the UI thread then displays.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Patrocinadores extends Activity{
	
	String email;
	SharedPreferences preferences;
	private Context context = null;
	ImageView imagen;
	Bitmap bmp;
	String login;

	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.patrocinadores);
			
	        context = getApplicationContext();
	        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	        email = preferences.getString("USER_USUARIO", null);
	        // LOGIN is "SI" after a successful login in MainActivity; that value sends the user
	        // past the login screen.
	        login = preferences.getString("LOGIN", null);
	        
			imagen=(ImageView)findViewById(R.id.intro);
			
			(new BackGroundImagenes1()).execute("");
	}

	private class BackGroundImagenes1 extends AsyncTask<Object, Integer, Boolean> {
	    protected Boolean doInBackground(Object... params) {
	    	// bmp is reset first so a failed download shows no image. Both exceptions are
	    	// swallowed, and decodeStream returns null for data it cannot decode.
	    	bmp = null;
	    	try {
	    	    URL thumb_u = new URL("http://www.appserver.example/CaminoSantiago/patro.jpg");
	    	    InputStream in = thumb_u.openConnection().getInputStream();
	    	    bmp = BitmapFactory.decodeStream(in);
	    	    in.close();
	    	} catch (MalformedURLException e) {
	    	} catch (IOException e) {
	    		 }
			return null;
	    }
	    protected void onCancelled() {
	        Toast.makeText(Patrocinadores.this, "Error de conexión", Toast.LENGTH_SHORT).show();
	    }
	    
	    protected void onPostExecute(Boolean result) {
	         Log.e("MENSAJE", "FINIQUITO");
	 		 imagen.setImageBitmap(bmp);
	         // The second download starts after two seconds, so the first image stays visible in
	         // the meantime.
	         imagen.postDelayed(new Runnable() {
		      		 public void run() {
		      		     (new BackGroundImagenes2()).execute("");
		      		 }
	         }, 2000);

	    }
	    
	}

	
	private class BackGroundImagenes2 extends AsyncTask<Object, Integer, Boolean> {
	    protected Boolean doInBackground(Object... params) {
	    	bmp = null;
	    	try {
	    	    URL thumb_u = new URL("http://www.appserver.example/CaminoSantiago/patro1.jpg");
	    	    InputStream in = thumb_u.openConnection().getInputStream();
	    	    bmp = BitmapFactory.decodeStream(in);
	    	    in.close();
	    	} catch (MalformedURLException e) {
	    	} catch (IOException e) {
	    		 }
			return null;
	    }
	    protected void onCancelled() {
	        Toast.makeText(Patrocinadores.this, "Error de conexión", Toast.LENGTH_SHORT).show();
	    }
	    
	    protected void onPostExecute(Boolean result) {
	         Log.e("MENSAJE", "FINIQUITO");
	 		 imagen.setImageBitmap(bmp);
	         imagen.postDelayed(new Runnable() {
		      		 public void run() {
		      		    	// Skips navigation if the activity started finishing during the
		      		    	// two-second wait.
		      		    	if (isFinishing()) return;
		      		    	if(!login.equals("SI")){
		    			  		Intent servIntent = new Intent(Patrocinadores.this, MainActivity.class);
		    			  		startActivity(servIntent);
		      		    	}
		      		    	else{
		    			  		Intent servIntent = new Intent(Patrocinadores.this, ListadoJuegos.class);
		    			  		startActivity(servIntent);
		      		    	}
		      		    	// finish removes the splash from the back stack, so Back from the next
		      		    	// screen does not return here.
		      		    	finish();
		      		     
		      		 }
	         }, 2000);

	         
	    }
	    
	}
}
