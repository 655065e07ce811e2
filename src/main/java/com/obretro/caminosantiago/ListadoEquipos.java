/*
 * Shows the teams of the current game and lets the user join one. onCreate reads the game id and
 * language index from the "MyPreferences" shared preferences and starts BackGround, which fetches
 * a JSON array of groups for that game id. Its onPostExecute turns the array into mylist and binds
 * it to the list. Tapping a row asks for confirmation, copies the row's id and name into id_grupo
 * and nombre_grupo, and starts sendUnirse. sendUnirse posts them with the user id and maps the
 * numeric reply to a screen change or an error dialog. The tasks pass data through activity fields
 * (xml, mylist, id_grupo, nombre_grupo, is, resultado) rather than through AsyncTask parameters or
 * return values.
 */
package com.obretro.caminosantiago;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import com.obretro.caminosantiago.LazyAdapter.LazyAdapter_Listados;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoEquipos extends ListActivity{

	String xml;
	LazyAdapter_Listados adapter;
	ListView lv;
	Typeface font;
	int code;
	String id_grupo, nombre_grupo;
	ArrayList<HashMap<String, String>> mylist;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	String id_juego, idioma;

	private Context context = null;
	String msg = "", resultado;
	InputStream is = null;
	String result = null;
	String line = null;

	/**
	 * Each message pair is indexed by idioma parsed as an int: index 0 holds the Spanish text and
	 * index 1 the English text.
	 */
	String[] bt1 = { "CÓDIGO YA UTILIZADO", "CODE ALREADY USED" };
	String[] bt2 = { "CÓDIGO ERRÓNEO", "WRONG CODE" };
	String[] bt3 = { "EMAIL NO ENCONTRADO", "EMAIL NOT FOUND" };
	String[] bt4 = { "¿Quieres unirte a ", "Do you want to join " };
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alojamientos);

		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

		context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		id_juego = preferences.getString("ID_JUEGO", null);
		idioma = preferences.getString("IDIOMA", null);
		
		ImageView logo = (ImageView) findViewById(R.id.logo);
		DisplayMetrics d = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(d);
		int screenWidth = d.widthPixels;
		// The logo is two thirds of the screen width, for example 720 px on a 1080 px wide
		// display.
		logo.getLayoutParams().width = (int) ((screenWidth)/1.5);
		
		lv = getListView();

		// The network call runs off the main thread, and its results are only applied to views in
		// onPostExecute.
		new BackGround().execute("");
	}
	
	private class BackGround extends AsyncTask<Object, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(Object... arg0) {
			try {
				// If getXML throws, xml keeps its previous value, which is null on the first run,
				// and onPostExecute then shows the no-connection dialog.
				xml = XMLfunctions_1.getXML("http://www.backend.example/CaminoSantiago/app/listado_equipos.php", "id_juego", id_juego);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("MENSAJE", "ERROR DE CONEXION");
			}

			// The return value is ignored; onPostExecute reads the xml field instead.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result){
			
			Log.e("ALOJAMIENTOS",String.valueOf(xml));
				
				if(xml != null){
					
					// A fresh list is built on each run, so a retry does not append duplicate
					// rows.
					mylist = new ArrayList<HashMap<String, String>>();

					try {

						JSONArray jArray = new JSONArray(xml);

						for(int i = 0; i < jArray.length(); i++)
						{
							HashMap<String, String> map = new HashMap<String, String>();

							JSONObject jObject = jArray.getJSONObject(i);
							
							// Entries with an empty nombre_grupo are skipped, so list positions
							// can differ from array indices: with three entries and a blank middle
							// one, row 2 holds the third entry's id and name.
							if(!jObject.getString("nombre_grupo").equals("")){
								map.put("id_grupo", jObject.getString("id_grupo"));
								map.put("grupos", jObject.getString("nombre_grupo"));
								mylist.add(map);
							}
						}
					} catch (JSONException e) {

						// A JSONException ends parsing, and rows added before the failure are
						// still shown.
						e.printStackTrace();
					}

					// An empty list, whether from an empty array or all-blank names, shows the "no
					// groups" dialog instead.
					if(mylist.size() > 0){
						SimpleAdapter mySimpleAdapter = new SimpleAdapter(ListadoEquipos.this,mylist,R.layout.tabla_alojamientos,new String[] { "grupos" },new int[] {R.id.t1, R.id.t2})
				        {
							@Override
							public View getView(final int position, View convertView, ViewGroup parent) 
							{
								// Each row is built by inflating a new layout and filling both
								// text views by hand, rather than through the SimpleAdapter's
								// from/to mapping.
								LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View mView = inflater.inflate(R.layout.tabla_alojamientos, null);
								TextView t1=(TextView)mView.findViewById(R.id.t1);
								t1.setTypeface(font);
								// The first column shows the 1-based position, so row 0 displays
								// "1".
								t1.setText((position+1) + "");

								TextView t2=(TextView)mView.findViewById(R.id.t2);
								t2.setTypeface(font);
								t2.setText(mylist.get(position).get("grupos"));
								
								return mView;
							}
						};
						setListAdapter(mySimpleAdapter);

						lv.setOnItemClickListener(new ListView.OnItemClickListener(){

							@Override
							public void onItemClick(AdapterView<?> a, View v,final int position, long id){

								TextView t = new TextView(ListadoEquipos.this);
								t.setGravity(Gravity.CENTER);
								t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
								t.setPadding(20, 20, 20, 20);
								t.setTypeface(font);
								// The prompt is the localized question, then the group name, then
								// "?".
								t.setText(bt4[Integer.parseInt(idioma)] + mylist.get(position).get("grupos") + "?");
								
								AlertDialog dialog = new AlertDialog.Builder(ListadoEquipos.this)
								.setView(t)
								.setPositiveButton("SI", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) { 

										// The selection is stored in fields because sendUnirse
										// reads them later on its background thread.
										id_grupo = mylist.get(position).get("id_grupo");
										nombre_grupo = mylist.get(position).get("grupos");
										new sendUnirse().execute("");
									}
								})
								.setNegativeButton("NO", null)
								.show();
							}
						});
					}else{
						TextView t = new TextView(ListadoEquipos.this);
						t.setGravity(Gravity.CENTER);
						t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						t.setPadding(20, 20, 20, 20);
						t.setTypeface(font);
						t.setText("No hay grupos disponibles");
						
						AlertDialog dialog = new AlertDialog.Builder(ListadoEquipos.this)
						.setView(t)
						.setNegativeButton("OK", null)
						.show();
					}
				}else{

					TextView t = new TextView(ListadoEquipos.this);
					t.setGravity(Gravity.CENTER);
					t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					t.setPadding(20, 20, 20, 20);
					t.setTypeface(font);
					t.setText("No hay conexión a internet");
					
					AlertDialog dialog = new AlertDialog.Builder(ListadoEquipos.this)
					.setView(t)
					.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { 

							// Retry starts a new task instance, because an AsyncTask can only be
							// executed once.
							new BackGround().execute("");
						}
					})
					.show();
				}
		}

		@Override
		protected void onCancelled() {}

		
		private class sendUnirse extends AsyncTask<String, Integer, Boolean>{

			@Override

			protected Boolean doInBackground(String... params) {

				// Preferences are re-read here, and the local id_juego hides the activity field of
				// the same name.
				context = getApplicationContext();
				SharedPreferences preferences;

				String id_usuario, id_juego;
				preferences = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);

				id_juego = preferences.getString("ID_JUEGO", null);
				id_usuario = preferences.getString("ID_USUARIO", null);

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
				nameValuePairs.add(new BasicNameValuePair("id_usuario", id_usuario));
				nameValuePairs.add(new BasicNameValuePair("nombre_grupo", nombre_grupo));
				nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));

				try{

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost("http://www.backend.example/CaminoSantiago/app/nuevo_jugador_equipo.php");
					
					// The four pairs are sent as a UTF-8 URL-encoded form body.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
					HttpResponse response = httpclient.execute(httppost);

					HttpEntity entity = response.getEntity();
					is = entity.getContent();

					Log.e("pass 1", "connection success ");

				}catch(Exception e){

					Log.e("Fail 1", e.toString());
					// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, but
					// this method still goes on to the reading block.
					cancel(false);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(),"Invalid IP Address",Toast.LENGTH_LONG).show();
						}
					});
				}

				try{

					// The reply is decoded as ISO-8859-1, and lines are joined without separators,
					// so a reply of "3\n" becomes "3".
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
					StringBuilder sb = new StringBuilder();
					
					while ((line = reader.readLine()) != null){
						
						sb.append(line);
					}
					
					resultado = sb.toString();
					Log.e("RESULT", sb.toString());


					Log.e("pass 2", "connection success ");
				}catch(Exception e){
					
					Log.e("Fail 2", e.toString());
				}
				finally {
					// Errors from closing the stream are swallowed.
					try { is.close(); } catch (Exception e) { }
				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				Log.e("MENSAJE", "FINIQUITO1");
				// res_int starts at 0, so a null or non-numeric reply makes parseInt throw and
				// falls through to the default case with no visible reaction.
				int res_int = 0;
				try {
					res_int = Integer.parseInt(resultado);
				} catch (NumberFormatException e) {
					System.out.println("ERROR: " + e.getMessage());
				}
				switch(res_int){
				
				// Replies 1 and 2 are handled the same way and open General.
				case 1:
				case 2:
					Intent i = new Intent(ListadoEquipos.this, General.class);
					startActivity(i);
					break;
				// Reply 3 shows the localized "code already used" message.
				case 3:
					
					TextView t1 = new TextView(ListadoEquipos.this);
					t1.setGravity(Gravity.CENTER);
					t1.setHeight(80);
					t1.setTextSize(18);
					t1.setTypeface(font);
					t1.setText(bt1[Integer.parseInt(idioma)]);
					
					AlertDialog dialog1 = new AlertDialog.Builder(ListadoEquipos.this)
					.setView(t1)
					.setNegativeButton("OK", null)
					.show();
					break;
				// Reply 4 shows the localized "wrong code" message.
				case 4:
					
					TextView t2 = new TextView(ListadoEquipos.this);
					t2.setGravity(Gravity.CENTER);
					t2.setHeight(80);
					t2.setTextSize(18);
					t2.setTypeface(font);
					t2.setText(bt2[Integer.parseInt(idioma)]);
					
					AlertDialog dialog2 = new AlertDialog.Builder(ListadoEquipos.this)
					.setView(t2)
					.setNegativeButton("OK", null)
					.show();
					break;
				// Reply 5 shows the localized "email not found" message.
				case 5:
					
					TextView t3 = new TextView(ListadoEquipos.this);
					t3.setGravity(Gravity.CENTER);
					t3.setHeight(80);
					t3.setTextSize(18);
					t3.setTypeface(font);
					t3.setText(bt3[Integer.parseInt(idioma)]);
					
					AlertDialog dialog3 = new AlertDialog.Builder(ListadoEquipos.this)
					.setView(t3)
					.setNegativeButton("OK", null)
					.show();
					break;
				// Any other code, including 0 from a failed parse, does nothing.
				default:
					break;
				}
				
			}

			@Override
			protected void onCancelled() {

				// This runs after the cancel in doInBackground, in place of onPostExecute.
				Toast toast1 = Toast.makeText(ListadoEquipos.this,"Error de conexión", Toast.LENGTH_SHORT);
				toast1.show();
			}
		}
	}
}
