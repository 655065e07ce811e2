/*
 * Runs a twelve-tile picture puzzle for one clue. It reads the current clue, the language and the
 * completion flags from shared preferences, then downloads twelve tiles named after the clue's
 * answer. The player swaps tiles two taps at a time. The string actual records which tile each
 * button shows, and each swap updates both the images and that string. When actual equals
 * correcto, the board locks. If the clue was not yet done, sendRespuesta posts the completion,
 * then comprobarBonus asks whether a bonus item was unlocked, and volver opens the matching clue
 * list.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpEntity;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpResponse;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.NameValuePair;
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
 * Puzzle state is shared between the two taps of a swap through k1, provisional, definitivo,
 * en_proceso and actual.
 */
public class Pista4 extends Activity {
	/**
	 * Tile buttons; the number in each name is the position used by k1 and k2, and Pn matches
	 * actual.charAt(n-1).
	 */
	ImageButton P1,P2,P3,P4,P5,P6,P7,P8,P9,P10,P11,P12;
	/**
	 * Tiles filled by BackGroundImagenes; bmpN holds image _N.jpg, and it is the tile that belongs
	 * at position N once solved. A tile whose download or decode fails stays null.
	 */
	Bitmap bmp1,bmp2,bmp3,bmp4,bmp5,bmp6,bmp7,bmp8,bmp9,bmp10,bmp11,bmp12;
	Typeface font;
	
	/**
	 * Copied from MyPreferences in onCreate; the "SI"/"NO" flags choose between the clue and
	 * sub-clue endpoints and screens.
	 */
	String id_pista,pistas, prueba_realizada, subprueba_realizada, tipo_subpista, tipo_subpista_actual, tipo_pista;
	/**
	 * respuesta_correcta is the lower-cased answer of the matched clue, and it names the tile
	 * images on the server.
	 */
	String idioma,respuesta_correcta,id_juego,id_grupo;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Response stream shared by sendRespuesta and comprobarBonus; comprobarBonus is started only
	 * from sendRespuesta's onPostExecute, so their use of it does not overlap.
	 */
	InputStream is=null;
	/**
	 * line is the read-loop cursor; servidor keeps the body returned by the bonus check, later
	 * compared with "SI".
	 */
	String line = null, servidor="";
	private Context context = null;
	/**
	 * Position, 1 to 12, of the tile chosen on the first tap; it is read on the second tap.
	 */
	int k1;
	/**
	 * provisional is the first tapped tile's bitmap and definitivo the second's; holding both lets
	 * the two buttons exchange images.
	 */
	Bitmap provisional=null, definitivo=null;
	/**
	 * Target order: the letter at index n-1 labels the tile that belongs at position n. Only
	 * equality with actual is tested, so the letters are just labels.
	 */
	String correcto="ABCDEFGHIJKM";
	/**
	 * Starting order, which must agree with BackGroundImagenes.onPostExecute. P1 shows bmp11 and
	 * holds K, the 11th letter of correcto, and P12 shows bmp1 and holds A. Changing one without
	 * the other makes the solved check disagree with the screen.
	 */
	String actual="KIGBHJDMFECA";
	/**
	 * True between the first and second tap of a swap.
	 */
	boolean en_proceso=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pista4);
		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");  
	     
		context = getApplicationContext();
		// Every value below is read from MyPreferences. TIPO_PISTA_ACTUAL, TIPO_SUBPISTA_ACTUAL,
		// PISTAS and IDIOMA are used without null checks, so they must be set before this screen
		// opens.
		preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		
		id_pista = preferences.getString("PISTA_ACTUAL", null);
		pistas=preferences.getString("PISTAS",null);
		id_juego=preferences.getString("ID_JUEGO",null);
		id_grupo=preferences.getString("ID_GRUPO",null);
		tipo_pista = preferences.getString("TIPO_PISTA_ACTUAL", null);
		tipo_subpista_actual = preferences.getString("TIPO_SUBPISTA_ACTUAL", null); 
		tipo_subpista=preferences.getString("TIPO_SUBPISTA", null); 
		prueba_realizada=preferences.getString("PRUEBA_REALIZADA",null);
		subprueba_realizada=preferences.getString("SUBPRUEBA_REALIZADA",null);
		idioma=preferences.getString("IDIOMA",null);
		
		// For clue type "1000" the sub-clue id replaces the clue id, so the lookup below searches
		// PISTAS for SUBPISTA_ACTUAL.
		if(tipo_pista.equals("1000"))	{
			id_pista = preferences.getString("SUBPISTA_ACTUAL", null); 
		}
		
		ImageView logo = (ImageView) findViewById(R.id.logo);
		TextView pista = (TextView) findViewById(R.id.pista);
		TextView texto = (TextView) findViewById(R.id.texto);
		TextView ayuda = (TextView) findViewById(R.id.ayuda);
		Button b1 = (Button) findViewById(R.id.b1);
	    Button b2 = (Button) findViewById(R.id.b2);
	    Button b3 = (Button) findViewById(R.id.b3);
	    Button b4 = (Button) findViewById(R.id.b4);
	    Button b5 = (Button) findViewById(R.id.b5);
	    
	    pista.setTypeface(font);
	    texto.setTypeface(font);
	    ayuda.setTypeface(font);
	    
	    P1 = (ImageButton) findViewById(R.id.b_p1);
	    P2 = (ImageButton) findViewById(R.id.b_p2);
	    P3 = (ImageButton) findViewById(R.id.b_p3);
	    P4 = (ImageButton) findViewById(R.id.b_p4);
	    P5 = (ImageButton) findViewById(R.id.b_p5);
	    P6 = (ImageButton) findViewById(R.id.b_p6);
	    P7 = (ImageButton) findViewById(R.id.b_p7);
	    P8 = (ImageButton) findViewById(R.id.b_p8);
	    P9 = (ImageButton) findViewById(R.id.b_p9);
	    P10 = (ImageButton) findViewById(R.id.b_p10);
	    P11 = (ImageButton) findViewById(R.id.b_p11);
	    P12 = (ImageButton) findViewById(R.id.b_p12);
	    
	    
	    
	    DisplayMetrics metrics = new DisplayMetrics();
		
	    getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		// Controls are sized from the screen width: bar buttons and tiles become squares of a
		// fifth of it, and the logo gets width/1.5. For example, 1080 px gives 216 px squares and
		// a 720 px logo.
		int ancho = metrics.widthPixels;
		
		b1.getLayoutParams().width=ancho/5;
		b1.getLayoutParams().height=ancho/5;
		b2.getLayoutParams().width=ancho/5;
		b2.getLayoutParams().height=ancho/5;
		b3.getLayoutParams().width=ancho/5;
		b3.getLayoutParams().height=ancho/5;
		b4.getLayoutParams().width=ancho/5;
		b4.getLayoutParams().height=ancho/5;
		b5.getLayoutParams().width=ancho/5;
		b5.getLayoutParams().height=ancho/5;
	    
		P1.getLayoutParams().width=ancho/5;
		P1.getLayoutParams().height=ancho/5;
		P2.getLayoutParams().width=ancho/5;
		P2.getLayoutParams().height=ancho/5;
		P3.getLayoutParams().width=ancho/5;
		P3.getLayoutParams().height=ancho/5;
		P4.getLayoutParams().width=ancho/5;
		P4.getLayoutParams().height=ancho/5;
		P5.getLayoutParams().width=ancho/5;
		P5.getLayoutParams().height=ancho/5;
		P6.getLayoutParams().width=ancho/5;
		P6.getLayoutParams().height=ancho/5;
		P7.getLayoutParams().width=ancho/5;
		P7.getLayoutParams().height=ancho/5;
		P8.getLayoutParams().width=ancho/5;
		P8.getLayoutParams().height=ancho/5;
		P9.getLayoutParams().width=ancho/5;
		P9.getLayoutParams().height=ancho/5;
		P10.getLayoutParams().width=ancho/5;
		P10.getLayoutParams().height=ancho/5;
		P11.getLayoutParams().width=ancho/5;
		P11.getLayoutParams().height=ancho/5;
		P12.getLayoutParams().width=ancho/5;
		P12.getLayoutParams().height=ancho/5;
		
		logo.getLayoutParams().width=(int) (ancho/1.5);
		
		
			try{
			 // PISTAS is a JSON array of clue objects, and the loop stops at the first one whose
			 // id equals id_pista. IDIOMA 0 uses the plain fields and 1 the fields ending in 1;
			 // any other value leaves the texts and answer unset. A JSON error is only printed.
			 JSONArray Pistas = new JSONArray(pistas);
			 for(int p=0;p<Pistas.length();p++)	{
		    	 JSONObject Pista = Pistas.getJSONObject(p);
		    	 String id_pista2= Pista.getString("id");
		    	 if(id_pista2.equals(id_pista)) { 
		    		 int idioma2=Integer.parseInt(idioma);
		    		 switch(idioma2){
		    		 case 0:
		    			 pista.setText(Pista.getString("pista"));
		    			 texto.setText(Pista.getString("texto"));
		    			 ayuda.setText(Pista.getString("ayuda"));
		    			 respuesta_correcta=Pista.getString("respuesta").toLowerCase();
						 break;
		    		 case 1:
		    			 pista.setText(Pista.getString("pista1"));
		    			 texto.setText(Pista.getString("texto1"));
		    			 ayuda.setText(Pista.getString("ayuda1"));
		    			 respuesta_correcta=Pista.getString("respuesta1").toLowerCase();
						 break;
		    		 }
			    	
			    		break;
			    	 }
			     }
			 }catch (JSONException e) {
				 System.out.println("ERROR: "+e.getMessage()); 
			 }   
			Log.e("RESP", String.valueOf(respuesta_correcta));
	    // The tiles are fetched only after respuesta_correcta is set, because their file names are
	    // built from it.
	    new BackGroundImagenes().execute("");
	    
	    // b1, b2, b4 and b5 open General, Rating, Bonus and Ayuda on top of this activity.
	    b1.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 Intent intent = new Intent(Pista4.this, General.class);
	    		 startActivity(intent);
	    	 }
	    });
	    
	    b2.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 Intent intent = new Intent(Pista4.this, Rating.class);
	    		 startActivity(intent);
	    	 }
	    });

	    b3.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 
	    	 }
	    });
	    
	    b4.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 Intent intent = new Intent(Pista4.this, Bonus.class);
	    		 startActivity(intent);
	    	 }
	    });
	    
	    b5.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 Intent intent = new Intent(Pista4.this, Ayuda.class);
	    		 startActivity(intent);
	    	 }
	    });	
	}
	
	
	
	
	
	/**
	 * Click handler for the twelve tiles, taking two taps per swap. The first tap dims a tile and
	 * stores its position and bitmap. The second tap gives the tapped tile the first bitmap and
	 * gives the first tile the tapped bitmap, then swaps the matching letters in actual. Tapping
	 * the same tile twice changes nothing, because its image and its letter are exchanged with
	 * themselves.
	 */
	public void botones(View v){
		
		if(en_proceso){
			en_proceso=false;
			// Restores full opacity (255) on every tile, which clears the dim on tile k1 without
			// looking up which tile it was.
			P1.setAlpha(255);
			P2.setAlpha(255);
			P3.setAlpha(255);
			P4.setAlpha(255);
			P5.setAlpha(255);
			P6.setAlpha(255);
			P7.setAlpha(255);
			P8.setAlpha(255);
			P9.setAlpha(255);
			P10.setAlpha(255);
			P11.setAlpha(255);
			P12.setAlpha(255);
			
			
			int k2=0;
			
		// Reads the second tile's bitmap before overwriting it with the first tile's image; k2
		// records its position.
		switch(v.getId()){ 
		case R.id.b_p1: definitivo= ((BitmapDrawable) P1.getDrawable()).getBitmap(); P1.setImageBitmap(provisional); k2=1;
		break;
		case R.id.b_p10: definitivo= ((BitmapDrawable) P10.getDrawable()).getBitmap(); P10.setImageBitmap(provisional); k2=10;
		break;
		case R.id.b_p11: definitivo= ((BitmapDrawable) P11.getDrawable()).getBitmap(); P11.setImageBitmap(provisional); k2=11;
		break;
		case R.id.b_p12: definitivo= ((BitmapDrawable) P12.getDrawable()).getBitmap(); P12.setImageBitmap(provisional); k2=12;
		break;
		case R.id.b_p2: definitivo= ((BitmapDrawable) P2.getDrawable()).getBitmap(); P2.setImageBitmap(provisional);k2=2;
		break;
		case R.id.b_p3: definitivo= ((BitmapDrawable) P3.getDrawable()).getBitmap(); P3.setImageBitmap(provisional); k2=3;
		break;
		case R.id.b_p4: definitivo= ((BitmapDrawable) P4.getDrawable()).getBitmap(); P4.setImageBitmap(provisional); k2=4;
		break;
		case R.id.b_p5: definitivo= ((BitmapDrawable) P5.getDrawable()).getBitmap(); P5.setImageBitmap(provisional); k2=5;
		break;
		case R.id.b_p6: definitivo= ((BitmapDrawable) P6.getDrawable()).getBitmap(); P6.setImageBitmap(provisional); k2=6;
		break;
		case R.id.b_p7: definitivo= ((BitmapDrawable) P7.getDrawable()).getBitmap(); P7.setImageBitmap(provisional); k2=7;
		break;
		case R.id.b_p8: definitivo= ((BitmapDrawable) P8.getDrawable()).getBitmap(); P8.setImageBitmap(provisional); k2=8;
		break;
		case R.id.b_p9: definitivo= ((BitmapDrawable) P9.getDrawable()).getBitmap(); P9.setImageBitmap(provisional); k2=9;
		break;
		}
		
		// Gives tile k1 the second tile's former image, which completes the visual exchange.
		switch(k1){
		case 1: P1.setImageBitmap(definitivo);
		break;
		case 2: P2.setImageBitmap(definitivo);
		break;
		case 3: P3.setImageBitmap(definitivo);
		break;
		case 4: P4.setImageBitmap(definitivo);
		break;
		case 5: P5.setImageBitmap(definitivo);
		break;
		case 6:	P6.setImageBitmap(definitivo);
		break;
		case 7: P7.setImageBitmap(definitivo);
		break;
		case 8: P8.setImageBitmap(definitivo);
		break;
		case 9: P9.setImageBitmap(definitivo);
		break;
		case 10: P10.setImageBitmap(definitivo);
		break;
		case 11: P11.setImageBitmap(definitivo);
		break;
		case 12: P12.setImageBitmap(definitivo);
		break;
		}
			// swap the two selected pieces in the current arrangement
			char uno=actual.charAt(k1-1); 
			char dos=actual.charAt(k2-1); 
			char [] a=actual.toCharArray();
			a[k1-1]=dos;
		 	a[k2-1]=uno;
			// Example: with k1=1 and k2=12, "KIGBHJDMFECA" becomes "AIGBHJDMFECK".
			actual=String.valueOf(a);
			// Solved: disabling the tiles stops any further swaps, and zeroing the margins closes
			// the gaps so the picture appears whole.
			if(actual.equals(correcto)){	
				Log.e("PRUEBA","CONSEGUIDA");
				P1.setEnabled(false);
				P2.setEnabled(false);
				P3.setEnabled(false);
				P4.setEnabled(false);
				P5.setEnabled(false);
				P6.setEnabled(false);
				P7.setEnabled(false);
				P8.setEnabled(false);
				P9.setEnabled(false);
				P10.setEnabled(false);
				P11.setEnabled(false);
				P12.setEnabled(false);
				
				// The cast requires each tile's parent to be a LinearLayout; any other parent type
				// would throw here.
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) P1.getLayoutParams(); 
			    lp1.setMargins(0,0,0,0); 
				P1.setLayoutParams(lp1);
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) P2.getLayoutParams(); 
			    lp2.setMargins(0,0,0,0); 
				P2.setLayoutParams(lp2);
				LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) P3.getLayoutParams(); 
			    lp3.setMargins(0,0,0,0); 
				P3.setLayoutParams(lp3);
				LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) P4.getLayoutParams(); 
			    lp4.setMargins(0,0,0,0); 
				P4.setLayoutParams(lp4);
				LinearLayout.LayoutParams lp5 = (LinearLayout.LayoutParams) P5.getLayoutParams(); 
			    lp5.setMargins(0,0,0,0); 
				P5.setLayoutParams(lp5);
				LinearLayout.LayoutParams lp6 = (LinearLayout.LayoutParams) P6.getLayoutParams(); 
			    lp6.setMargins(0,0,0,0); 
				P6.setLayoutParams(lp6);
				LinearLayout.LayoutParams lp7 = (LinearLayout.LayoutParams) P7.getLayoutParams(); 
			    lp7.setMargins(0,0,0,0); 
				P7.setLayoutParams(lp7);
				LinearLayout.LayoutParams lp8 = (LinearLayout.LayoutParams) P8.getLayoutParams(); 
			    lp8.setMargins(0,0,0,0); 
				P8.setLayoutParams(lp8);
				LinearLayout.LayoutParams lp9 = (LinearLayout.LayoutParams) P9.getLayoutParams(); 
			    lp9.setMargins(0,0,0,0); 
				P9.setLayoutParams(lp9);
				LinearLayout.LayoutParams lp10 = (LinearLayout.LayoutParams) P10.getLayoutParams(); 
			    lp10.setMargins(0,0,0,0); 
				P10.setLayoutParams(lp10);
				LinearLayout.LayoutParams lp11 = (LinearLayout.LayoutParams) P11.getLayoutParams(); 
			    lp11.setMargins(0,0,0,0); 
				P11.setLayoutParams(lp11);
				LinearLayout.LayoutParams lp12 = (LinearLayout.LayoutParams) P12.getLayoutParams(); 
			    lp12.setMargins(0,0,0,0); 
				P12.setLayoutParams(lp12);
				
				
				
				// The completion is sent only if the matching flag reads "NO": SUBPRUEBA_REALIZADA
				// for a sub-clue, PRUEBA_REALIZADA otherwise. The 2000 ms delay keeps the finished
				// picture visible before the network calls and the screen change. With any other
				// flag value, nothing is sent and the player stays here.
				if(tipo_subpista_actual.equals("SI")){
					if(subprueba_realizada.equals("NO")){
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					  @Override
					  public void run() {
						  new sendRespuesta().execute("");
					  }
					}, 2000);
					}
				}
				else{
					if(prueba_realizada.equals("NO")){
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						  @Override
						  public void run() {
							  new sendRespuesta().execute("");
						  }
						}, 2000);
						}
				}
		     }
			}
		
		
		else{ 
			// First tap: dims the tile to alpha 150 of 255 and stores its position and bitmap for
			// the second tap.
			en_proceso=true;
			switch(v.getId()){ 
			case R.id.b_p1: P1.setAlpha(150);  k1=1; provisional= ((BitmapDrawable) P1.getDrawable()).getBitmap();
			break;
			case R.id.b_p10: P10.setAlpha(150); k1=10; provisional= ((BitmapDrawable) P10.getDrawable()).getBitmap();
			break;
			case R.id.b_p11: P11.setAlpha(150); k1=11; provisional= ((BitmapDrawable) P11.getDrawable()).getBitmap();
			break;
			case R.id.b_p12: P12.setAlpha(150); k1=12; provisional= ((BitmapDrawable) P12.getDrawable()).getBitmap();
			break;
			case R.id.b_p2: P2.setAlpha(150); k1=2;	provisional= ((BitmapDrawable) P2.getDrawable()).getBitmap();
			break;
			case R.id.b_p3: P3.setAlpha(150); k1=3; provisional= ((BitmapDrawable) P3.getDrawable()).getBitmap();
			break;
			case R.id.b_p4: P4.setAlpha(150); k1=4; provisional= ((BitmapDrawable) P4.getDrawable()).getBitmap();
			break;
			case R.id.b_p5: P5.setAlpha(150); k1=5;	provisional= ((BitmapDrawable) P5.getDrawable()).getBitmap();
			break;
			case R.id.b_p6: P6.setAlpha(150); k1=6; provisional= ((BitmapDrawable) P6.getDrawable()).getBitmap();
			break;
			case R.id.b_p7: P7.setAlpha(150); k1=7; provisional= ((BitmapDrawable) P7.getDrawable()).getBitmap();
			break;
			case R.id.b_p8: P8.setAlpha(150); k1=8;	provisional= ((BitmapDrawable) P8.getDrawable()).getBitmap();
			break;
			case R.id.b_p9: P9.setAlpha(150);k1=9; provisional= ((BitmapDrawable) P9.getDrawable()).getBitmap();
			break;
			}
		}
	}

	/**
	 * Back goes through volver, which starts the list screen; this activity is not finished, so it
	 * stays below that screen.
	 */
	@Override
	public void onBackPressed() {
		volver();
	}
	
	/**
	 * Picks the list to open. A sub-clue with TIPO_SUBPISTA "1" goes to ListadoSubPistasLineal,
	 * any other sub-clue type to ListadoSubPistas, and a plain clue to ListadoPistas.
	 */
	public void volver(){
		if(tipo_subpista_actual.equals("SI")){
			if(tipo_subpista.equals("1"))
			{
				Intent intent = new Intent(Pista4.this, ListadoSubPistasLineal.class);
				startActivity(intent);
			}
			else{
				Intent intent = new Intent(Pista4.this, ListadoSubPistas.class);
				startActivity(intent);
			}
		}
		else
		{
			Intent intent = new Intent(Pista4.this, ListadoPistas.class);
			startActivity(intent);
		}
		
	}
	
	
	/**
	 * Downloads the twelve tiles one after another on a worker thread. Each fetch has its own try,
	 * so one failed tile stays null while the rest still load. The returned value is null and goes
	 * unused.
	 */
	private class BackGroundImagenes extends AsyncTask<Object, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {				
			  bmp1=null;  bmp2=null; bmp3=null; bmp4=null; bmp5=null; bmp6=null;
			  bmp7=null;  bmp8=null; bmp9=null; bmp10=null; bmp11=null; bmp12=null;
				
				
				try {
					// Names run from respuesta_correcta plus _1 up to _12. For an answer "x" the
					// task fetches x_1.jpg through x_12.jpg.
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_1.jpg"); 
				    bmp1 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_2.jpg"); 
				    bmp2 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_3.jpg"); 
				    bmp3 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_4.jpg"); 
				    bmp4 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_5.jpg"); 
				    bmp5 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_6.jpg"); 
				    bmp6 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_7.jpg"); 
				    bmp7 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_8.jpg"); 
				    bmp8 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_9.jpg"); 
				    bmp9 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_10.jpg"); 
				    bmp10 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_11.jpg"); 
				    bmp11 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				
				try {
					URL url = new URL("http://www.game-server.example/CaminoSantiago/app/pistas/"+respuesta_correcta+"_12.jpg"); 
				    bmp12 = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				} catch (IOException e) {  }
				 				
			return null;
		}
		
		/**
		 * Runs on the UI thread and places the tiles in the scrambled order that actual describes.
		 * Until this runs, the buttons keep the images from the layout.
		 */
		protected void onPostExecute(Boolean result) {
			Log.e("MENSAJE","FINIQUITO");
					
			P1.setImageBitmap(bmp11);
			P2.setImageBitmap(bmp9);
			P3.setImageBitmap(bmp7);
			P4.setImageBitmap(bmp2);
			P5.setImageBitmap(bmp8);
			P6.setImageBitmap(bmp10);
			P7.setImageBitmap(bmp4);
			P8.setImageBitmap(bmp12);
			P9.setImageBitmap(bmp6);
			P10.setImageBitmap(bmp5);
			P11.setImageBitmap(bmp3);
			P12.setImageBitmap(bmp1);
			
		}

		/**
		 * AsyncTask calls this instead of onPostExecute only when the task has been cancelled.
		 */
		@Override
		protected void onCancelled() {
			Toast.makeText(Pista4.this, "Error de conexión", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	/**
	 * Records the solved clue or sub-clue on the server for this game and group; the response body
	 * is read and then dropped. If the request fails, the task cancels itself, so onCancelled
	 * shows the error and comprobarBonus is never started.
	 */
	private class sendRespuesta extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {	
			String uri="";
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			List<NameValuePair> parametros = new ArrayList<NameValuePair>();
			// A sub-clue posts SUBPISTA_ACTUAL to nuevo_usuarios_subpistas.php, and a plain clue
			// posts PISTA_ACTUAL to nuevo_usuarios_pistas.php. Both send id_juego and id_grupo as
			// well.
			if(tipo_subpista_actual.equals("SI")){
				parametros.add(new BasicNameValuePair("id_juego",id_juego));
				parametros.add(new BasicNameValuePair("id_grupo",id_grupo));
				parametros.add(new BasicNameValuePair("id_pista",preferences.getString("SUBPISTA_ACTUAL", null)));
				uri="http://www.game-server.example/CaminoSantiago/app/nuevo_usuarios_subpistas.php";
			}
			else{
				parametros.add(new BasicNameValuePair("id_juego",id_juego));
				parametros.add(new BasicNameValuePair("id_grupo",id_grupo));
				parametros.add(new BasicNameValuePair("id_pista",preferences.getString("PISTA_ACTUAL", null)));
				uri="http://www.game-server.example/CaminoSantiago/app/nuevo_usuarios_pistas.php";
			}
			
			
			try
	        {
	            
	             DefaultHttpClient httpClient = new DefaultHttpClient();  
	             HttpPost httpPost = new HttpPost(uri);

	             httpPost.setEntity(new UrlEncodedFormEntity(parametros, "utf-8"));

	            HttpResponse resp = httpClient.execute(httpPost); 
	            HttpEntity entity = resp.getEntity();
	            is = entity.getContent();
	            Log.e("pass 1", "connection success ");
	       }
	       catch(Exception e)
	       {
	            Log.e("Fail 1", e.toString());
	            // cancel(false) does not stop this method, so the read below still runs. Its
	            // effect is that AsyncTask calls onCancelled instead of onPostExecute.
	            cancel(false);
	            // Toast is shown through runOnUiThread because doInBackground runs off the UI
	            // thread.
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    Toast.makeText(getApplicationContext(), "Invalid IP Address",
	                        Toast.LENGTH_LONG).show();
	                }
	            });
	       }
	      try{
	                           
	  	        // The form is sent as UTF-8, while the reply is decoded as ISO-8859-1 and gathered
	  	        // line by line with the line breaks dropped.
	  	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            while ((line = reader.readLine()) != null)
	            {
	                sb.append(line);
	                
	            }
	 
	        Log.e("pass 2", "connection success ");
	       }
	       catch(Exception e)    {
	            Log.e("Fail 2", e.toString());
	      }
	      finally {
	            // Closing happens in finally; a null or already-failed stream is ignored.
	            try { is.close(); } catch (Exception e) { }
	      }

		
		return null;
		}
		
		
		/**
		 * Reached only when the task was not cancelled. Chaining the bonus check here makes it run
		 * after the completion has been posted.
		 */
		protected void onPostExecute(Boolean result) {
			Log.e("MENSAJE","FINIQUITO1");
			new comprobarBonus().execute("");
			
		
		}

		@Override
		protected void onCancelled() {
			Toast.makeText(Pista4.this, "Error de conexión", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	/**
	 * Asks comprobar_bonus.php whether this game and group has earned an item, and stores the
	 * reply in servidor. Unlike sendRespuesta, it does not cancel on failure. Its onPostExecute
	 * therefore runs and goes to volver unless servidor equals "SI".
	 */
	private class comprobarBonus extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {	
			        
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			List<NameValuePair> parametros = new ArrayList<NameValuePair>();
			
			String uri="http://www.game-server.example/CaminoSantiago/app/comprobar_bonus.php"; 
			parametros.add(new BasicNameValuePair("id_juego",id_juego));
			parametros.add(new BasicNameValuePair("id_grupo",id_grupo));
			try
	        {
	            
	             DefaultHttpClient httpClient = new DefaultHttpClient();  
	             HttpPost httpPost = new HttpPost(uri);

	             httpPost.setEntity(new UrlEncodedFormEntity(parametros, "utf-8"));

	            HttpResponse resp = httpClient.execute(httpPost); 
	            HttpEntity entity = resp.getEntity();
	            is = entity.getContent();
	            Log.e("pass 1", "connection success ");
	       }
	       catch(Exception e)
	       {
	            Log.e("Fail 1", e.toString());
	            // The error toast is posted to the UI thread, as in sendRespuesta.
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    Toast.makeText(getApplicationContext(), "Invalid IP Address",
	                        Toast.LENGTH_LONG).show();
	                }
	            });
	       }
	      try{
	                           
	  	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            while ((line = reader.readLine()) != null)
	            {
	                sb.append(line);
	            }
	            // readLine drops line breaks, so a reply of "SI\n" becomes "SI". If reading fails
	            // before this line, servidor keeps its earlier value, which starts empty.
	            servidor=sb.toString();
	        Log.e("pass 2", "connection success ");
	       }
	       catch(Exception e)    {
	            Log.e("Fail 2", e.toString());
	      }
	      finally {
	            try { is.close(); } catch (Exception e) { }
	      }

		
		return null;
		}
		
		
		protected void onPostExecute(Boolean result) {
			Log.e("MENSAJE","FINIQUITO1");
			
			// Exact, case-sensitive match on "SI" shows the inventory dialog, whose OK button
			// calls volver; any other reply calls volver directly.
			if(servidor.equals("SI")){
				// A custom TextView is the whole dialog view, so the message uses the bariol font,
				// centred at 18sp.
				TextView titulo = new TextView(Pista4.this);
				titulo.setGravity(android.view.Gravity.CENTER);
				titulo.setTextSize(18);
				titulo.setTypeface(font);
				titulo.setPadding( 5, 5, 5, 10);
				titulo.setText("CORRECTO" + "\n" + "\n" + "Tienes un nuevo objeto disponible en el apartado de inventario");
				 
				AlertDialog alerta = new AlertDialog.Builder(Pista4.this)
	             .setView(titulo)
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                     @Override
	                     public void onClick(DialogInterface dialog, int whichButton) {
	                    	 volver();
	                     }
	                 }
	             ).show();
			}
			else{
				volver();
			}
			
			
		}

		@Override
		protected void onCancelled() {
			// Same connection-error toast as the other tasks; it appears only if this task is
			// cancelled.
			Toast.makeText(Pista4.this, "Error de conexión", Toast.LENGTH_SHORT).show();
		}
	}
	
	

}
