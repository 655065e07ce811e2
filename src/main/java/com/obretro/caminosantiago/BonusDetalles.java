/*
 * Shows one bonus image in a zoomable WebView with a transparent background. The image URL comes
 * from the "BONUS" key in "MyPreferences", which Bonus writes just before starting this activity,
 * so any other way in loads whichever URL was stored last. The logo is sized to two thirds of the
 * screen width, as on the other screens.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

public class BonusDetalles extends Activity {

	WebView img_bonus;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	String bonus;
	ProgressDialog pd;
	private Context context = null;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.bonus_detalles);
		
		ImageView img=(ImageView)findViewById(R.id.logo);	
		
		img_bonus= (WebView)findViewById(R.id.webView);
		WebSettings webSettings = img_bonus.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		img_bonus.getSettings();	
		
		img_bonus.setBackgroundColor(Color.TRANSPARENT);
		
		/* LOGO */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int ancho=metrics.widthPixels;
        int altura2=metrics.heightPixels;
        double cantidad=1.5;
        img.getLayoutParams().width = (int) (ancho/cantidad);
	
		context=getApplicationContext(); 
		preferences = context.getSharedPreferences("MyPreferences", 
			    Context.MODE_PRIVATE);
		bonus = preferences.getString("BONUS", null);
		
		img_bonus.loadUrl(bonus);	
	}
	
}
