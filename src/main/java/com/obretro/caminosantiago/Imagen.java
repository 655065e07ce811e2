/*
 * Shows a clue image, named by the "IMAGEN" key in "MyPreferences", in a zoomable WebView with a
 * transparent background. The name is appended to the server's pistas folder to form the URL.
 * Overview mode with a wide viewport starts the page zoomed out, so the whole image fits the
 * screen width before the user zooms in.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Imagen extends Activity {

	WebView web_imagen;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	String imagen;
	
	private Context context = null;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.imagen);
		
		web_imagen= (WebView)findViewById(R.id.webView);
		WebSettings webSettings = web_imagen.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		web_imagen.getSettings();	
		
		web_imagen.setBackgroundColor(Color.TRANSPARENT);
		web_imagen.getSettings().setLoadWithOverviewMode(true);
		web_imagen.getSettings().setUseWideViewPort(true);
		
		context=getApplicationContext(); 
		preferences = context.getSharedPreferences("MyPreferences", 
			    Context.MODE_PRIVATE);
		
		imagen = preferences.getString("IMAGEN", null);
		String url_imagen="http://www.servidor-juegos.example/Juegos/pistas/"+imagen;

		web_imagen.loadUrl(url_imagen);
		
	}
	
}
