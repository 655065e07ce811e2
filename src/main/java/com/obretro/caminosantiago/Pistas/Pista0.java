/*
 * Shows a free-text clue or subclue taken from the clue list stored as JSON in preferences, and
 * marks it done once any non-blank answer is sent. onCreate reads the session and clue state from
 * shared preferences, fills the texts in the chosen language, hides the answer field when the
 * stage is already done, and wires the bottom menu. The check button runs sendRespuesta. It posts
 * the completion and then asks the server whether a new bonus object is available. Back on the UI
 * thread, it either shows a notice first or goes straight back through volver to the list the user
 * came from.
 */
package com.obretro.caminosantiago.Pistas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.NameValuePair;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.message.BasicNameValuePair;
import com.obretro.caminosantiago.Ayuda;
import com.obretro.caminosantiago.Bonus;
import com.obretro.caminosantiago.General;
import com.obretro.caminosantiago.ListadoPistas;
import com.obretro.caminosantiago.ListadoSubPistas;
import com.obretro.caminosantiago.ListadoSubPistasLineal;
import com.obretro.caminosantiago.R;
import com.obretro.caminosantiago.Rating;
import com.obretro.caminosantiago.XMLfunctions_1;
import com.obretro.caminosantiago.XMLfunctions_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** TEXTO LIBRE: cualquier respuesta escrita da la pista por realizada. */
public class Pista0 extends Activity {
	/**
	 * Clue id used to find the texts in pistas; it is replaced by the subclue id when tipo_pista
	 * is 1000.
	 */
	String id_pista;
	String pistas;
	SharedPreferences preferences;
	private Context context = null;
	/**
	 * Reply of the bonus check; only the exact text SI leads to the notice dialog.
	 */
	String servidor = "";
	String id_grupo, id_juego;
	String prueba_realizada;
	String tipo_pista, tipo_subpista, tipo_subpista_actual, subprueba_realizada;
	EditText respuesta;
	Typeface font;
	String idioma;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pista0);

		font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

		context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		id_pista = preferences.getString("PISTA_ACTUAL", null);
		pistas = preferences.getString("PISTAS", null);
		id_juego = preferences.getString("ID_JUEGO", null);
		id_grupo = preferences.getString("ID_GRUPO", null);
		tipo_pista = preferences.getString("TIPO_PISTA_ACTUAL", null);
		// SI when the screen shows a subclue; it picks which completion flag, server script and
		// back destination apply.
		tipo_subpista_actual = preferences.getString("TIPO_SUBPISTA_ACTUAL", null);
		tipo_subpista = preferences.getString("TIPO_SUBPISTA", null);
		prueba_realizada = preferences.getString("PRUEBA_REALIZADA", null);
		subprueba_realizada = preferences.getString("SUBPRUEBA_REALIZADA", null);
		idioma = preferences.getString("IDIOMA", null);

		// With parent type 1000, the texts are looked up under the current subclue id instead.
		if (tipo_pista.equals("1000")) {
			id_pista = preferences.getString("SUBPISTA_ACTUAL", null);
		}

		ImageView logo = (ImageView) findViewById(R.id.logo);
		TextView pista = (TextView) findViewById(R.id.pista);
		TextView texto = (TextView) findViewById(R.id.texto);
		TextView ayuda = (TextView) findViewById(R.id.ayuda);
		Button comprobar = (Button) findViewById(R.id.b_comprobar);
		respuesta = (EditText) findViewById(R.id.editText1);
		Button[] botones = { (Button) findViewById(R.id.b1), (Button) findViewById(R.id.b2),
				(Button) findViewById(R.id.b3), (Button) findViewById(R.id.b4), (Button) findViewById(R.id.b5) };

		pista.setTypeface(font);
		texto.setTypeface(font);
		ayuda.setTypeface(font);
		comprobar.setTypeface(font);
		respuesta.setTypeface(font);

		/* EL BOTON COMPROBAR NO DEBE APARECER SI LA PRUEBA ESTA REALIZADA */
		if ((tipo_subpista_actual.equals("SI") ? subprueba_realizada : prueba_realizada).equals("SI")) {
			// A finished stage can't be answered again, so both the field and the button are
			// hidden. They keep their space in the layout because INVISIBLE is used, not GONE.
			comprobar.setVisibility(View.INVISIBLE);
			respuesta.setVisibility(View.INVISIBLE);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int ancho = metrics.widthPixels;
		// The logo takes two thirds of the screen width, e.g. 720 px on a 1080 px screen.
		logo.getLayoutParams().width = (int) (ancho / 1.5);

		// MENU, RANKING, PISTAS (aquí no hace nada), BONUS Y AYUDA
		final Class<?>[] destinos = { General.class, Rating.class, null, Bonus.class, Ayuda.class };
		for (int b = 0; b < botones.length; b++) {
			// Five square buttons, each a fifth of the width, fill one row: 216 px each on a 1080
			// px screen.
			botones[b].getLayoutParams().width = ancho / 5;
			botones[b].getLayoutParams().height = ancho / 5;
			final Class<?> destino = destinos[b];
			botones[b].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (destino != null) startActivity(new Intent(Pista0.this, destino));
				}
			});
		}

		try {
			JSONArray array = new JSONArray(pistas);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				// Ids are compared as strings; if none matches, the three views keep their layout
				// texts and no error is shown.
				if (jsonObject.getString("id").equals(id_pista)) {
					// Language 1 reads the keys ending in 1, e.g. pista1; any other value reads
					// the bare keys.
					String sufijo = idioma.equals("1") ? "1" : "";
					pista.setText(jsonObject.getString("pista" + sufijo));
					texto.setText(jsonObject.getString("texto" + sufijo));
					ayuda.setText(jsonObject.getString("ayuda" + sufijo));
					break;
				}
			}
		} catch (JSONException e) {
			System.out.println("ERROR: " + e.getMessage());
		}

		comprobar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any non-blank answer counts; an answer of only whitespace is rejected with the
				// same toast as a wrong answer.
				if (respuesta.getText().toString().trim().length() > 0) {
					new sendRespuesta().execute("");
				} else {
					Toast.makeText(getApplicationContext(), "RESPUESTA INCORRECTA", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		volver();
	}

	/**
	 * Starts the list screen for the current level: for a subclue, the linear list when
	 * tipo_subpista is 1 and the plain subclue list otherwise; for a clue, the clue list.
	 */
	public void volver() {
		if (tipo_subpista_actual.equals("SI")) {
			if (tipo_subpista.equals("1")) {
				startActivity(new Intent(Pista0.this, ListadoSubPistasLineal.class));
			} else {
				startActivity(new Intent(Pista0.this, ListadoSubPistas.class));
			}
		} else {
			startActivity(new Intent(Pista0.this, ListadoPistas.class));
		}
	}

	/** registra en el servidor la pista o subpista resuelta y comprueba si hay un nuevo objeto de bonus */
	private class sendRespuesta extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... args) {
			String url = "http://www.servidor-juego.example/CaminoSantiago/app/";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
			nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
			try {
				// Subclues and clues are recorded by different scripts, each with the id read
				// fresh from preferences.
				if (tipo_subpista_actual.equals("SI")) {
					nameValuePairs.add(new BasicNameValuePair("id_pista", preferences.getString("SUBPISTA_ACTUAL", null)));
					XMLfunctions_1.enviar(url + "nuevo_usuarios_subpistas.php", nameValuePairs);
				} else {
					nameValuePairs.add(new BasicNameValuePair("id_pista", preferences.getString("PISTA_ACTUAL", null)));
					XMLfunctions_1.enviar(url + "nuevo_usuarios_pistas.php", nameValuePairs);
				}
				// Runs only after the completion post succeeds; its reply decides whether a bonus
				// notice is shown.
				servidor = XMLfunctions_2.getXML(url + "comprobar_bonus.php", "id_juego", id_juego, "id_grupo", id_grupo);
			} catch (IOException e) {
				Log.e("Fail 1", e.toString());
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute. On a
				// network error the user therefore sees a toast and stays on this screen to retry.
				cancel(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// When there is a new object, leaving for the list waits until OK is tapped; otherwise
			// it happens at once.
			if (servidor.equals("SI")) {
				TextView tv = new TextView(Pista0.this);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(18);
				tv.setTypeface(font);
				tv.setPadding(5, 5, 5, 10);
				tv.setText("CORRECTO\n\nTienes un nuevo objeto disponible en el apartado de inventario");
				new AlertDialog.Builder(Pista0.this).setView(tv)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								volver();
							}
						}).show();
			} else {
				volver();
			}
		}

		@Override
		protected void onCancelled() {
			Toast.makeText(Pista0.this, "Error de conexión", Toast.LENGTH_SHORT).show();
		}
	}
}
