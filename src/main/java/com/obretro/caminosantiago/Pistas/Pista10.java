/*
 * Shows one clue whose text, help, image name and expected answer come from the JSON clue list
 * held in shared preferences, picking the entry by the current clue or sub-clue id and the
 * language index. The player fills four boxes, and a match against the stored answer starts a
 * chain of background tasks. sendRespuesta records the completion on the server, then
 * comprobarBonus asks whether a bonus was earned, then volver returns to the matching list screen.
 * The clue image downloads in the background, and tapping it passes its file name to the Imagen
 * screen through preferences. The network tasks share the fields is, line and servidor.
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
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pista10 extends Activity {

    /**
     * Opened as "MyPreferences" in onCreate; the editor is only created when the image is tapped.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Holds PISTA_ACTUAL, or SUBPISTA_ACTUAL when tipo_pista is "1000"; it is the id searched for
     * in the JSON list.
     */
    String id_pista;
    String id_juego;
    String id_grupo;
    String prueba_realizada;
    String subprueba_realizada;
    String tipo_pista;
    String tipo_subpista;
    String tipo_subpista_actual;
    /**
     * JSON array text in which each object has an "id" plus base and "1"-suffixed localized
     * fields.
     */
    String pistas;
    /**
     * Lowercased when parsed; stays null if no entry matches or the language index is neither 0
     * nor 1, and then no typed answer can equal it.
     */
    String respuesta_correcta;
    String idioma;

    Typeface font;

    Bitmap bmp;

    /**
     * File name relative to the server's pistas folder; used both for the download and for the
     * full-screen Imagen screen.
     */
    String url_imagen;

    /**
     * Shared by both POST tasks: each stores its response stream here and reuses line as the read
     * buffer.
     */
    InputStream is = null;
    String line =null;

    /**
     * Body of the last bonus check; starts empty, so a check that read nothing counts as no bonus.
     */
    String servidor ="";

    EditText respuesta1;
    EditText respuesta2;
    EditText respuesta3;
    EditText respuesta4;

    ImageButton imagen;

    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pista10);

        font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

        context = getApplicationContext();
        // tipo_pista, tipo_subpista_actual, idioma and the matching done flag are dereferenced
        // below, so these keys must be set before this screen starts.
        preferences=context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        id_pista=preferences.getString("PISTA_ACTUAL",null);
        pistas=preferences.getString("PISTAS",null);
        id_juego=preferences.getString("ID_JUEGO",null);
        id_grupo=preferences.getString("ID_GRUPO",null);
        tipo_pista=preferences.getString("TIPO_PISTA_ACTUAL",null);
        tipo_subpista_actual=preferences.getString("TIPO_SUBPISTA_ACTUAL",null);
        tipo_subpista=preferences.getString("TIPO_SUBPISTA",null);

        prueba_realizada=preferences.getString("PRUEBA_REALIZADA",null);
        subprueba_realizada=preferences.getString("SUBPRUEBA_REALIZADA",null);
        idioma=preferences.getString("IDIOMA",null);

        // Clue type "1000" means the entry to show is identified by the sub-clue id instead.
        if(tipo_pista.equals("1000")){
            id_pista=preferences.getString("SUBPISTA_ACTUAL",null);
        }

        ImageView logo = findViewById(R.id.logo);

        TextView pista = findViewById(R.id.pista);
        TextView texto = findViewById(R.id.texto);
        TextView ayuda = findViewById(R.id.ayuda);
        Button b_comprobar = findViewById(R.id.b_comprobar);

        respuesta1= findViewById(R.id.r1);
        respuesta2= findViewById(R.id.r2);
        respuesta3= findViewById(R.id.r3);
        respuesta4= findViewById(R.id.r4);

        imagen = findViewById(R.id.imagen);

        imagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // commit writes synchronously, so the value is already stored when Imagen starts
                // and reads IMAGEN.
                editor=preferences.edit();
                editor.putString("IMAGEN",url_imagen);
                editor.commit();

                Intent intent= new Intent(Pista10.this,Imagen.class);
                startActivity(intent);
            }
        });

        Button b1 = findViewById(R.id.b1);
        Button b2 = findViewById(R.id.b2);
        Button b3 = findViewById(R.id.b3);
        Button b4 = findViewById(R.id.b4);
        Button b5 = findViewById(R.id.b5);

        pista.setTypeface(font);
        texto.setTypeface(font);
        ayuda.setTypeface(font);
        b_comprobar.setTypeface(font);

        respuesta1.setTypeface(font);
        respuesta2.setTypeface(font);
        respuesta3.setTypeface(font);
        respuesta4.setTypeface(font);

        // Hide the answer inputs when this test has already been completed
        if(tipo_subpista_actual.equals("SI")){
            // Sub-clues use their own done flag; plain clues use PRUEBA_REALIZADA. INVISIBLE hides
            // the answer controls but keeps their layout space.
            if(subprueba_realizada.equals("SI")){

                b_comprobar.setVisibility(View.INVISIBLE);

                respuesta1.setVisibility(View.INVISIBLE);
                respuesta2.setVisibility(View.INVISIBLE);
                respuesta3.setVisibility(View.INVISIBLE);
                respuesta4.setVisibility(View.INVISIBLE);
            }
        }
        else{
            if(prueba_realizada.equals("SI")){

                b_comprobar.setVisibility(View.INVISIBLE);

                respuesta1.setVisibility(View.INVISIBLE);
                respuesta2.setVisibility(View.INVISIBLE);
                respuesta3.setVisibility(View.INVISIBLE);
                respuesta4.setVisibility(View.INVISIBLE);
            }
        }

        // Sizes are fractions of the screen width. For a width of 1080: nav buttons 216×216, logo
        // 720, image height 540+180=720, answer boxes 216 wide.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        b1.getLayoutParams().width = width/5;
        b1.getLayoutParams().height = width/5;

        b2.getLayoutParams().width = width/5;
        b2.getLayoutParams().height = width/5;

        b3.getLayoutParams().width = width/5;
        b3.getLayoutParams().height = width/5;

        b4.getLayoutParams().width = width/5;
        b4.getLayoutParams().height = width/5;

        b5.getLayoutParams().width = width/5;
        b5.getLayoutParams().height = width/5;

        logo.getLayoutParams().width = (int)(width/1.5);

        imagen.getLayoutParams().height = (width/2)+(width/6);

        respuesta1.getLayoutParams().width=width/5;
        respuesta2.getLayoutParams().width=width/5;
        respuesta3.getLayoutParams().width=width/5;
        respuesta4.getLayoutParams().width=width/5;

        try {
            // Scans the list linearly for the entry whose "id" equals id_pista.
            JSONArray jsonarray = new JSONArray(pistas);
            for (int i = 0; i < jsonarray.length(); i++) {

                JSONObject jsonobject = jsonarray.getJSONObject(i);
                if(jsonobject.getString("id").equals(id_pista)){

                    // idioma selects which set of localized fields is shown
                    switch (Integer.parseInt(idioma)){

                        // Index 0 uses the unsuffixed fields; index 1 uses the fields ending in
                        // "1". Any other index leaves the texts and answer unset.
                        case 0:

                            pista.setText(jsonobject.getString("pista"));
                            texto.setText(jsonobject.getString("texto"));
                            ayuda.setText(jsonobject.getString("ayuda"));
                            respuesta_correcta=jsonobject.getString("respuesta").toLowerCase();
                            url_imagen=jsonobject.getString("archivo");

                            break;

                        case 1:

                            pista.setText(jsonobject.getString("pista1"));
                            texto.setText(jsonobject.getString("texto1"));
                            ayuda.setText(jsonobject.getString("ayuda1"));
                            respuesta_correcta=jsonobject.getString("respuesta1").toLowerCase();
                            url_imagen=jsonobject.getString("archivo1");

                            break;
                    }

                    // Stops after the first matching id, so a duplicate id later in the list is
                    // ignored.
                    break;
                }
            }
        } catch (JSONException e) {
            // A parse error is only printed, so the screen keeps whatever fields were set before
            // the failure.
            System.out.println("ERROR: " + e.getMessage());
        }

        Log.e("RESP", String.valueOf(respuesta_correcta));
        // Must run after parsing, since the download URL is built from url_imagen.
        new BackGroundImagenes().execute("");

        // b1 to b5 form a navigation bar. b1, b2, b4 and b5 open other screens; b3 has an empty
        // handler.
        b1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent= new Intent(Pista10.this,General.class);

                startActivity(intent);
            }
        });

        b2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent= new Intent(Pista10.this,Rating.class);

                startActivity(intent);
            }
        });

        b3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        b4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent= new Intent(Pista10.this,Bonus.class);

                startActivity(intent);
            }
        });

        b5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent= new Intent(Pista10.this,Ayuda.class);

                startActivity(intent);
            }
        });

        b_comprobar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All four boxes must be non-empty. An empty box shows the same toast as a wrong
                // answer.
                if(respuesta1.getText().length() > 0 && respuesta2.getText().length() > 0 && respuesta3.getText().length() > 0 && respuesta4.getText().length() > 0) {

                    // The pieces are lowercased and joined with no separator, so only the joined
                    // text matters. For the answer "CAMINOS", stored as "caminos", both
                    // "ca|mi|no|s" and "cami|n|o|s" match.
                    String respuesta = respuesta1.getText().toString().toLowerCase()+respuesta2.getText().toString().toLowerCase()+respuesta3.getText().toString().toLowerCase()+respuesta4.getText().toString().toLowerCase();

                    if (respuesta.equals(respuesta_correcta)) {

                        // Starts the chain: record completion, then check for a bonus, then return
                        // to the list.
                        new sendRespuesta().execute("");
                    } else {
                        Toast.makeText(getApplicationContext(), "RESPUESTA INCORRECTA", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), "RESPUESTA INCORRECTA", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Back never pops this screen; it always routes through volver to a list screen.
     */
    @Override
    public void onBackPressed() {

        volver();
    }

    /**
     * Sub-clue with TIPO_SUBPISTA "1" goes to the linear sub-clue list, any other sub-clue to
     * ListadoSubPistas, and a plain clue to ListadoPistas. This screen is not finished.
     */
    public void volver(){

        if(tipo_subpista_actual.equals("SI")){

            if(tipo_subpista.equals("1")){
                startActivity(new Intent(Pista10.this, ListadoSubPistasLineal.class));
            }
            else{
                Intent intent= new Intent(Pista10.this,ListadoSubPistas.class);
                startActivity(intent);
            }
        }
        else {

            Intent intent= new Intent(Pista10.this,ListadoPistas.class);
            startActivity(intent);
        }
    }

    /**
     * POSTs the game and group ids to comprobar_bonus.php and stores the reply in servidor.
     * onPostExecute then decides between the bonus dialog and an immediate return.
     */
    private class comprobarBonus extends AsyncTask< String, Integer, Boolean>
    {
        protected Boolean doInBackground(final String... args)
        {
            String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
            nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));


            try{
                // A failed request here only logs and shows a toast. The task is not cancelled, so
                // onPostExecute still runs.
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://www.camino-server.example/CaminoSantiago/app/comprobar_bonus.php");
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                Log.e("pass 1", "connection success ");
            }catch(Exception e)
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
                // The body is decoded as ISO-8859-1, and lines are appended without separators, so
                // "SI\n" ends up as "SI".
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                servidor = sb.toString();
                Log.e("pass 2", "connection success ");
            }
            catch(Exception e)
            {
                Log.e("Fail 2", e.toString());
            }
            finally {
                // Close errors are swallowed so the task always reaches its return.
                try { is.close(); } catch (Exception e) { }
            }

            return null;
        }

        protected void onPostExecute(Boolean result)
        {
            Log.e("MENSAJE", "FINIQUITO1");

            // Only a reply exactly equal to "SI" shows the bonus dialog. Anything else, including
            // an empty reply, returns at once.
            if(servidor.equals("SI")){

                TextView message=new TextView(Pista10.this);

                message.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

                message.setTextSize(18);

                message.setTypeface(font);

                message.setPadding(5,5,5,10);

                message.setText("CORRECTO"+"\n\n"+"Tienes un nuevo objeto disponible en el apartado de inventario");

                // volver is only called from the OK button, so the list screen opens after the
                // player acknowledges the bonus.
                new AlertDialog.Builder(Pista10.this).setView(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                volver();
                            }
                        }).show();
            }
            else{
                volver();
            }
        }

        @Override
        protected void onCancelled()
        {

            Toast.makeText(Pista10.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the solved clue. The endpoint and the id sent depend on tipo_subpista_actual: the
     * sub-clue endpoint gets SUBPISTA_ACTUAL, the clue endpoint gets PISTA_ACTUAL, both read fresh
     * from preferences.
     */
    private class sendRespuesta extends AsyncTask< String, Integer, Boolean>
    {
        protected Boolean doInBackground(final String... args)
        {
            String url;
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            if(tipo_subpista_actual.equals("SI")){

                nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
                nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));
                nameValuePairs.add(new BasicNameValuePair("id_pista",preferences.getString("SUBPISTA_ACTUAL",null)));

                url="http://www.camino-server.example/CaminoSantiago/app/nuevo_usuarios_subpistas.php";
            }
            else{
                nameValuePairs.add(new BasicNameValuePair("id_juego",id_juego));
                nameValuePairs.add(new BasicNameValuePair("id_grupo",id_grupo));
                nameValuePairs.add(new BasicNameValuePair("id_pista",preferences.getString("PISTA_ACTUAL",null)));

                url="http://www.camino-server.example/CaminoSantiago/app/nuevo_usuarios_pistas.php";
            }

            try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                is = entity.getContent();
                Log.e("pass 1", "connection success ");
            }catch(Exception e)
            {
                Log.e("Fail 1", e.toString());
                // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute. A
                // failed post therefore shows "Error de conexión" and skips both the bonus check
                // and navigation. The background method still runs to its end.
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
                // The reply is read to the end but never stored or checked. Only success or
                // failure of the request affects what follows.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                Log.e("pass 2", "connection success ");
            }catch(Exception e)
            {
                Log.e("Fail 2", e.toString());
            }
            finally {
                try { is.close(); } catch (Exception e) { }
            }

            return null;
        }

        protected void onPostExecute(Boolean result)
        {
            Log.e("MENSAJE", "FINIQUITO1");

            // The bonus check starts only from here, so it always runs after the completion post
            // has finished.
            new comprobarBonus().execute("");
        }

        @Override
        protected void onCancelled()
        {

            Toast.makeText(Pista10.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the clue image from the server's pistas folder and shows it in the image button.
     */
    private class BackGroundImagenes extends AsyncTask<Object, Integer, Boolean>
    {
        protected Boolean doInBackground(Object... params)
        {
            // Cleared first so a bitmap from an earlier run is never shown again.
            bmp = null;

            try
            {
                URL url = new URL("http://www.camino-server.example/CaminoSantiago/app/pistas/"+url_imagen);

                URLConnection con = url.openConnection();

                InputStream in = con.getInputStream();
                // decodeStream gives null for data it cannot decode, and setImageBitmap(null) then
                // leaves the button empty.
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                // On an I/O error the task is cancelled. onPostExecute is skipped, the image is
                // left unchanged and a connection toast appears.
                cancel(false);
            }

            return null;
        }

        protected void onPostExecute(Boolean result)
        {
            Log.e("MENSAJE", "FINIQUITO");

            imagen.setImageBitmap(bmp);
        }

        @Override
        protected void onCancelled()
        {

            Toast.makeText(Pista10.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }
}
