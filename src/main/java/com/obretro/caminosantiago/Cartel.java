/*
 * Shows the game's poster as a full-screen button; tapping it opens General. onCreate reads the
 * poster URL from "FOTO_JUEGO" in "MyPreferences". If a network is up, it shows a "Cargando..."
 * progress dialog and starts BackGround, which downloads and decodes the image off the main
 * thread. The dialog is dismissed in onPostExecute after the bitmap is set, or in onCancelled
 * after a load failure, which also shows an error toast.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;

import org.apache.http.HttpResponse;

public class Cartel extends Activity {

	String xml = null;
	String respStr = null;
	HttpResponse resp = null;
	InputStream is = null;
	String result = null;
	String line = null;	
	String respuesta;
	String id_juego;	
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	AlertDialog.Builder alertDialogBuilder;
	ProgressDialog pd;
	Timer myTimer;
	private Context context = null;
	
	Bitmap bmp;
	
	ImageButton cartel;
	
	String url;
	String url_cartel;
	ArrayList<String> idiomas;
	int code;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.cartel);

		context=getApplicationContext(); 
		preferences = context.getSharedPreferences("MyPreferences", 
			    Context.MODE_PRIVATE);
		
		id_juego = preferences.getString("ID_JUEGO", null);
		url_cartel = preferences.getString("FOTO_JUEGO", null);
		
		cartel=(ImageButton)findViewById(R.id.cartel);
		
		cartel.setOnClickListener(new ImageButton.OnClickListener() {
	         public void onClick(View v) {
	        	 Intent intent = new Intent(Cartel.this, General.class);
	        	 startActivity(intent);
	         }
	     });
		
		if (check_internet()) {
			
			Log.e("CONECTADO", "SI");
			
			// pd must exist before the task starts, because both completion paths call dismiss on
			// it.
			pd=ProgressDialog.show(this, null, "Cargando...");
			
			new BackGround().execute("");			
		
		} else {
			Log.e("CONECTADO", "NO");
			Toast.makeText(getApplicationContext(), "Error de conexión", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when there is an active network that is both connected and available; with no
	 * active network, getActiveNetworkInfo gives null.
	 */
	protected boolean check_internet() {
   	 
		ConnectivityManager cm =
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo == null )
		    {
		        return false;
		    }
		    if (!netInfo.isConnected())
		    {
		        return false;
		    }
		    if (!netInfo.isAvailable())
		    {
		        return false;
		    }
		    return true;

    }
	
	
	    private class BackGround extends AsyncTask<Object, Integer, Boolean> {
	    	
			@Override
			protected Boolean doInBackground(Object... arg0) {
							
				try {	         
					URL imageUrl = new URL(url_cartel);      
					Log.e("URL IMAGEN", imageUrl+"");
					URLConnection conn = imageUrl.openConnection();
			        InputStream is = conn.getInputStream();	
			        // decodeStream returns null for data it cannot decode, leaving bmp null so the
			        // button keeps its layout image.
			        bmp = BitmapFactory.decodeStream(is);
			        is.close();

				} catch (MalformedURLException e) {             
					e.printStackTrace();
					// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so
					// a failed load still clears the progress dialog.
					cancel(false);
				} catch (IOException e) {
					e.printStackTrace();
					cancel(false);
				}      
		       		 		       
				return null;
			}
			
			protected void onPostExecute(Boolean result) {
		        
				Log.e("MENSAJE", "FINIQUITO");
				
				if(bmp!=null)cartel.setImageBitmap(bmp);
				
				pd.dismiss();				
			}
			
			@Override
			protected void onCancelled() {
	          
	            Toast.makeText(Cartel.this, "Error al cargar la imagen", 
	                    Toast.LENGTH_SHORT).show();	            
	            cartel.setEnabled(true);                
	            pd.dismiss();
	        }
		}
	
}
