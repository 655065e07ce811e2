/*
 * Shows the game's history page in a WebView with JavaScript enabled. The page name stored under
 * "HISTORIA_JUEGO" in "MyPreferences" is appended to the server's historia folder, so it must be a
 * path relative to that folder. The logo is scaled to two thirds of the screen width.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.ImageView;

public class Historia extends Activity {

	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	private Context context = null;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.historia);

		context=getApplicationContext(); 
		preferences = context.getSharedPreferences("MyPreferences", 
			    Context.MODE_PRIVATE);
		
		ImageView logo=(ImageView)findViewById(R.id.logo);		
		/* LOGO */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int ancho=metrics.widthPixels;
        double cantidad=1.5;
        logo.getLayoutParams().width = (int) (ancho/cantidad);
        
        WebView web=(WebView)findViewById(R.id.web);
		String url_historia = preferences.getString("HISTORIA_JUEGO", null);
		url_historia="http://www.servidor-juegos.example/CaminoSantiago/app/historia/"+url_historia;
		
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl(url_historia);
		      
	}
	
}
