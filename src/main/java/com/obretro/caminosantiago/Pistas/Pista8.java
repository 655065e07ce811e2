/*
 * Shows one clue from a JSON list kept in shared preferences, downloads its image and checks a
 * typed answer against it. onCreate reads the game, group and clue ids, the language and the
 * completion flags from preferences, fills the texts and stores the expected answer. A correct
 * answer starts sendRespuesta, whose onPostExecute starts comprobarBonus, whose onPostExecute
 * shows a dialog and then calls volver, or calls volver directly. So the order is: record the
 * answer, check for a bonus, return to a list screen. The background tasks share the fields is,
 * line and servidor with the activity.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.obretro.caminosantiago.Imagen;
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

public class Pista8 extends Activity {
	/**
	 * Holds PISTA_ACTUAL, replaced by SUBPISTA_ACTUAL in onCreate when the clue type is "1000"; it
	 * is the id looked up in the JSON array.
	 */
	String id_pista;
	String pistas;
	SharedPreferences preferences;
	private Context context= null;
	SharedPreferences.Editor editor;
	/**
	 * Response stream shared by sendRespuesta and comprobarBonus; each task assigns it in its
	 * first try block and closes it in its finally block.
	 */
	InputStream is=null;
	String line=null;
	/**
	 * Body of the bonus-check reply, compared to "SI" in comprobarBonus.onPostExecute; it starts
	 * empty, so the comparison is false until a reply has been read.
	 */
	String servidor="";
	String id_grupo,id_juego;
	String prueba_realizada;
	/**
	 * Expected answer for the chosen language, already lowercased; it stays null if no entry
	 * matches or parsing fails, and equals(null) then rejects every typed answer.
	 */
	String respuesta_correcta;
	/**
	 * File name appended to the clue image folder path for the download, and handed to Imagen
	 * through the IMAGEN preference.
	 */
	String tipo_pista,url_imagen,tipo_subpista,tipo_subpista_actual,subprueba_realizada;
	EditText respuesta;
	Typeface font;
	Bitmap bmp;
	ImageButton imagen;
	/**
	 * Language index kept as a string; onCreate parses it and handles only 0 and 1, so any other
	 * value leaves the texts and answer unset.
	 */
	String idioma;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pista8);
        
		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");
        
        this.context = this.getApplicationContext();
        preferences=context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        id_pista = preferences.getString("PISTA_ACTUAL", null);
        pistas = preferences.getString("PISTAS", null);
        id_juego = preferences.getString("ID_JUEGO", null);
        id_grupo = preferences.getString("ID_GRUPO", null);
        tipo_pista =  preferences.getString("TIPO_PISTA_ACTUAL", null); 
        tipo_subpista_actual =  preferences.getString("TIPO_SUBPISTA_ACTUAL", null);
       	tipo_subpista =  preferences.getString("TIPO_SUBPISTA", null);
       	prueba_realizada=preferences.getString("PRUEBA_REALIZADA", null);
       	subprueba_realizada=preferences.getString("SUBPRUEBA_REALIZADA", null);
       	idioma = preferences.getString("IDIOMA", null);
       	
       	// For type "1000" the screen shows the current subclue, so id_pista is swapped before the
       	// JSON lookup below; sendRespuesta reads its ids from preferences again rather than from
       	// id_pista.
       	if (tipo_pista.equals("1000"))
       	{
       		id_pista = preferences.getString("SUBPISTA_ACTUAL", null); 
       	}
       		
       	ImageView logo 		= (ImageView)findViewById(R.id.logo);
       	TextView pista 		= (TextView)findViewById(R.id.pista);
       	TextView soporte 	= (TextView)findViewById(R.id.texto);
       	TextView ayuda 		= (TextView)findViewById(R.id.ayuda);
       	Button comprobar 	= (Button)findViewById(R.id.b_comprobar);
       	respuesta 			= (EditText)findViewById(R.id.editText1);
       	imagen 				= (ImageButton)findViewById(R.id.imagen);
       	imagen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so IMAGEN is stored before startActivity runs.
				editor=preferences.edit();
				editor.putString("IMAGEN", url_imagen);
				editor.commit();
				Intent i = new Intent(Pista8.this , Imagen.class);
				startActivity(i);
				
			}
		});
       	
       	
        
        Button general 		= (Button)findViewById(R.id.b1);
        Button rating 		= (Button)findViewById(R.id.b2);
        Button recompensas  = (Button)findViewById(R.id.b3);
        Button bonus 		= (Button)findViewById(R.id.b4);
        Button ayudas  		= (Button)findViewById(R.id.b5);
		
       	pista.setTypeface(font);
       	soporte.setTypeface(font);
       	ayuda.setTypeface(font);
       	comprobar.setTypeface(font);
       	respuesta.setTypeface(font);
       	
       	/** EL BOTON COMPROBAR NO DEBE APARECER SI LA PRUEBA ESTA REALIZADA */
       	if (tipo_subpista_actual.equals("SI"))
       	{
       		if(subprueba_realizada.equals("SI"))
       		{
       			comprobar.setVisibility(View.INVISIBLE);
       			respuesta.setVisibility(View.INVISIBLE);
       		}
       	}
       	else
       	{
       		if(prueba_realizada.equals("SI"))
       		{
       			comprobar.setVisibility(View.INVISIBLE);
       			respuesta.setVisibility(View.INVISIBLE);
       		}
       	}

        /** tamaño de la pantalla */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		/** se redimenciona todo */
		int ancho = metrics.widthPixels;
		
		// Sizes come from screen width with integer division: on a 1080 px wide screen the logo is
		// 720 px wide, the image 540+180=720 px high, and each of the five bottom buttons 216 px
		// square.
		logo.getLayoutParams().width=(int) (ancho/1.5);
		imagen.getLayoutParams().height=(ancho/2) + (ancho/6);	
		
		general.getLayoutParams().width=ancho/5;
		general.getLayoutParams().height=ancho/5;
		rating.getLayoutParams().width=ancho/5;
		rating.getLayoutParams().height=ancho/5;
		recompensas.getLayoutParams().width=ancho/5;
		recompensas.getLayoutParams().height=ancho/5;
		bonus.getLayoutParams().width=ancho/5;
		bonus.getLayoutParams().height=ancho/5;
		ayudas.getLayoutParams().width=ancho/5;
		ayudas.getLayoutParams().height=ancho/5;
		
		
		
		// Scans the cached clue array for the first entry whose id equals id_pista; the inner
		// break only leaves the switch, the outer break ends the loop.
		try {
			JSONArray array = new JSONArray(pistas);
			for (int i=0;i<array.length();i++)
			{
				JSONObject jsonObject = array.getJSONObject(i);
				if (jsonObject.getString("id").equals(id_pista))
				{
					// Language 0 uses the plain keys and 1 the keys ending in 1; the answer is
					// lowercased here and the typed text in the check listener, so the match
					// ignores case.
					switch(Integer.parseInt(idioma))
					{
						case 0:
							pista.setText(jsonObject.getString("pista"));
							soporte.setText(jsonObject.getString("texto"));
							ayuda.setText(jsonObject.getString("ayuda"));
							respuesta_correcta= jsonObject.getString("respuesta").toLowerCase();
							url_imagen = jsonObject.getString("archivo");
							break;
						case 1:
							pista.setText(jsonObject.getString("pista1"));
							soporte.setText(jsonObject.getString("texto1"));
							ayuda.setText(jsonObject.getString("ayuda1"));
							respuesta_correcta= jsonObject.getString("respuesta1").toLowerCase();
							url_imagen = jsonObject.getString("archivo1");
							break;
					}					
					break;
				}
			}
		} catch (JSONException e) {
			// A parse error is only printed, leaving whatever texts the layout defines and
			// respuesta_correcta null.
			System.out.println("ERROR: "+e.getMessage());
		}
        
		Log.e("RESP", String.valueOf(respuesta_correcta));
		
		// Started after the lookup because the download needs url_imagen already set.
		new BackGroundImagenes().execute("");
		
		/** listener */
		general.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Pista8.this , General.class);
				startActivity(i);			
			}
		});
		
		rating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Pista8.this , Rating.class);
				startActivity(i);			
			}
		});
		
		recompensas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					
			}
		});
		
		bonus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Pista8.this , Bonus.class);
				startActivity(i);			
			}
		});
		
		ayudas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				Intent i = new Intent(Pista8.this , Ayuda.class);
				startActivity(i);
			}
		});
		
		comprobar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Exact comparison after lowercasing both sides; spaces still count, so "Santiago
				// " does not match "santiago".
				if (respuesta.getText().toString().toLowerCase().equals(respuesta_correcta))
				{
					// Only a correct answer reaches the server; sendRespuesta then chains to
					// comprobarBonus.
					new sendRespuesta().execute("");
					
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(),"RESPUESTA INCORRECTA", Toast.LENGTH_LONG); toast.show();
				}
			}
		});
    }
	
	@Override
    public void onBackPressed() {
		// Back goes through volver, which starts a list screen instead of calling the default back
		// behaviour.
		volver();
    }
	
	public void volver()
	{
		// In subclue mode, TIPO_SUBPISTA "1" returns to the linear subclue list and any other
		// value to the other subclue list; outside subclue mode it returns to the main clue list.
		if (tipo_subpista_actual.equals("SI"))
		{
			if (tipo_subpista.equals("1"))
			{				
				Intent i = new Intent(Pista8.this , ListadoSubPistasLineal.class);
				startActivity(i);
			}
			else
			{				
				Intent i = new Intent(Pista8.this , ListadoSubPistas.class);
				startActivity(i);
			}
		}
		else
		{						
			Intent i = new Intent(Pista8.this , ListadoPistas.class);
			startActivity(i);
		}
	}
	
	/** registra en el servidor la pista o subpista resuelta */
	private class sendRespuesta extends AsyncTask<String, Integer, Boolean> {
		
		/**
		 * Runs only if the task was not cancelled; a failed POST calls cancel, so onCancelled
		 * shows the error and no bonus check follows.
		 */
		@Override
		protected void onPostExecute(Boolean result) 
		{						
			Log.e("MENSAJE", "FINIQUITO1");
			
			new comprobarBonus().execute("");	
					
		}
		
		@Override
		protected void onCancelled() {
			Toast toast = Toast.makeText(Pista8.this,"Error de conexión", Toast.LENGTH_SHORT); toast.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		dateFormat.format(cal.getTime());
		String url="";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// Subclue mode posts SUBPISTA_ACTUAL to the subclue endpoint, otherwise PISTA_ACTUAL to
		// the clue endpoint; both send game and group ids as a UTF-8 form body.
		if (tipo_subpista_actual.equals("SI")){
			nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
			nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));
			nameValuePairs.add(new BasicNameValuePair("id_pista",preferences.getString("SUBPISTA_ACTUAL", null)));	
			url = "http://www.backend.example/CaminoSantiago/app/nuevo_usuarios_subpistas.php";
		}
		else
		{
			nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
			nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));
			nameValuePairs.add(new BasicNameValuePair("id_pista",preferences.getString("PISTA_ACTUAL", null)));	
			url = "http://www.backend.example/CaminoSantiago/app/nuevo_usuarios_pistas.php";
		}
	 		
		try
		{	
		  HttpClient httpclient = new DefaultHttpClient();		 
		  HttpPost httppost = new HttpPost(url);
		  httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
		  HttpResponse response = httpclient.execute(httppost);

		  HttpEntity entity = response.getEntity();		  
		  is= entity.getContent();	
		  Log.e("pass 1", "connection success ");		  
		}
		catch(Exception e)
		{
		  Log.e("Fail 1", e.toString());
		  // cancel(false) does not stop this method, so the read step below still runs; if is
		  // holds no stream, its exceptions are caught and logged there.
		  cancel(false);
		  runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		      Toast.makeText(getApplicationContext(), "Invalid IP Address",Toast.LENGTH_LONG).show();
		    }
		  });
		}
	 		
		try
		{	
		  // Drains the reply line by line as ISO-8859-1 with an 8-character buffer; the text is
		  // collected only for the log step.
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
		
	}
	
	/** comprueba en el servidor si el grupo tiene un nuevo objeto de bonus */
	private class comprobarBonus extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected void onPostExecute(Boolean result) 
		{						
			Log.e("MENSAJE", "FINIQUITO1");
			// The dialog appears only when the reply body is exactly "SI"; volver then runs when
			// OK is pressed, otherwise it runs at once.
			if (servidor.equals("SI"))
			{
				final TextView tv = new TextView(Pista8.this);
			    tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				tv.setTextSize(18);
				tv.setTypeface(font);
				tv.setPadding(5,5,5,10);
				tv.setText("CORRECTO"+"\n");
				tv.append("\n"+"Tienes un nuevo objeto disponible en el apartado de inventario");
				
				new AlertDialog.Builder(Pista8.this)
				.setView(tv)
			 	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 		@Override
			 		public void onClick(DialogInterface arg0, int arg1) 
			 		{
			 			volver();					 	
			 		}
			 	}).show();
			}
			else
			{
				volver();
			}
			
					
		}
		
		@Override
		protected void onCancelled() {
			Toast toast = Toast.makeText(Pista8.this,"Error de conexión", Toast.LENGTH_SHORT); toast.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		dateFormat.format(cal.getTime());
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
		nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));
	 		
		// Unlike sendRespuesta, a failure here does not cancel, so onPostExecute still runs and,
		// with servidor not set to "SI", goes straight back to the list.
		try
		{	
		  HttpClient httpclient = new DefaultHttpClient();		 
		  HttpPost httppost = new HttpPost("http://www.backend.example/CaminoSantiago/app/comprobar_bonus.php");
		  httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
		  HttpResponse response = httpclient.execute(httppost);

		  HttpEntity entity = response.getEntity();		  
		  is= entity.getContent();	
		  Log.e("pass 1", "connection success ");		  
		}
		catch(Exception e)
		{
		  Log.e("Fail 1", e.toString());
		  runOnUiThread(new Runnable() {
		    @Override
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
		  // Lines are joined without separators, so a reply of "SI" followed by a newline still
		  // equals "SI".
		  servidor	= sb.toString();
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
		
	}
	
private class BackGroundImagenes extends AsyncTask<Object, Integer, Boolean> 
	{
		@Override
		protected Boolean doInBackground(Object... arg0) 
		{
			// Reset so each run starts from null; on IOException the task is cancelled and
			// onCancelled shows the error instead of setting the image.
			bmp=null;
			try 
			{
				// Reads url_imagen on the worker thread; it was set in onCreate before execute was
				// called.
				URL url = new URL("http://www.backend.example/CaminoSantiago/app/pistas/"+url_imagen);
				InputStream in = url.openConnection().getInputStream();
				// decodeStream returns null for data it cannot decode, and setImageBitmap(null)
				// then leaves the button without an image.
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				cancel(false);

			}
			return null;
		}
		 
		@Override
		protected void onPostExecute(Boolean result) {				
			Log.e("MENSAJE", "FINIQUITO");
			// Runs on the UI thread, so the bitmap decoded in the background can be set on the
			// view here.
			imagen.setImageBitmap(bmp);	
		}
		@Override
		protected void onCancelled() {
			Toast toast = Toast.makeText(Pista8.this,"Error de conexión", Toast.LENGTH_SHORT); toast.show();
		}
	}
}
