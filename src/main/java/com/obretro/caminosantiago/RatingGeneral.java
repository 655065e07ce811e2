/*
 * Shows the general ranking for the current game as a server page inside a WebView, with a loading
 * dialog until the page finishes. onCreate reads the game id and language from shared preferences,
 * labels and sizes the same navigation bar Rating uses, and loads the page with the game id as a
 * query parameter. The buttons open the other screens, and b_rating returns to Rating.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RatingGeneral extends Activity {

	/**
	 * Index 0 holds the Spanish label and index 1 the English one, chosen by the parsed language
	 * value.
	 */
	String[] bt1 = { "RANKING PERSONAL", "PERSONAL RANKING" };
	Typeface font;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	private Context context = null;
	String id_juego;
	String id_usuario;
	String idioma;
	ProgressDialog pd;
	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating_general);

		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");
		
		context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		id_juego = preferences.getString("ID_JUEGO", null);
		id_usuario = preferences.getString("ID_USUARIO", null);
		
		idioma = preferences.getString("IDIOMA", null);
	
		Button b1 = (Button) findViewById(R.id.b1);
		Button b2 = (Button) findViewById(R.id.b2);
		Button b3 = (Button) findViewById(R.id.b3);
		Button b4 = (Button) findViewById(R.id.b4);
		Button b5 = (Button) findViewById(R.id.b5);
		final Button b6 = (Button) findViewById(R.id.b_rating);
		
		ImageButton menu = (ImageButton) findViewById(R.id.b_menu);
				
		String iniciar = preferences.getString("INICIAR", null);

		// "NO" disables and dims b3.
		if (iniciar.equals("NO")) {

			b3.setEnabled(false);
			b3.getBackground().setAlpha(150);

		}
		
		ImageView logo = (ImageView) findViewById(R.id.logo);
		b6.setTypeface(font);
		// idioma must parse to 0 or 1 to index bt1.
		b6.setText(bt1[Integer.parseInt(idioma)]);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		
		// Each of the five buttons is a square a fifth of the screen wide, so 1080 px gives 216
		// px; the logo gets two thirds, 720 px.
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
		
		
		// The dialog stays up until onPageFinished dismisses it.
		pd = ProgressDialog.show(this, null,"Cargando...");
        mWebView = (WebView) findViewById(R.id.webs);
        
        // Overview mode, a wide viewport and an initial scale of 1 make the page open zoomed out
        // to fit the screen width; the transparent background lets the layout show behind it.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setInitialScale(1);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // id_juego is appended as read, and string concatenation turns a null value into the text
        // "null".
        mWebView.loadUrl("http://www.rutas-server.example/CaminoSantiago/app/ratings.php?id_juego="+id_juego);        
       
        mWebView.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                return false;
            }
        });  
        
        // Dismisses pd once the page finishes loading.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                pd.dismiss();
            }
    });

		
		menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				TextView tv = new TextView(RatingGeneral.this);

				tv.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				tv.setHeight(80);
				tv.setTextSize(18);
				tv.setTypeface(font);
				tv.setText("¿Volver al menú principal?");
				// The prompt is always the Spanish text; "SI" opens ListadoJuegos and "NO" just
				// closes the dialog.
				new AlertDialog.Builder(RatingGeneral.this)
						.setView(tv)
						.setPositiveButton("SI",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										Intent myIntent = new Intent(
												RatingGeneral.this,
												ListadoJuegos.class);
										startActivity(myIntent);

									}

								}).setNegativeButton("NO", null).show();

			}
		});
		b6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the personal ranking screen, which fetches its data again in its own
				// onCreate.
				Intent myIntent = new Intent(RatingGeneral.this, Rating.class);
				startActivity(myIntent);

			}
		});
	
		b1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(RatingGeneral.this, General.class);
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
				Intent myIntent = new Intent(RatingGeneral.this, ListadoPistas.class);
				startActivity(myIntent);
			}
		});
		b4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(RatingGeneral.this, Bonus.class);
				startActivity(myIntent);
			}
		});
		b5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(RatingGeneral.this, Ayuda.class);
				startActivity(myIntent);
			}
		});
		
	}

	/**
	 * The back key does nothing here; this screen is left through the menu or the buttons.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
}
