/*
 * Login screen that checks an email and password against a user list fetched from the server, then
 * registers the device token before opening the game list. onCreate reads the stored user,
 * autentificador and language index from the shared MyPreferences file, labels the buttons in that
 * language and wires both buttons. Tapping enter runs BackGround, which downloads the list on a
 * worker thread and matches the typed credentials on the UI thread. A match is saved to
 * preferences and starts sendRegistrationIdToBackend, whose completion opens ListadoJuegos. The
 * tasks hand data to each other through instance fields such as url, xml, id_usuario and is.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
     public static final String EXTRA_MESSAGE = "message";
     public static final String PROPERTY_REG_ID = "registration_id";
     private static final String PROPERTY_APP_VERSION = "appVersion";
     private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
     private static final String TAG = "LaunchActivity";
     protected String SENDER_ID = "YOUR_SENDER_ID";
     private String regid = null;
     private Context context = null;

     /**
      * Raw server response, written by BackGround.doInBackground and read by its onPostExecute;
      * null means the download failed.
      */
     String xml = null;
     String url;
     String autentificador;
     EditText user;
     EditText pass;
     
     ProgressDialog pd;
     String respStr = null;
     String respuesta;
     InputStream is = null;
     String line = null ;
     String nombre;
     /**
      * Button labels indexed by the parsed language value: index 0 holds the Spanish text and
      * index 1 the English one, so idioma must be "0" or "1".
      */
     String[] bt1 = {"ENTRAR","ENTER"};
     String[] bt2 = {"ÚNETE","JOIN US"};
     
     String id_usuario;
     /**
      * Posted as the token form field by sendRegistrationIdToBackend and logged just before the
      * request.
      */
     String id_telefono = "";
     String usuario;
     int code;
     
     SharedPreferences preferences;
     SharedPreferences.Editor editor;
     Button B1;
     Button B2;
     Button i1;
     Button i2;
     String idioma;
     TextView t_nombre;
     ImageView i_perfil;
     
     Typeface font;
     
     LinearLayout ll2;

     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_main);
          
          
          font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

          context = getApplicationContext();
          // NombreEquipo and Patrocinadores open the same MyPreferences file and read the
          // ID_USUARIO and LOGIN values that this screen writes after a successful login.
          preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
          usuario = preferences.getString("USER_USUARIO", null);
          autentificador = preferences.getString("AUTENTIFICADOR", null);
          // IDIOMA holds "0" or "1" as text and must be set before this screen opens:
          // Integer.parseInt below throws on null, and any other number falls outside the
          // two-entry label arrays.
          idioma = preferences.getString("IDIOMA", null);

          
          B1 = (Button)findViewById(R.id.b_entrar);
          B2 = (Button)findViewById(R.id.b_registro);
          user = (EditText)findViewById(R.id.user);
          pass = (EditText)findViewById(R.id.pass);
          TextView t_user = (TextView)findViewById(R.id.t_user);
          TextView t_pass = (TextView)findViewById(R.id.t_pass);
          TextView version = (TextView)findViewById(R.id.version);
          TextView powered = (TextView)findViewById(R.id.powered);

          i1 = (Button)findViewById(R.id.es);
          i2 = (Button)findViewById(R.id.en);
          
          // The tags equal the language indexes, so cambiar_idioma can read the chosen language
          // straight from the tapped button.
          i1.setTag(0);
          i2.setTag(1);
          
          // Puts the circle background behind the selected language button and a transparent one
          // behind the other; a value other than 0 or 1 leaves both backgrounds as they are.
          switch (Integer.parseInt(idioma)) {
          		case 0:
          			i1.setBackgroundResource(R.drawable.circulo);
          			i2.setBackgroundResource(R.drawable.transp);
          			break;
          		case 1:
          			i1.setBackgroundResource(R.drawable.transp);
          			i2.setBackgroundResource(R.drawable.circulo);
          			break;
          }

          B1.setText(bt1[Integer.parseInt(idioma)]);
          B2.setText(bt2[Integer.parseInt(idioma)]);


          try {
			// If the package lookup fails, the stack trace is printed and the version label keeps
			// its layout text.
			PackageInfo pinfo = getPackageManager().getPackageInfo("com.obretro.caminosantiago", 0);
			version.setText("v" + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

			ImageView logo = (ImageView)findViewById(R.id.logo);

          B1.setTypeface(font);
          B2.setTypeface(font);
          user.setTypeface(font);
          pass.setTypeface(font);
          t_user.setTypeface(font);
          t_pass.setTypeface(font);
          version.setTypeface(font);
          powered.setTypeface(font);

	     	DisplayMetrics metrics = new DisplayMetrics();
	    	getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
	   		// Logo height is one eighth of the screen height in pixels, using integer division: a
	   		// display 1920 pixels high gives 240.
	   		int h = metrics.heightPixels / 8;
	   		LayoutParams params = logo.getLayoutParams();
	        params.height = h;
          
          // Prefills the email with the USER_USUARIO value saved by the last successful login.
          if(usuario != null) {
          		user.setText(usuario);
          }
          
          B1.setOnClickListener(new OnClickListener() {
               public void onClick(View arg0) {
                    // Both fields must hold at least one character; otherwise the tap does nothing
                    // and shows no message.
                    if (user.getText().length() > 0 && pass.getText().length() > 0) {
	                  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        		  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                         // url is a field because BackGround reads it on its worker thread.
                         url = "http://www.appserver.example/CaminoSantiago/app/listado_usuarios.php";
                         // pd is kept so that BackGround.onPostExecute can dismiss it once the
                         // check ends.
                         pd = ProgressDialog.show(MainActivity.this, null, "Verificando...");
                         (new BackGround()).execute("");
                    }
               }
          });
          
          B2.setOnClickListener(new OnClickListener() {
	        public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this, Registro.class);
				startActivity(intent);
			 }
	     });


     }

     /**
      * Empty override, so Back is ignored and the activity stays open.
      */
     @Override
     public void onBackPressed() {
         
     }
     
	/**
	 * Switches the language from the tapped button's tag (0 or 1, set in onCreate). It stores the
	 * value as IDIOMA, updates idioma, moves the highlight and relabels both buttons. A tag
	 * outside 0 and 1 skips the switch and then throws when indexing the label arrays.
	 */
	public void cambiar_idioma(View view) {
		int opcion = Integer.parseInt(view.getTag()+"");
		switch (opcion) {
		case 0:
			editor = preferences.edit();
	        editor.putString("IDIOMA", "0");
	        // commit writes synchronously, so the new language is stored before any other screen
	        // reads it.
	        editor.commit();
	        idioma = "0";
			i1.setBackgroundResource(R.drawable.circulo);
			i2.setBackgroundResource(R.drawable.transp);
			break;
		case 1:
			editor = preferences.edit();
	        editor.putString("IDIOMA", "1");
	        editor.commit();
	        idioma = "1";
			i1.setBackgroundResource(R.drawable.transp);
			i2.setBackgroundResource(R.drawable.circulo);
			break;
		}
	      B1.setText(bt1[Integer.parseInt(view.getTag()+"")]);
	      B2.setText(bt2[Integer.parseInt(view.getTag()+"")]);

		}


     /**
      * Returns the installed versionCode. The app looks up its own package name, and the checked
      * NameNotFoundException is rethrown as an unchecked exception.
      */
     private static int getAppVersion(Context context) {
          try {
               PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
               return packageInfo.versionCode;
          } catch (PackageManager.NameNotFoundException e) {
               throw new RuntimeException("Could not get package name: " + e);
          }
     }

     /**
      * Downloads the user list on a worker thread and matches the credentials in onPostExecute on
      * the UI thread. doInBackground returns null, so the result parameter carries nothing.
      */
     private class BackGround extends AsyncTask<Object, Integer, Boolean> {
          protected Boolean doInBackground(Object... params) {
                  try {
                       // Passes the stored autentificador under that same key name; the returned
                       // text is kept in xml for onPostExecute.
                       xml = XMLfunctions_1.getXML(url, "autentificador",autentificador);
                  } catch (IOException e) {
                       // Resetting xml to null makes onPostExecute show the connection error
                       // toast.
                       xml = null;
                       e.printStackTrace();
                       Log.e("MENSAJE", "ERROR");
                  }
                  return null;
               }
               protected void onCancelled() {
                    Toast.makeText(MainActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
                    
               }
               
               protected void onPostExecute(Boolean result) {
                    Log.e("MENSAJE", "FINIQUITO");

                    boolean correcto = false;
                    
                 
                    if (xml != null) {
                    	try {
                    		// Expects a JSON array of objects with email, pass, id and nombre
                    		// keys. An entry matches only when both email and pass equal the typed
                    		// text exactly, case included, and the first match stops the loop. A
                    		// missing key throws JSONException, which the catch below reports as a
                    		// connection error.
                    		JSONArray jsonArray = new JSONArray(xml);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                
                                if(jsonObject.getString("email").equals(user.getText().toString()) && jsonObject.getString("pass").equals(pass.getText().toString()))
                                {
                                	id_usuario = jsonObject.getString("id");
                                	nombre = jsonObject.getString("nombre");
                                    Log.e("id_usuario", id_usuario);
                                    correcto = true;
                                    break;
                                }
                            }
                    		// No entry matched, so the error is shown in a dialog built around a
                    		// TextView, which lets it use the app font.
                    		if(!correcto){

                    			TextView message = new TextView(MainActivity.this);
                    			message.setGravity(Gravity.CENTER);
                    			message.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                    			message.setPadding(20, 20, 20, 20);
                    			message.setTypeface(font);
                    			message.setText("Usuario o contraseña erróneos");
          		              	new AlertDialog.Builder(MainActivity.this)
     		              	    .setView(message)
     		              	    .setNegativeButton("OK", null)
     		              	    .show();
                    		}
                    		else{
                    	        // Stores the matched user. Patrocinadores checks for LOGIN set to
                    	        // "SI" to route straight to the game list on later launches. The
                    	        // second task starts only after this commit and reads id_usuario
                    	        // from the field set in the loop.
                    	        editor = preferences.edit();
                    	        editor.putString("NOMBRE_USUARIO", nombre);
                    	        editor.putString("ID_USUARIO", id_usuario);
                    	        editor.putString("USER_USUARIO", user.getText().toString());
                    	        editor.putString("LOGIN", "SI");
                    	        editor.commit();
                    	       
                    	        Log.e("LOGIN", "CORRECTO");
                    	        (new sendRegistrationIdToBackend()).execute("");
                    		}
                    	}
                        catch (JSONException e) {
                                 System.out.println("ERROR: "+e.getMessage());
                                 Toast.makeText(MainActivity.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
                        }               
                    	
                    	
                    }
                    else
                    	Toast.makeText(MainActivity.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
                    // Runs after a match, no match, a parse error or a null response, so the
                    // progress dialog is closed on each of these paths.
                    pd.dismiss();
               }

          }

         /**
          * Posts the device token, the fixed type ANDROID and the user id as a UTF-8 form, reads
          * the reply and discards it, then opens ListadoJuegos.
          */
         private class sendRegistrationIdToBackend extends AsyncTask<String, Integer, Boolean> {
        	 protected Boolean doInBackground(String... params) {
        		   Log.e("TOKEN",id_telefono);
        		   
		          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		             nameValuePairs.add(new BasicNameValuePair("token", id_telefono));
		             nameValuePairs.add(new BasicNameValuePair("token_tipo", "ANDROID"));
		             nameValuePairs.add(new BasicNameValuePair("id_usuario", id_usuario));
		
		             
		             
		             try
		             {
		                     HttpClient httpclient = new DefaultHttpClient();
		                     HttpPost httppost = new HttpPost("http://www.appserver.example/CaminoSantiago/app/actualizar_token.php");
		                     httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
		                     HttpResponse response = httpclient.execute(httppost);
		                     // The response stream is kept in the field is so the second try block
		                     // can read it.
		                     HttpEntity entity = response.getEntity();
		                     is = entity.getContent();
		                     Log.e("pass 1", "connection success ");
		             }
		             catch(Exception e)
		             {
		                     // If the request throws, the toast is posted to the UI thread and is
		                     // gets no new stream, so the read below ends in its own catch.
		                     Log.e("Fail 1", e.toString());
		                     // Toasts must be shown from the UI thread
		                     runOnUiThread(new Runnable() {
		                          public void run() {
		                               Toast.makeText(getApplicationContext(), "Invalid IP Address",Toast.LENGTH_LONG).show();
		                          }
		                     });
		             }
		             
		             try
		             {
		                     // The reply is decoded as ISO-8859-1 through an 8-character buffer,
		                     // and its lines are joined without separators.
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
		                     // Closing swallows every exception, including the one from a null
		                     // stream.
		                     try { is.close(); } catch (Exception e) { }
		             }

        		   return null;
        	   }
               protected void onCancelled() {
               }
               
               /**
                * doInBackground catches every exception and nothing here cancels the task, so the
                * game list opens whether or not the token post succeeded.
                */
               protected void onPostExecute(Boolean result) {
                    Log.e("REGISTRATION", "FINIQUITO1");
 					Intent intent = new Intent(MainActivity.this, ListadoJuegos.class);
 					startActivity(intent);
               }

          }
 }
