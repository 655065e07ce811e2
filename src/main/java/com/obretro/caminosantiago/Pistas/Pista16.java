/*
 * Shows one clue in which the player must tap a sequence of notes; the clue's text, help, answer
 * and audio file are taken from a JSON array kept in shared preferences. Each of the four note
 * views goes through notas, which plays a sound and appends a digit to resp. The validate button
 * compares resp with the expected answer. On a match, sendRespuesta posts the completion in the
 * background and, if it is not cancelled, starts comprobarBonus. That task's text reply, kept in
 * servidor, decides whether a bonus dialog appears before volver opens the matching list screen.
 */
package com.obretro.caminosantiago.Pistas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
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
import com.obretro.caminosantiago.ListadoPistas;
import com.obretro.caminosantiago.ListadoSubPistas;
import com.obretro.caminosantiago.ListadoSubPistasLineal;
import com.obretro.caminosantiago.R;
import com.obretro.caminosantiago.Rating;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared by onCreate, the click handlers, notas and the two inner
 * AsyncTask classes.
 */
public class Pista16 extends Activity {

    /**
     * Read once in onCreate and again inside sendRespuesta, which fetches the current clue or
     * sub-clue id directly from it.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    MediaPlayer player;

    Typeface font;

    /**
     * Starts as PISTA_ACTUAL and is replaced by SUBPISTA_ACTUAL when tipo_pista is "1000"; it is
     * the key compared with each JSON object's "id".
     */
    String id_pista;

    String id_grupo;
    String id_juego;

    /**
     * Raw JSON array text listing the clues, parsed in onCreate to find the entry for id_pista.
     */
    String pistas;
    /**
     * Both tasks write these two fields. The tasks never overlap, because comprobarBonus is only
     * started from sendRespuesta's onPostExecute.
     */
    InputStream is = null;
    String line = null;

    /**
     * Holds the body of the bonus reply; only the exact text "SI" shows the dialog, and any other
     * value, including this initial empty one, goes straight to volver.
     */
    String servidor ="";

    String tipo_pista;
    /**
     * tipo_subpista_actual "SI" marks the current item as a sub-clue; tipo_subpista "1" then
     * selects the linear sub-clue list in volver.
     */
    String tipo_subpista_actual;
    String tipo_subpista;

    String prueba_realizada;
    String subprueba_realizada;

    // RECOGEMOS PARÁMETROS SALVADOS EN ETIQUETA SHARED PREFERENCES
    String idioma;

    /**
     * Lowercased answer from the matched JSON entry. It stays null when no entry matches or
     * parsing fails, and then no attempt can pass, since equals(null) is false.
     */
    String respuesta_correcta;
    /**
     * File name appended to the audio URL that the player streams.
     */
    String sonido;

    private Context context = null;

    /**
     * Digits tapped so far, in order; cleared after a wrong attempt but left as is after a correct
     * one.
     */
    String resp ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pista16);

        font  = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

        context = getApplicationContext();
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // RECOGEMOS TODOS LOS PARAMTROS NECESARIOS
        id_pista = preferences.getString("PISTA_ACTUAL",null);
        pistas = preferences.getString("PISTAS",null);
        id_juego = preferences.getString("ID_JUEGO",null);
        id_grupo = preferences.getString("ID_GRUPO",null);

        tipo_pista = preferences.getString("TIPO_PISTA_ACTUAL",null);
        tipo_subpista_actual = preferences.getString("TIPO_SUBPISTA_ACTUAL",null);
        tipo_subpista = preferences.getString("TIPO_SUBPISTA",null);

        prueba_realizada = preferences.getString("PRUEBA_REALIZADA",null);
        subprueba_realizada = preferences.getString("SUBPRUEBA_REALIZADA",null);

        idioma = preferences.getString("IDIOMA",null);



        // tipo_pista must be present, because equals on a null value throws. With "1000", the
        // sub-clue id is used so the JSON lookup finds the sub-clue's own entry.
        if (tipo_pista.equals("1000")){
            id_pista = preferences.getString("SUBPISTA_ACTUAL",null);
        }

        // RECUPERANDO OBJETOS DEL INTERFAZ
        ImageView logo = (ImageView) findViewById(R.id.logo);
        TextView texto1 = (TextView) findViewById(R.id.pista);
        TextView texto2 = (TextView) findViewById(R.id.texto);
        TextView texto3 = (TextView) findViewById(R.id.ayuda);
        Button b_validar = (Button) findViewById(R.id.b_comprobar);
        ImageButton b_sonido = (ImageButton) findViewById(R.id.escuchar);

        Button b1 = (Button) findViewById(R.id.b1);
        Button b2 = (Button) findViewById(R.id.b2);
        Button b3 = (Button) findViewById(R.id.b3);
        Button b4 = (Button) findViewById(R.id.b4);
        Button b5 = (Button) findViewById(R.id.b5);

        // ASIGNAMOS TIPO DE LETRAS
        texto1.setTypeface(font);
        texto2.setTypeface(font);
        texto3.setTypeface(font);

        b_validar.setTypeface(font);

        // OCULTAMOS EL BOTÓN COMPROBAR SEGÚN CORRESPONDA
        if (tipo_subpista_actual.equals("SI")) {
            if (subprueba_realizada.equals("SI"))
                b_validar.setVisibility(View.INVISIBLE);
        }
        else{
            if (prueba_realizada.equals("SI"))
                b_validar.setVisibility(View.INVISIBLE);
        }

        // ADAPTAMOS LAS MEDIDAS DE LA VENTANA Y DE SUS OBJETOS
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // Each of the five buttons is a square one fifth of the screen width; for example, a 1080
        // px wide display gives 216 × 216 px.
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

        // Logo width is two thirds of the screen, so 1080 px gives (int)(1080 / 1.5) = 720 px.
        logo.getLayoutParams().width = (int)(width/1.5);
        


        // RECUPERAMOS DATOS DEL DOCUMENTO JSON
        try {
            // The loop stops at the first object whose id matches. idioma must parse as an
            // integer, because a NumberFormatException is not caught by the JSONException handler.
            final JSONArray arr = new JSONArray(pistas);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject parseObject = arr.getJSONObject(i);
                String id_pista_json = parseObject.getString("id");

                if (id_pista_json.equals(id_pista)) {
                    // Index 0 reads the plain keys and index 1 reads the keys ending in 1; any
                    // other index leaves the texts, answer and sound unset.
                    switch (Integer.parseInt(idioma)){
                        case 0:
                            texto1.setText(parseObject.getString("pista"));
                            texto2.setText(parseObject.getString("texto"));
                            texto3.setText(parseObject.getString("ayuda"));
                            respuesta_correcta = parseObject.getString("respuesta").toLowerCase();
                            sonido = parseObject.getString("archivo");
                            break;
                        case 1:
                            texto1.setText(parseObject.getString("pista1"));
                            texto2.setText(parseObject.getString("texto1"));
                            texto3.setText(parseObject.getString("ayuda1"));
                            respuesta_correcta = parseObject.getString("respuesta1").toLowerCase();
                            sonido = parseObject.getString("archivo1");
                            break;
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            System.out.println("ERROR: " + e.getMessage());
        }

        Log.e("RESP", String.valueOf(respuesta_correcta));
        resp = "";

        // prepareAsync returns at once and the clip loads in the background. Any exception from
        // setting up the player is swallowed, so the screen still opens.
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource("http://www.server.example/CaminoSantiago/app/pistas/"+sonido);
            player.prepareAsync();
        } catch (Exception e) {
        }

        // b1, b2, b4 and b5 each start a different screen on top of this one without finishing it.
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CAMBIAMOS VENTANA
                Intent intent = new Intent(Pista16.this, General.class);
                startActivity(intent);
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CAMBIAMOS VENTANA
                Intent intent = new Intent(Pista16.this, Rating.class);
                startActivity(intent);
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CAMBIAMOS VENTANA
                Intent intent = new Intent(Pista16.this, Bonus.class);
                startActivity(intent);
            }
        });

        b5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CAMBIAMOS VENTANA
                Intent intent = new Intent(Pista16.this, Ayuda.class);
                startActivity(intent);
            }
        });

        // The tapped digits are compared with the lowercased answer. For example, an answer of
        // "3142" needs taps on n3, n1, n4 and n2 in that order. A wrong attempt empties resp so
        // the next try starts fresh.
        b_validar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (resp.toLowerCase().equals(respuesta_correcta)) {
                    new sendRespuesta().execute("");
                } else {
                    resp = "";
                    Toast ventana = Toast.makeText(getApplicationContext(), "RESPUESTA INCORRECTA", Toast.LENGTH_LONG);
                    ventana.show();
                }
            }
        });

        b_sonido.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Plays the streamed clue clip prepared in onCreate.
                player.start();
            }
        });

    }

    /**
     * Takes the tapped view and maps n1–n4 to the digits 1–4, all four playing the same raw sound;
     * tapping n2 then n4 leaves resp as "24".
     */
    public void notas(View v){

        MediaPlayer nota = null;


        switch(v.getId()){
            case R.id.n1:
                nota = MediaPlayer.create(context, R.raw.simon1);
                    resp = resp+"1";
                break;
            case R.id.n2:
                nota = MediaPlayer.create(context, R.raw.simon1);
                resp = resp+"2";
                break;
            case R.id.n3:
                nota = MediaPlayer.create(context, R.raw.simon1);
                resp = resp+"3";
                break;
            case R.id.n4:
                nota = MediaPlayer.create(context, R.raw.simon1);
                resp = resp+"4";
                break;

        }



        // MediaPlayer.create already returns a prepared player, so this prepare may throw
        // IllegalStateException. That exception is caught and printed, and start still runs
        // afterwards.
        try {
            nota.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        nota.start();

        Log.e("RESP",resp);
    }

    /**
     * Back is routed through volver, so it opens the right list screen as a new activity instead
     * of finishing this one.
     */
    @Override
    public void onBackPressed()
    {
        volver();
    }

    // MÉTODO PARA DETERMINAR A QUÉ VENTANA TENEMOS QUE VOLVER
    public void volver(){
        // SEGÚN SEA PISTA O SUBPISTA ENLAZAMOS A SU VENTANA CORRESPONDIENTE
        if (tipo_subpista_actual.equals("SI")){
            // For a sub-clue, tipo_subpista "1" opens ListadoSubPistasLineal and any other value
            // opens ListadoSubPistas. A main clue opens ListadoPistas.
            if (tipo_subpista.equals("1")) {
                Intent b = new Intent(Pista16.this, ListadoSubPistasLineal.class);
                startActivity(b);
            }
            else {
                Intent b = new Intent(Pista16.this, ListadoSubPistas.class);
                startActivity(b);
            }
        }
        else {
            Intent b = new Intent(Pista16.this, ListadoPistas.class);
            startActivity(b);
        }
    }

    // AÑADIMOS USUARIO PISTA COMO FINALIZADA
    private class sendRespuesta extends AsyncTask<String, Integer, Boolean> {

        /**
         * Runs only if doInBackground did not call cancel; the Boolean is always null and is
         * ignored. It chains the bonus check, which in turn leads to volver.
         */
        protected void onPostExecute(Boolean result) {
            Log.e("MENSAJE","FINIQUITO1");
            // LLAMADA PARA COMPROBAR SI HAY BONUS O NO
            new comprobarBonus().execute("");

        }

        /**
         * After cancel(false) in doInBackground, AsyncTask calls this instead of onPostExecute. A
         * failed post therefore shows this toast, and neither the bonus check nor the return to
         * the list happens.
         */
        @Override
        protected void onCancelled() {
            Toast ventana = Toast.makeText(Pista16.this, "Error de conexión", Toast.LENGTH_SHORT);
            ventana.show();
        }

        @Override
        protected Boolean doInBackground(final String... args) {

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar fecha = Calendar.getInstance();
            String fechaHora = df.format(fecha.getTime());

            // Create a new HttpClient and Post Header
            String webaddress = "";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // Both branches send the game and group ids. A sub-clue sends SUBPISTA_ACTUAL to the
            // sub-clue endpoint, and a main clue sends PISTA_ACTUAL to the clue endpoint, all as
            // UTF-8 form fields.
            if (tipo_subpista_actual.equals("SI")) {
                nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
                nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
                String id_subpista_parm = preferences.getString("SUBPISTA_ACTUAL",null);
                nameValuePairs.add(new BasicNameValuePair("id_pista", id_subpista_parm));
                webaddress = "http://www.server.example/CaminoSantiago/app/nuevo_usuarios_subpistas.php";
            } else {
                nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
                nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
                String id_pista_parm = preferences.getString("PISTA_ACTUAL",null);
                nameValuePairs.add(new BasicNameValuePair("id_pista", id_pista_parm));
                webaddress = "http://www.server.example/CaminoSantiago/app/nuevo_usuarios_pistas.php";
            }

            // The toast is posted through runOnUiThread because doInBackground runs off the UI
            // thread, and cancel(false) decides which completion callback runs.
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(webaddress);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                Log.e("pass 1", "connection success ");
            } catch (Exception e) {
                Log.e("Fail 1", e.toString());
                cancel(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Invalid IP Address", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // The reply is read to its end in ISO-8859-1 before the stream is closed, but its text
            // is not kept; only whether the post failed affects the flow.
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                Log.e("pass 2", "connection success ");
            } catch (Exception e) {
                Log.e("Fail 2", e.toString());
            }
            finally {
                // Errors while closing the stream are ignored so the task always reaches its
                // return.
                try { is.close(); } catch (Exception e) { }
            }
            return null;
        }
    }

    // COMPROBAR BONUS
    private class comprobarBonus extends AsyncTask<String, Integer, Boolean> {

        /**
         * Compares the whole reply with "SI", exactly and case-sensitively, without trimming
         * spaces.
         */
        protected void onPostExecute(Boolean result) {
            Log.e("MENSAJE","FINIQUITO1");

            if (servidor.equals("SI")){

                // The dialog body is a centred text view in the screen's font. Its OK button calls
                // volver, so the player returns to the list only after dismissing it.
                TextView t = new TextView(Pista16.this);
                t.setGravity(Gravity.CENTER);
                t.setTextSize(18);
                t.setTypeface(font);
                t.setPadding(5,5,5,10);
                t.setText("CORRECTO\n\nTienes un nuevo objeto disponible en el apartado de inventario");

                AlertDialog.Builder builder = new AlertDialog.Builder(Pista16.this);
                builder.setView(t)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                volver();

                            }
                        })
                        .show();

            }
            else{
                volver();
            }

        }

        @Override
        protected void onCancelled() {
            Toast ventana = Toast.makeText(Pista16.this, "Error de conexión", Toast.LENGTH_SHORT);
            ventana.show();
        }

        @Override
        protected Boolean doInBackground(final String... args) {

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar fecha = Calendar.getInstance();
            String fechaHora = df.format(fecha.getTime());
            String webaddress = "http://www.server.example/CaminoSantiago/app/comprobar_bonus.php";

            // Create a new HttpClient and Post Header
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The bonus check sends only the game and group ids, not the clue id.
            nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
            nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(webaddress);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                Log.e("pass 1", "connection success ");
            } catch (Exception e) {
                Log.e("Fail 1", e.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Invalid IP Address", Toast.LENGTH_LONG).show();
                    }
                });
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                // readLine drops line breaks and the lines are joined, so a reply of "SI" followed
                // by a newline becomes "SI" and matches in onPostExecute.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // Written on the background thread and read in onPostExecute, which AsyncTask runs
                // after doInBackground completes.
                servidor = sb.toString();
                Log.e("pass 2", "connection success ");
            } catch (Exception e) {
                Log.e("Fail 2", e.toString());
            }
            finally {
                try { is.close(); } catch (Exception e) { }
            }
            return null;
        }
    }

}
