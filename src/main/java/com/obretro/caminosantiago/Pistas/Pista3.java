/*
 * Shows one video clue of the game and records that the player has finished it. onCreate reads the
 * current clue id, the language and a JSON list of clues from shared preferences, then fills the
 * texts and streams the clue's video from the game server. The check button starts sendRespuesta,
 * which posts completion for either a clue or a subclue. When that post is not cancelled, it
 * chains into comprobarBonus, which asks the server whether a bonus was unlocked. Both background
 * tasks write to the shared fields is and line, and comprobarBonus also writes servidor; every
 * path ends in volver, which opens the matching list screen.
 */
package com.obretro.caminosantiago.Pistas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
import com.obretro.caminosantiago.Videos;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads all of its state from the "MyPreferences" store rather than from the launching Intent, so
 * those keys must be set before this activity opens.
 */
public class Pista3 extends Activity {

    /**
     * id_pista is the id matched against each clue's "id" in the JSON; when tipo_pista is "1000"
     * it holds the subclue id instead of the main clue id.
     */
    String tipo_pista, tipo_subpista_actual, id_pista;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Typeface font;
    /**
     * File name of the clue video, taken from "archivo" or "archivo1" depending on language; it is
     * appended to the server folder URL and handed to Videos through the VIDEO preference.
     */
    String video;
    VideoView videoView;
    String id_juego, id_grupo;
    String respuesta_correcta;
    /**
     * Shared by both AsyncTasks: each task replaces is with its own response stream and closes it,
     * and uses line as the read cursor, so the two tasks must not overlap.
     */
    InputStream is = null;
    String line = null;
    private Context context = null;
    /**
     * Body returned by comprobar_bonus. It starts empty, so unless a reply of exactly "SI" was
     * read, no bonus dialog appears.
     */
    String servidor = "";
    String pistas;
    String idioma;
    /**
     * The *_realizada values and tipo_subpista_actual are compared with "SI"; tipo_subpista is
     * compared with "1" in volver.
     */
    String prueba_realizada, subprueba_realizada, tipo_subpista;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pista3);

        font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

        //Proceso para obtener datos de las preferencias compartidas
        context = getApplicationContext();
        // tipo_pista, tipo_subpista_actual, both *_realizada flags and idioma are dereferenced
        // below without null checks, so the preferences must already contain them.
        preferences = context.getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
        id_pista = preferences.getString("PISTA_ACTUAL", null);
        pistas = preferences.getString("PISTAS", null);
        id_juego = preferences.getString("ID_JUEGO", null);
        id_grupo = preferences.getString("ID_GRUPO", null);
        tipo_pista = preferences.getString("TIPO_PISTA_ACTUAL", null);
        tipo_subpista_actual = preferences.getString("TIPO_SUBPISTA_ACTUAL", null);
        tipo_subpista = preferences.getString("TIPO_SUBPISTA", null);
        prueba_realizada = preferences.getString("PRUEBA_REALIZADA", null);
        subprueba_realizada = preferences.getString("SUBPRUEBA_REALIZADA", null);
        idioma = preferences.getString("IDIOMA", null);
        // For clue type "1000" the screen shows a subclue, so the lookup below uses
        // SUBPISTA_ACTUAL rather than PISTA_ACTUAL.
        if (tipo_pista.equals("1000")) id_pista = preferences.getString("SUBPISTA_ACTUAL", null);

        ImageView logo = (ImageView)findViewById(R.id.logo);
        final TextView pista = (TextView)findViewById(R.id.pista);
        final TextView texto = (TextView)findViewById(R.id.texto);
        final TextView ayuda = (TextView)findViewById(R.id.ayuda);
        final Button comprobar = (Button)findViewById(R.id.b_comprobar);
        final Button menu = (Button)findViewById(R.id.b1);
        final Button ranking = (Button)findViewById(R.id.b2);
        final Button bt_pistas = (Button)findViewById(R.id.b3);
        final Button bonus = (Button)findViewById(R.id.b4);
        final Button ayuda_b = (Button)findViewById(R.id.b5);
        videoView = (VideoView)findViewById(R.id.video);
        final ImageButton bt_ampliar = (ImageButton)findViewById(R.id.b_ampliar);


        //aplicar fuente
        pista.setTypeface(font);
        texto.setTypeface(font);
        ayuda.setTypeface(font);
        comprobar.setTypeface(font);

        // Hides the check button once the relevant stage is done: the subclue flag decides when a
        // subclue is shown, and the clue flag decides otherwise. Only an exact "SI" hides it.
        if (tipo_subpista_actual.equals("SI")) {
            if (subprueba_realizada.equals("SI")) {
                comprobar.setVisibility(View.INVISIBLE);
            }
        } else {
            if (prueba_realizada.equals("SI")) {
                comprobar.setVisibility(View.INVISIBLE);
            }
        }

        //obtengo el ancho de la pantalla del telefono
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int anchoTela = metrics.widthPixels;
        // Each of the five round buttons gets a fifth of the screen width; for example, 1080 px
        // gives 216 px squares.
        int bt_redondos = anchoTela / 5;

        //seteo las dimensiones de los botones redondos
        menu.getLayoutParams().width = bt_redondos;
        menu.getLayoutParams().height = bt_redondos;
        ranking.getLayoutParams().width = bt_redondos;
        ranking.getLayoutParams().height = bt_redondos;
        bt_pistas.getLayoutParams().width = bt_redondos;
        bt_pistas.getLayoutParams().height = bt_redondos;
        bonus.getLayoutParams().width = bt_redondos;
        bonus.getLayoutParams().height = bt_redondos;
        ayuda_b.getLayoutParams().width = bt_redondos;
        ayuda_b.getLayoutParams().height = bt_redondos;

        //seteo las medidas del video y del logo
        videoView.getLayoutParams().height = (anchoTela / 2) + (anchoTela / 6);
        logo.getLayoutParams().width = (int)(anchoTela/1.5);

        //obtengo los datos de la pista actual
        try {
            // Scans the clue array in order and stops at the first object whose "id" string equals
            // id_pista. If nothing matches, the texts stay as laid out and video stays null.
            JSONArray parentArray = new JSONArray(pistas);

            for (int i=0;i<parentArray.length();i++) {
                JSONObject pistas = parentArray.getJSONObject(i);
                if (pistas.getString("id").equals(id_pista)) {
                    // idioma "0" reads the Spanish keys and "1" reads the same keys with suffix 1.
                    // Any other number leaves the texts, the answer and the video unset.
                    switch (Integer.parseInt(idioma)) {
                        case 0://ESPAÑOL

                            pista.setText(pistas.getString("pista"));
                            texto.setText(pistas.getString("texto"));
                            ayuda.setText(pistas.getString("ayuda"));
                            // The stored answer is lower-cased, so any comparison against it has
                            // to lower-case the player's input too.
                            respuesta_correcta = pistas.getString("respuesta").toLowerCase();
                            video = pistas.getString("archivo");

                            break;

                        case 1://INGLES

                            pista.setText(pistas.getString("pista1"));
                            texto.setText(pistas.getString("texto1"));
                            ayuda.setText(pistas.getString("ayuda1"));
                            respuesta_correcta = pistas.getString("respuesta1").toLowerCase();
                            video = pistas.getString("archivo1");

                            break;
                    }
                    break;
                }
            }

        } catch (JSONException e) {
            System.out.println("ERROR: " + e.getMessage());
        }


        try {
            // The stream URL is the server's clue-video folder plus the file name. The
            // MediaController anchored to the VideoView supplies the play controls, and start()
            // asks playback to begin once the stream is prepared.
            String url = "http://www.servidor-juego.example/CaminoSantiago/app/pistas/" + video;
            Log.e("RESP", url);

            final MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);

            Uri uri = Uri.parse(url);

            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);

            videoView.start();

        } catch (Exception e) {
            Toast.makeText(this, "Error connecting", Toast.LENGTH_SHORT).show();

        }


        //funcion boton ampliar video
        bt_ampliar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // commit() writes synchronously, so the VIDEO value is stored before the Videos
            // activity is started.
            editor = preferences.edit();
            editor.putString("VIDEO", video);
            editor.commit();
            startActivity(new Intent(Pista3.this, Videos.class));
            }
        });


        //Menu
        menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Nos dirigimos al menu
                Intent in = new Intent(Pista3.this, General.class);
                startActivity(in);
            }
        });

        //Ranking
        ranking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Nos dirigimos al ranking
                Intent in = new Intent(Pista3.this, Rating.class);
                startActivity(in);
            }
        });

        //Pistas
        bt_pistas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        //Bonus
        bonus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Nos dirigimos al bonus
                Intent in = new Intent(Pista3.this, Bonus.class);
                startActivity(in);
            }
        });

        //Ayuda
        ayuda_b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Nos dirigimos a la Ayuda
                Intent in = new Intent(Pista3.this, Ayuda.class);
                startActivity(in);
            }
        });


        comprobar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the server chain. sendRespuesta records completion and, only if it was
                // not cancelled, its onPostExecute launches comprobarBonus.
                new sendRespuesta().execute("");
            }
        });


    }



    /**
     * Posts game id, group id and the current clue or subclue id to the server to record it as
     * done. The response body is read and then discarded.
     */
    private class sendRespuesta extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            // obtenemos la fecha y hora actual
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String currentDateTimeString = dateFormat.format(cal.getTime());

            String url="";

            ArrayList<NameValuePair> postDataParams = new ArrayList<NameValuePair>();
            // The subclue flag picks both the endpoint and the preference key for the id. The id
            // is read fresh from preferences rather than from id_pista.
            if (tipo_subpista_actual.equals("SI")) {
                postDataParams.add(new BasicNameValuePair("id_juego", id_juego));
                postDataParams.add(new BasicNameValuePair("id_grupo", id_grupo));
                postDataParams.add(new BasicNameValuePair("id_pista", preferences.getString("SUBPISTA_ACTUAL", null)));
                url = "http://www.servidor-juego.example/CaminoSantiago/app/nuevo_usuarios_subpistas.php";
            } else {
                postDataParams.add(new BasicNameValuePair("id_juego", id_juego));
                postDataParams.add(new BasicNameValuePair("id_grupo", id_grupo));
                postDataParams.add(new BasicNameValuePair("id_pista", preferences.getString("PISTA_ACTUAL", null)));
                url = "http://www.servidor-juego.example/CaminoSantiago/app/nuevo_usuarios_pistas.php";
            }



            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                // Parameters are sent as a UTF-8 form body, for example
                // id_juego=…&id_grupo=…&id_pista=….
                httppost.setEntity(new UrlEncodedFormEntity(postDataParams, "utf-8"));



                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();

                Log.e("pass 1", "connection success ");
            } catch (Exception e) {
                Log.e("Fail 1", e.toString());
                // Marks the task cancelled, so after doInBackground returns AsyncTask calls
                // onCancelled instead of onPostExecute, and the bonus check never starts.
                cancel(false);
                // el Toast debe mostrarse en el hilo principal
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Invalid IP Address", Toast.LENGTH_LONG).show();
                    }
                });
            }

            try {
                // Reads the body as ISO-8859-1 lines joined without line breaks, through an
                // 8-character buffer.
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
                // Close errors are ignored so that a failed close cannot mask the earlier log
                // output.
                try { is.close(); } catch (Exception e) { }
            }

            return null;
        }



        @Override
        protected void onPostExecute(Boolean result) {

            Log.e("MENSAJE", "FINIQUITO1");
            // Runs on the UI thread after a post that was not cancelled; the bonus check starts
            // only after the completion request has finished.
            new comprobarBonus().execute("");


        }

        @Override
        protected void onCancelled() {


            // Reached when the failed post above called cancel(false); the player stays on this
            // screen.
            Toast.makeText(Pista3.this, "Error de conexión", Toast.LENGTH_SHORT).show();

        }
    }




    @Override
    public void onBackPressed() {

        // Back navigation goes through volver, which starts the list screen explicitly and does
        // not call finish.
        volver();

    }

    /**
     * Picks where to return. A subclue with tipo_subpista "1" goes to the linear subclue list, any
     * other subclue goes to ListadoSubPistas, and a main clue goes to ListadoPistas.
     */
    public void volver() {
        if (tipo_subpista_actual.equals("SI")) {
            if (tipo_subpista.equals("1")) {
                startActivity(new Intent(Pista3.this, ListadoSubPistasLineal.class));
            } else {
                startActivity(new Intent(Pista3.this, ListadoSubPistas.class));
            }
        } else {
            startActivity(new Intent(Pista3.this, ListadoPistas.class));
        }
    }



    /**
     * Asks the server, using only game and group ids, whether a bonus is now available, and keeps
     * the raw reply in servidor for onPostExecute.
     */
    private class comprobarBonus extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            // obtenemos la fecha y hora actual
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String currentDateTimeString = dateFormat.format(cal.getTime());

            ArrayList<NameValuePair> postDataParams = new ArrayList<NameValuePair>();
            postDataParams.add(new BasicNameValuePair("id_juego", id_juego));
            postDataParams.add(new BasicNameValuePair("id_grupo", id_grupo));


            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://www.servidor-juego.example/CaminoSantiago/app/comprobar_bonus.php");
                httppost.setEntity(new UrlEncodedFormEntity(postDataParams, "utf-8"));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();

                Log.e("pass 1", "connection success ");
            } catch (Exception e) {
                // No cancel here, so onPostExecute still runs after a failure and decides using
                // servidor's earlier value.
                Log.e("Fail 1", e.toString());
                // el Toast debe mostrarse en el hilo principal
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
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                // servidor is only overwritten when reading succeeds; otherwise it keeps its
                // previous value, which is "" on first use.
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



        @Override
        protected void onPostExecute(Boolean result) {

            Log.e("MENSAJE", "FINIQUITO1");
            // Case-sensitive exact match with no trimming. Because readLine strips line breaks, a
            // reply of "SI" followed by a newline still matches.
            if (servidor.equals("SI")) {
                // The dialog content is a custom TextView so that it can use the bariol font and
                // centred text.
                TextView claveTV = new TextView(Pista3.this);
                claveTV.setGravity(Gravity.CENTER);
                claveTV.setTextSize(18);
                claveTV.setTypeface(font);
                claveTV.setPadding(5, 5, 5, 10);
                claveTV.setText("CORRECTO\n\nTienes un nuevo objeto disponible en el apartado de inventario");
                new AlertDialog.Builder(Pista3.this).setView(claveTV)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {

                                        volver();

                                    }
                                }).show();
            } else {
                volver();
            }

        }

        @Override
        protected void onCancelled() {

            // This task never calls cancel itself, so this runs only if it is cancelled from
            // outside.
            Toast.makeText(Pista3.this, "Error de conexión", Toast.LENGTH_SHORT).show();

        }
    }


}
