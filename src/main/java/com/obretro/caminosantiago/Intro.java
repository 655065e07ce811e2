/*
 * Splash screen that waits three seconds, sets first-run defaults in "MyPreferences", then opens
 * Patrocinadores and closes itself. The delayed runnable writes an initial AUTENTIFICADOR, with
 * LOGIN "NO", only when no authenticator is stored yet. It sets IDIOMA to "0" only when no
 * language is stored, so values from earlier runs are kept.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

public class Intro extends Activity {

	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	String email;
	String idioma;
	
	private Context context = null;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.intro);

		ImageView intro=(ImageView)findViewById(R.id.intro);
		
		context = getApplicationContext();
	    preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		email = preferences.getString("EMAIL_USUARIO", null);
		idioma = preferences.getString("IDIOMA", null);

		intro.postDelayed(new Runnable() {
			public void run() {
				// If the user left during the 3000 ms delay, the activity is finishing and the
				// runnable stops, so Patrocinadores does not open after the user has left.
				if (isFinishing()) return;
				
				/* Asignamos el autentificador inicial */
				String autentificador = preferences.getString("AUTENTIFICADOR", null);
				
				if(autentificador==null) {
					editor = preferences.edit();
					editor.putString("AUTENTIFICADOR", "AUTH_TOKEN_PLACEHOLDER");
					editor.putString("LOGIN", "NO");
					editor.commit();
				}
				
				String idioma = preferences.getString("IDIOMA", null);
				
				if(idioma==null) {
					editor = preferences.edit();
					editor.putString("IDIOMA", "0");
					editor.commit();
				}				
				
				Intent i = new Intent(Intro.this, Patrocinadores.class);			
				startActivity(i);
				// Finishing removes the splash from the back stack, so Back from Patrocinadores
				// does not return here.
				finish();
			}
		}, 3000);
				
	}

}
