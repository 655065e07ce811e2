/*
 * Help screen for the current game, in Spanish or English according to the stored IDIOMA value.
 * onCreate reads the game id and language and checks connectivity. When online, it sets url and
 * starts a background task that fetches the help texts; onPostExecute turns the JSON array into
 * list rows. For language 0 a row uses the field texto, for 1 the field texto1. Five square
 * buttons, each a fifth of the screen width, sit below, four of them opening other screens, plus a
 * menu button that asks, in the chosen language, whether to go back to ListadoJuegos.
 */
package com.obretro.caminosantiago;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ayuda extends ListActivity {

	/**
	 * Raw response; remains null until a fetch returns, and then selects the error toast in
	 * onPostExecute.
	 */
	String xml = null;
	String respuesta;
	String respStr = null;
	ArrayList<HashMap<String, String>> mylist;
	Typeface font;
	ListView lv;
	SharedPreferences preferences;

	private Context context = null;
	int pruebas = 0;

	SharedPreferences.Editor editor;
	String id_juego;
	String url;
	String url_raiz;
	String idioma;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ayuda);

		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

		context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		id_juego = preferences.getString("ID_JUEGO", null);
		// Expected to be "0" or "1". It is parsed with Integer.parseInt both by the menu handler
		// and for each parsed item.
		idioma = preferences.getString("IDIOMA", null);

		// When offline, only a toast is shown: no task runs and the list gets no adapter.
		if (isOnline()) {

			Log.e("CONEXION", "SI");

			// Set only on this branch, which is the only place the task that reads it is started.
			url = "http://www.camino-api.example/CaminoSantiago/app/listado_ayudas.php";

			new BackGroundAyuda().execute("");

		} else {
			Log.e("CONEXION", "NO");
			Toast.makeText(Ayuda.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT)
					.show();
		}

		lv = getListView();

		ImageView logo = (ImageView) findViewById(R.id.logo);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		logo.getLayoutParams().width = (int) (width / 1.5);

		ImageButton menu = (ImageButton) findViewById(R.id.b_menu);

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String message = "";
				// Any value other than 0 or 1 reaches default and leaves the question empty,
				// though the dialog still shows its buttons.
				int i = Integer.parseInt(idioma); // 0: castellano; 1:ingles
				switch (i) {
				case 0:
					// Castellano
					message = "¿Volver al menú principal?";
					break;

				case 1:
					// Inglés
					message = "Back to the main menu?";
					break;

				default:
					break;
				}

				TextView texto = new TextView(Ayuda.this);
				texto.setGravity(Gravity.CENTER);
				// Height is in pixels, 80 px on every density.
				texto.setHeight(80);
				texto.setTextSize(18);
				texto.setTypeface(font);
				texto.setText(message);

				new AlertDialog.Builder(
						Ayuda.this)
						.setView(texto)
						.setPositiveButton("SI",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										// This screen is not finished, so it stays under
										// ListadoJuegos on the back stack.
										Intent intent = new Intent(Ayuda.this,
												ListadoJuegos.class);
										startActivity(intent);

									}

								}).setNegativeButton("NO", null).show();
			}
		});

		Button b1 = (Button) findViewById(R.id.b1);
		Button b2 = (Button) findViewById(R.id.b2);
		Button b3 = (Button) findViewById(R.id.b3);
		Button b4 = (Button) findViewById(R.id.b4);
		Button b5 = (Button) findViewById(R.id.b5);

		// Square buttons of width / 5, e.g. 216 × 216 px on a 1080 px wide screen.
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

		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Ayuda.this, General.class);
				startActivity(intent);

			}
		});

		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Ayuda.this, Rating.class);
				startActivity(intent);
			}
		});

		b3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Ayuda.this, ListadoPistas.class);
				startActivity(intent);

			}
		});

		b4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Ayuda.this, Bonus.class);
				startActivity(intent);

			}
		});

		// b5 has a listener that does nothing.
		b5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

	}

	/**
	 * Returns true only when a default network exists and reports itself both connected and
	 * available. getActiveNetworkInfo gives null when there is no default network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		if (!netInfo.isConnected()) {
			return false;
		}
		if (!netInfo.isAvailable()) {
			return false;
		}
		return true;
	}

	private class BackGroundAyuda extends AsyncTask<Object, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Object... arg0) {

			try {

				// cojo las ayudas
				xml = XMLfunctions_1.getXML(url, "id_juego", id_juego);
				Log.e("XML", xml);

			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e("MENSAJE", "ERROR");
				// Closing the activity does not cancel the task, so onPostExecute still runs
				// afterwards with xml unset.
				finish();

			}

			// The return value is not used; onPostExecute decides by xml instead.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean r) {

			Log.e("MENSAJE", "FINIQUITO");

			// Created even when there is no response, so the adapter below always has a list,
			// possibly empty.
			mylist = new ArrayList<HashMap<String, String>>();

			if (xml != null) {

				try {

					JSONArray array = new JSONArray(xml);

					for (int i = 0; i < array.length(); i++) {

						JSONObject ob = array.getJSONObject(i);

						HashMap<String, String> map = new HashMap<String, String>();

						// CAMBIAR SEGUN IDIOMAS
						// En el tag map.put colocamos el idioma
						int opcion = Integer.parseInt(idioma); // 0: castellano; 1:ingles
						
						switch (opcion) {
						case 0:
							// Castellano
							map.put("texto", ob.getString("texto"));
							break;

						case 1:
							// Inglés
							map.put("texto", ob.getString("texto1"));

							break;

						default:
							break;
						}

						mylist.add(map);

					}

				} catch (JSONException e) {
					// A bad item stops the loop; rows parsed before it stay in mylist.
					System.out.println("ERROR: " + e.getMessage());

				}

			} else {
				Toast.makeText(Ayuda.this, "ERROR DE CONEXIÓN",
						Toast.LENGTH_SHORT).show();

			}

			ListAdapter adapter = new SimpleAdapter(Ayuda.this, mylist,
					R.layout.tabla_ayudas, new String[] { "texto" },
					new int[] { R.id.t1 }) {

				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Reuses a recycled row when the list supplies one, and only inflates
					// tabla_ayudas when there is none.
					if (convertView == null) {

						LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = mInflater.inflate(R.layout.tabla_ayudas,
								null);
					}

					TextView titulo = (TextView) convertView
							.findViewById(R.id.t1);
					titulo.setTypeface(font);
					titulo.setText(mylist.get(position).get("texto"));

					return convertView;

				}

			};

			// With no rows, no adapter is set, so the list keeps its empty state.
			if (mylist.size() > 0) {

				setListAdapter(adapter);

			}

			// Typing on the list filters its rows by text.
			lv.setTextFilterEnabled(true);
		}

	}

}
