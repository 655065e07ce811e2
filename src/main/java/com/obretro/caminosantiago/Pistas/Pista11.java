/*
 * Runs a spot-the-differences clue. It loads the current clue from the PISTAS JSON kept in shared
 * preferences, downloads its picture into an ImageView sized to 7 by 9 grid cells, and binds 63
 * cell buttons. botones scores a cell view passed to it: it locks the cell and counts a hit or a
 * miss against the clue's answer, a run of two-character codes drawn from correcto. The check
 * button compares the number of differences with hits minus misses. A mismatch clears the grid and
 * the counters; a match starts sendRespuesta, whose onPostExecute starts comprobarBonus, which may
 * show a dialog and then calls volver to open ListadoPistas, ListadoSubPistas or
 * ListadoSubPistasLineal according to two preference flags. All three AsyncTasks return null and
 * pass their results through the activity's fields (is, line, servidor, fondo).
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
import android.view.ViewGroup;
import android.widget.Button;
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
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the UI thread and the three inner AsyncTasks: the tasks write fondo,
 * servidor, is and line on background threads, and the UI callbacks read fondo and servidor
 * afterwards.
 */
public class Pista11  extends Activity {

    /**
     * b1 to b5 are the five navigation buttons, each a fifth of the screen width square. P1 to P63
     * are the grid cells, one per two-character code in correcto, each a ninth of the screen width
     * square.
     */
    Button b1, b2, b3, b4, b5, P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, P13, P14, P15, P16, P17, P18, P19, P20,
            P21, P22, P23, P24, P25, P26, P27, P28, P29, P30, P31, P32, P33, P34, P35, P36, P37, P38, P39, P40,
            P41, P42, P43, P44, P45, P46, P47, P48, P49, P50, P51, P52, P53, P54, P55, P56, P57, P58, P59, P60,
            P61, P62, P63;
    ImageView Img_fondo, logo;
    /**
     * Most of these are read once from shared preferences in onCreate. respuesta_correcta and
     * p_imagen come instead from the matching clue object in the PISTAS JSON.
     */
    String idioma, id_pista, id_juego, pistas, tipo_pista, tipo_subpista, respuesta_correcta, p_imagen, prueba_realizada, subprueba_realizada, tipo_subpista_actual, id_grupo;
    private Context context = null;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Response stream shared by comprobarBonus and sendRespuesta: each task opens it in its first
     * try block, then reads and closes it in the second.
     */
    InputStream is = null;
    /**
     * Scratch variable for the readLine loops in both network tasks.
     */
    String line = null;
    Button b_comprobar;
    /**
     * Reply body from comprobarBonus. Only the exact text SI makes its onPostExecute show the
     * bonus dialog, and the field keeps its earlier value if the request fails.
     */
    String servidor = "";
    String respuesta_provisional="";
    /**
     * Sixty-three two-character codes stored back to back, each a digit 1 to 9 followed by a
     * letter A to G. The cell whose tag is k owns substring(k, k + 2), so tag 0 reads 1A, tag 14
     * reads 2A and tag 124 reads 9G.
     */
    String correcto="1A1B1C1D1E1F1G2A2B2C2D2E2F2G3A3B3C3D3E3F3G4A4B4C4D4E4F4G5A5B5C5D5E5F5G6A6B6C6D6E6F6G7A7B7C7D7E7F7G8A8B8C8D8E8F8G9A9B9C9D9E9F9G";
    /**
     * Counts of locked cells whose code is in the answer (aciertos) and is not (fallos). botones
     * increments them, and a failed check resets both to zero.
     */
    int aciertos=0;
    int fallos=0;
    /**
     * Expected number of differences, the answer length divided by two, set once in onCreate.
     */
    int num_diferencias;

    /**
     * Downloaded picture, assigned on the background thread and shown by onPostExecute. It stays
     * null if the download or the decoding fails.
     */
    Bitmap fondo;
    Typeface font;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pista11);
// Bariol bold from the assets folder is applied to the title, text, help and check button, and
// reused for the bonus dialog text.
font=Typeface.createFromAsset(getAssets(),"fonts/bariol_bold.otf");

        context = getApplicationContext();
        // All clue state comes from the private MyPreferences file. tipo_pista and
        // tipo_subpista_actual must not be null, because equals is called on them here and in
        // volver.
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        id_pista = preferences.getString("PISTA_ACTUAL", null);
        pistas = preferences.getString("PISTAS", null);
        id_juego = preferences.getString("ID_JUEGO", null);
        id_grupo = preferences.getString("ID_GRUPO", null);
        tipo_pista = preferences.getString("TIPO_PISTA_ACTUAL", null); //INDICA SI LA PISTA ACTUAL ES PRINCIPAL O SUBPISTA
        tipo_subpista_actual = preferences.getString("TIPO_SUBPISTA_ACTUAL", null); // INDICA SI ESTOY DENTRO DE UNA SUBPISTA O NO.
        tipo_subpista = preferences.getString("TIPO_SUBPISTA", null); // INDICA SI ESTOY DENTRO DE UNA SUBPISTA LINEAL O NO
        prueba_realizada = preferences.getString("PRUEBA_REALIZADA", null);
        subprueba_realizada = preferences.getString("SUBPRUEBA_REALIZADA", null);
        idioma = preferences.getString("IDIOMA", null);
        // When the type is 1000, the id searched in PISTAS switches from PISTA_ACTUAL to
        // SUBPISTA_ACTUAL.
        if(tipo_pista.equals("1000")){
            id_pista = preferences.getString("SUBPISTA_ACTUAL", null);
        }

        // The title, text and help views stay local because they are filled only once, from the
        // JSON below.
        logo=(ImageView)findViewById(R.id.logo);
        TextView pnombre=(TextView)findViewById(R.id.pista);
        TextView texto=(TextView)findViewById(R.id.texto);
        TextView ayuda=(TextView)findViewById(R.id.ayuda);
        b_comprobar=(Button)findViewById(R.id.b_comprobar);

        // The five navigation buttons; each gets its own click listener further down.
        b1=(Button)findViewById(R.id.b1);
        b2=(Button)findViewById(R.id.b2);
        b3 = (Button) findViewById(R.id.b3);
        b4 = (Button) findViewById(R.id.b4);
        b5 = (Button) findViewById(R.id.b5);
        Img_fondo = (ImageView) findViewById(R.id.img_fondo);

        pnombre.setTypeface(font);
        texto.setTypeface(font);
        ayuda.setTypeface(font);
        b_comprobar.setTypeface(font);

        // The 63 grid cells, bound one by one; the tags set next tie each cell to its code in
        // correcto.
        P1 = (Button) findViewById(R.id.b_p1);
        P2 = (Button) findViewById(R.id.b_p2);
        P3 = (Button) findViewById(R.id.b_p3);
        P4 = (Button) findViewById(R.id.b_p4);
        P5 = (Button) findViewById(R.id.b_p5);
        P6 = (Button) findViewById(R.id.b_p6);
        P7 = (Button) findViewById(R.id.b_p7);
        P8 = (Button) findViewById(R.id.b_p8);
        P9 = (Button) findViewById(R.id.b_p9);
        P10 = (Button) findViewById(R.id.b_p10);
        P11 = (Button) findViewById(R.id.b_p11);
        P12 = (Button) findViewById(R.id.b_p12);
        P13 = (Button) findViewById(R.id.b_p13);
        P14 = (Button) findViewById(R.id.b_p14);
        P15 = (Button) findViewById(R.id.b_p15);
        P16 = (Button) findViewById(R.id.b_p16);
        P17 = (Button) findViewById(R.id.b_p17);
        P18 = (Button) findViewById(R.id.b_p18);
        P19 = (Button) findViewById(R.id.b_p19);
        P20 = (Button) findViewById(R.id.b_p20);
        P21 = (Button) findViewById(R.id.b_p21);
        P22 = (Button) findViewById(R.id.b_p22);
        P23 = (Button) findViewById(R.id.b_p23);
        P24 = (Button) findViewById(R.id.b_p24);
        P25 = (Button) findViewById(R.id.b_p25);
        P26 = (Button) findViewById(R.id.b_p26);
        P27 = (Button) findViewById(R.id.b_p27);
        P28 = (Button) findViewById(R.id.b_p28);
        P29 = (Button) findViewById(R.id.b_p29);
        P30 = (Button) findViewById(R.id.b_p30);
        P31 = (Button) findViewById(R.id.b_p31);
        P32 = (Button) findViewById(R.id.b_p32);
        P33 = (Button) findViewById(R.id.b_p33);
        P34 = (Button) findViewById(R.id.b_p34);
        P35 = (Button) findViewById(R.id.b_p35);
        P36 = (Button) findViewById(R.id.b_p36);
        P37 = (Button) findViewById(R.id.b_p37);
        P38 = (Button) findViewById(R.id.b_p38);
        P39 = (Button) findViewById(R.id.b_p39);
        P40 = (Button) findViewById(R.id.b_p40);
        P41 = (Button) findViewById(R.id.b_p41);
        P42 = (Button) findViewById(R.id.b_p42);
        P43 = (Button) findViewById(R.id.b_p43);
        P44 = (Button) findViewById(R.id.b_p44);
        P45 = (Button) findViewById(R.id.b_p45);
        P46 = (Button) findViewById(R.id.b_p46);
        P47 = (Button) findViewById(R.id.b_p47);
        P48 = (Button) findViewById(R.id.b_p48);
        P49 = (Button) findViewById(R.id.b_p49);
        P50 = (Button) findViewById(R.id.b_p50);
        P51 = (Button) findViewById(R.id.b_p51);
        P52 = (Button) findViewById(R.id.b_p52);
        P53 = (Button) findViewById(R.id.b_p53);
        P54 = (Button) findViewById(R.id.b_p54);
        P55 = (Button) findViewById(R.id.b_p55);
        P56 = (Button) findViewById(R.id.b_p56);
        P57 = (Button) findViewById(R.id.b_p57);
        P58 = (Button) findViewById(R.id.b_p58);
        P59 = (Button) findViewById(R.id.b_p59);
        P60 = (Button) findViewById(R.id.b_p60);
        P61 = (Button) findViewById(R.id.b_p61);
        P62 = (Button) findViewById(R.id.b_p62);
        P63 = (Button) findViewById(R.id.b_p63);

        // Cada casilla guarda su posicion dentro de "correcto"
        P1.setTag(0);
        // Cell Pn gets the tag 2 × (n − 1): P2 gets 2 and reads 1B, P8 gets 14 and reads 2A.
        // botones switches on these exact values, so a new or renumbered cell needs matching
        // entries in both places.
        P2.setTag(2);
        P3.setTag(4);
        P4.setTag(6);
        P5.setTag(8);
        P6.setTag(10);
        P7.setTag(12);
        P8.setTag(14);
        P9.setTag(16);
        P10.setTag(18);
        P11.setTag(20);
        P12.setTag(22);
        P13.setTag(24);
        P14.setTag(26);
        P15.setTag(28);
        P16.setTag(30);
        P17.setTag(32);
        P18.setTag(34);
        P19.setTag(36);
        P20.setTag(38);
        P21.setTag(40);
        P22.setTag(42);
        P23.setTag(44);
        P24.setTag(46);
        P25.setTag(48);
        P26.setTag(50);
        P27.setTag(52);
        P28.setTag(54);
        P29.setTag(56);
        P30.setTag(58);
        P31.setTag(60);
        P32.setTag(62);
        P33.setTag(64);
        P34.setTag(66);
        P35.setTag(68);
        P36.setTag(70);
        P37.setTag(72);
        P38.setTag(74);
        P39.setTag(76);
        P40.setTag(78);
        P41.setTag(80);
        P42.setTag(82);
        P43.setTag(84);
        P44.setTag(86);
        P45.setTag(88);
        P46.setTag(90);
        P47.setTag(92);
        P48.setTag(94);
        P49.setTag(96);
        P50.setTag(98);
        P51.setTag(100);
        P52.setTag(102);
        P53.setTag(104);
        P54.setTag(106);
        P55.setTag(108);
        P56.setTag(110);
        P57.setTag(112);
        P58.setTag(114);
        P59.setTag(116);
        P60.setTag(118);
        P61.setTag(120);
        P62.setTag(122);
        P63.setTag(124);

        // Every button and cell size below is a whole-pixel fraction of the current screen width,
        // so the layout scales with the device.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        /////DEFINO EL TAMAÑO DE CADA BOTON /////
        ViewGroup.LayoutParams params = b1.getLayoutParams();
        // params is b1's own LayoutParams object, so setting params.width sizes b1. On a
        // 1080-pixel-wide screen each navigation button becomes 216 by 216.
        params.width = screenWidth / 5;
        b1.getLayoutParams().height = screenWidth / 5;
        b2.getLayoutParams().width = screenWidth / 5;
        b2.getLayoutParams().height = screenWidth / 5;
        b3.getLayoutParams().width = screenWidth / 5;
        b3.getLayoutParams().height = screenWidth / 5;
        b4.getLayoutParams().width = screenWidth / 5;
        b4.getLayoutParams().height = screenWidth / 5;
        b5.getLayoutParams().width = screenWidth / 5;
        b5.getLayoutParams().height = screenWidth / 5;
        // The logo spans two thirds of the width, cast down from a double: 720 pixels on a
        // 1080-pixel screen.
        logo.getLayoutParams().width = (int)(screenWidth/1.5);

        // The cells follow the same pattern: paramsP is P1's LayoutParams. With integer division a
        // 1080-pixel screen gives 120-pixel squares, and a 1000-pixel screen gives 111.
        ViewGroup.LayoutParams paramsP = P1.getLayoutParams();
        paramsP.width = screenWidth / 9;
        P1.getLayoutParams().height = screenWidth / 9;
        P2.getLayoutParams().width = screenWidth / 9;
        P2.getLayoutParams().height = screenWidth / 9;
        P3.getLayoutParams().width = screenWidth / 9;
        P3.getLayoutParams().height = screenWidth / 9;
        P4.getLayoutParams().width = screenWidth / 9;
        P4.getLayoutParams().height = screenWidth / 9;
        P5.getLayoutParams().width = screenWidth / 9;
        P5.getLayoutParams().height = screenWidth / 9;
        P6.getLayoutParams().width = screenWidth / 9;
        P6.getLayoutParams().height = screenWidth / 9;
        P7.getLayoutParams().width = screenWidth / 9;
        P7.getLayoutParams().height = screenWidth / 9;
        P8.getLayoutParams().width = screenWidth / 9;
        P8.getLayoutParams().height = screenWidth / 9;
        P9.getLayoutParams().width = screenWidth / 9;
        P9.getLayoutParams().height = screenWidth / 9;
        P10.getLayoutParams().width = screenWidth / 9;
        P10.getLayoutParams().height = screenWidth / 9;
        P11.getLayoutParams().width = screenWidth / 9;
        P11.getLayoutParams().height = screenWidth / 9;
        P12.getLayoutParams().width = screenWidth / 9;
        P12.getLayoutParams().height = screenWidth / 9;
        P13.getLayoutParams().width = screenWidth / 9;
        P13.getLayoutParams().height = screenWidth / 9;
        P14.getLayoutParams().width = screenWidth / 9;
        P14.getLayoutParams().height = screenWidth / 9;
        P15.getLayoutParams().width = screenWidth / 9;
        P15.getLayoutParams().height = screenWidth / 9;
        P16.getLayoutParams().width = screenWidth / 9;
        P16.getLayoutParams().height = screenWidth / 9;
        P17.getLayoutParams().width = screenWidth / 9;
        P17.getLayoutParams().height = screenWidth / 9;
        P18.getLayoutParams().width = screenWidth / 9;
        P18.getLayoutParams().height = screenWidth / 9;
        P19.getLayoutParams().width = screenWidth / 9;
        P19.getLayoutParams().height = screenWidth / 9;
        P20.getLayoutParams().width = screenWidth / 9;
        P20.getLayoutParams().height = screenWidth / 9;
        P21.getLayoutParams().width = screenWidth / 9;
        P21.getLayoutParams().height = screenWidth / 9;
        P22.getLayoutParams().width = screenWidth / 9;
        P22.getLayoutParams().height = screenWidth / 9;
        P23.getLayoutParams().width = screenWidth / 9;
        P23.getLayoutParams().height = screenWidth / 9;
        P24.getLayoutParams().width = screenWidth / 9;
        P24.getLayoutParams().height = screenWidth / 9;
        P25.getLayoutParams().width = screenWidth / 9;
        P25.getLayoutParams().height = screenWidth / 9;
        P26.getLayoutParams().width = screenWidth / 9;
        P26.getLayoutParams().height = screenWidth / 9;
        P27.getLayoutParams().width = screenWidth / 9;
        P27.getLayoutParams().height = screenWidth / 9;
        P28.getLayoutParams().width = screenWidth / 9;
        P28.getLayoutParams().height = screenWidth / 9;
        P29.getLayoutParams().width = screenWidth / 9;
        P29.getLayoutParams().height = screenWidth / 9;
        P30.getLayoutParams().width = screenWidth / 9;
        P30.getLayoutParams().height = screenWidth / 9;
        P31.getLayoutParams().width = screenWidth / 9;
        P31.getLayoutParams().height = screenWidth / 9;
        P32.getLayoutParams().width = screenWidth / 9;
        P32.getLayoutParams().height = screenWidth / 9;
        P33.getLayoutParams().width = screenWidth / 9;
        P33.getLayoutParams().height = screenWidth / 9;
        P34.getLayoutParams().width = screenWidth / 9;
        P34.getLayoutParams().height = screenWidth / 9;
        P35.getLayoutParams().width = screenWidth / 9;
        P35.getLayoutParams().height = screenWidth / 9;
        P36.getLayoutParams().width = screenWidth / 9;
        P36.getLayoutParams().height = screenWidth / 9;
        P37.getLayoutParams().width = screenWidth / 9;
        P37.getLayoutParams().height = screenWidth / 9;
        P38.getLayoutParams().width = screenWidth / 9;
        P38.getLayoutParams().height = screenWidth / 9;
        P39.getLayoutParams().width = screenWidth / 9;
        P39.getLayoutParams().height = screenWidth / 9;
        P40.getLayoutParams().width = screenWidth / 9;
        P40.getLayoutParams().height = screenWidth / 9;
        P41.getLayoutParams().width = screenWidth / 9;
        P41.getLayoutParams().height = screenWidth / 9;
        P42.getLayoutParams().width = screenWidth / 9;
        P42.getLayoutParams().height = screenWidth / 9;
        P43.getLayoutParams().width = screenWidth / 9;
        P43.getLayoutParams().height = screenWidth / 9;
        P44.getLayoutParams().width = screenWidth / 9;
        P44.getLayoutParams().height = screenWidth / 9;
        P45.getLayoutParams().width = screenWidth / 9;
        P45.getLayoutParams().height = screenWidth / 9;
        P46.getLayoutParams().width = screenWidth / 9;
        P46.getLayoutParams().height = screenWidth / 9;
        P47.getLayoutParams().width = screenWidth / 9;
        P47.getLayoutParams().height = screenWidth / 9;
        P48.getLayoutParams().width = screenWidth / 9;
        P48.getLayoutParams().height = screenWidth / 9;
        P49.getLayoutParams().width = screenWidth / 9;
        P49.getLayoutParams().height = screenWidth / 9;
        P50.getLayoutParams().width = screenWidth / 9;
        P50.getLayoutParams().height = screenWidth / 9;
        P51.getLayoutParams().width = screenWidth / 9;
        P51.getLayoutParams().height = screenWidth / 9;
        P52.getLayoutParams().width = screenWidth / 9;
        P52.getLayoutParams().height = screenWidth / 9;
        P53.getLayoutParams().width = screenWidth / 9;
        P53.getLayoutParams().height = screenWidth / 9;
        P54.getLayoutParams().width = screenWidth / 9;
        P54.getLayoutParams().height = screenWidth / 9;
        P55.getLayoutParams().width = screenWidth / 9;
        P55.getLayoutParams().height = screenWidth / 9;
        P56.getLayoutParams().width = screenWidth / 9;
        P56.getLayoutParams().height = screenWidth / 9;
        P57.getLayoutParams().width = screenWidth / 9;
        P57.getLayoutParams().height = screenWidth / 9;
        P58.getLayoutParams().width = screenWidth / 9;
        P58.getLayoutParams().height = screenWidth / 9;
        P59.getLayoutParams().width = screenWidth / 9;
        P59.getLayoutParams().height = screenWidth / 9;
        P60.getLayoutParams().width = screenWidth / 9;
        P60.getLayoutParams().height = screenWidth / 9;
        P61.getLayoutParams().width = screenWidth / 9;
        P61.getLayoutParams().height = screenWidth / 9;
        P62.getLayoutParams().width = screenWidth / 9;
        P62.getLayoutParams().height = screenWidth / 9;
        P63.getLayoutParams().width = screenWidth / 9;
        P63.getLayoutParams().height = screenWidth / 9;

        // The picture is sized to exactly 7 cells wide and 9 cells tall, 840 by 1080 with a
        // 120-pixel cell, matching the 7 × 9 = 63 cell grid.
        Img_fondo.getLayoutParams().width=P1.getLayoutParams().width*7;
        Img_fondo.getLayoutParams().height=P1.getLayoutParams().height*9;

        // Linear search of the PISTAS array for the object whose id string equals id_pista. The
        // first match fills the views and answer fields, then the inner break stops the loop.
        try {
            JSONArray jsonArray = new JSONArray(pistas);
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject j = jsonArray.getJSONObject(i);
                if(j.getString("id").equals(id_pista)){
                    // idioma must be 0 or 1: 0 reads the plain keys and 1 the keys suffixed with
                    // 1. Any other number matches no case, which leaves respuesta_correcta and
                    // p_imagen null.
                    switch (Integer.parseInt(idioma)) {
                        case 0:
                            pnombre.setText(j.getString("pista"));
                            texto.setText(j.getString("texto"));
                            ayuda.setText(j.getString("ayuda"));
                            // Lowercasing the answer here, and the cell code in botones, makes 1A
                            // and 1a match.
                            respuesta_correcta=j.getString("respuesta").toLowerCase();
                            p_imagen=j.getString("archivo");
                            break;
                        case 1:
                            pnombre.setText(j.getString("pista1"));
                            texto.setText(j.getString("texto1"));
                            ayuda.setText(j.getString("ayuda1"));
                            respuesta_correcta=j.getString("respuesta1").toLowerCase();
                            p_imagen=j.getString("archivo1");
                            break;
                    }
                    break;
                }
            }
        }catch (JSONException e){
            // A parse error is only printed and the activity carries on. respuesta_correcta then
            // stays null unless it was set before the error.
            System.out.println("ERROR: " + e.getMessage());
        }

        // Each difference is one two-character code, so an answer of 1a3c5g gives 3. This needs
        // respuesta_correcta to have been found above.
        num_diferencias=respuesta_correcta.length()/2;

        Log.e("RESP", String.valueOf(respuesta_correcta));
        Log.e("NUM DIFERENCIAS", ""+num_diferencias);

        // The picture loads in the background after p_imagen is set; the grid can be tapped before
        // it arrives.
        BackGroundImagenes imagenes= new BackGroundImagenes();
        imagenes.execute("");

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation button starts its screen on top of this one without calling
                // finish.
                Intent intent = new Intent(Pista11.this, General.class);
                startActivity(intent);
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Pista11.this, Rating.class);
                startActivity(intent);
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Pista11.this, Bonus.class);
                startActivity(intent);
            }
        });

        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Pista11.this, Ayuda.class);
                startActivity(intent);

            }
        });

        // The check passes only when hits minus misses equals the number of differences; any other
        // result wipes the board so the player starts over.
        b_comprobar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Worked cases with 3 differences: 3 hits and 0 misses gives 3 and submits; 2 hits
                // gives 2 and resets. Each miss cancels one hit, so 3 hits and 1 miss gives 2 and
                // resets.
                if(num_diferencias==aciertos-fallos) {
                    // Submitting leaves the cells locked and the counters as they are; the chain
                    // sendRespuesta, comprobarBonus, volver then takes the player away.
                    sendRespuesta conexion =new sendRespuesta();
                    conexion.execute("");
                }else{
                    // The reset makes every cell tappable and blank again, undoing the locks and
                    // ok1 backgrounds set by botones.
                    Toast.makeText(getApplicationContext(),"NO SON TODAS LAS DIFERENCIAS", Toast.LENGTH_LONG).show();

                    P1.setClickable(true);
                    P2.setClickable(true);
                    P3.setClickable(true);
                    P4.setClickable(true);
                    P5.setClickable(true);
                    P6.setClickable(true);
                    P7.setClickable(true);
                    P8.setClickable(true);
                    P9.setClickable(true);
                    P10.setClickable(true);
                    P11.setClickable(true);
                    P12.setClickable(true);
                    P13.setClickable(true);
                    P14.setClickable(true);
                    P15.setClickable(true);
                    P16.setClickable(true);
                    P17.setClickable(true);
                    P18.setClickable(true);
                    P19.setClickable(true);
                    P20.setClickable(true);
                    P21.setClickable(true);
                    P22.setClickable(true);
                    P23.setClickable(true);
                    P24.setClickable(true);
                    P25.setClickable(true);
                    P26.setClickable(true);
                    P27.setClickable(true);
                    P28.setClickable(true);
                    P29.setClickable(true);
                    P30.setClickable(true);
                    P31.setClickable(true);
                    P32.setClickable(true);
                    P33.setClickable(true);
                    P34.setClickable(true);
                    P35.setClickable(true);
                    P36.setClickable(true);
                    P37.setClickable(true);
                    P38.setClickable(true);
                    P39.setClickable(true);
                    P40.setClickable(true);
                    P41.setClickable(true);
                    P42.setClickable(true);
                    P43.setClickable(true);
                    P44.setClickable(true);
                    P45.setClickable(true);
                    P46.setClickable(true);
                    P47.setClickable(true);
                    P48.setClickable(true);
                    P49.setClickable(true);
                    P50.setClickable(true);
                    P51.setClickable(true);
                    P52.setClickable(true);
                    P53.setClickable(true);
                    P54.setClickable(true);
                    P55.setClickable(true);
                    P56.setClickable(true);
                    P57.setClickable(true);
                    P58.setClickable(true);
                    P59.setClickable(true);
                    P60.setClickable(true);
                    P61.setClickable(true);
                    P62.setClickable(true);
                    P63.setClickable(true);

                    // Resource id 0 removes the background, which clears the ok1 mark.
                    P1.setBackgroundResource(0);
                    P2.setBackgroundResource(0);
                    P3.setBackgroundResource(0);
                    P4.setBackgroundResource(0);
                    P5.setBackgroundResource(0);
                    P6.setBackgroundResource(0);
                    P7.setBackgroundResource(0);
                    P8.setBackgroundResource(0);
                    P9.setBackgroundResource(0);
                    P10.setBackgroundResource(0);
                    P11.setBackgroundResource(0);
                    P12.setBackgroundResource(0);
                    P13.setBackgroundResource(0);
                    P14.setBackgroundResource(0);
                    P15.setBackgroundResource(0);
                    P16.setBackgroundResource(0);
                    P17.setBackgroundResource(0);
                    P18.setBackgroundResource(0);
                    P19.setBackgroundResource(0);
                    P20.setBackgroundResource(0);
                    P21.setBackgroundResource(0);
                    P22.setBackgroundResource(0);
                    P23.setBackgroundResource(0);
                    P24.setBackgroundResource(0);
                    P25.setBackgroundResource(0);
                    P26.setBackgroundResource(0);
                    P27.setBackgroundResource(0);
                    P28.setBackgroundResource(0);
                    P29.setBackgroundResource(0);
                    P30.setBackgroundResource(0);
                    P31.setBackgroundResource(0);
                    P32.setBackgroundResource(0);
                    P33.setBackgroundResource(0);
                    P34.setBackgroundResource(0);
                    P35.setBackgroundResource(0);
                    P36.setBackgroundResource(0);
                    P37.setBackgroundResource(0);
                    P38.setBackgroundResource(0);
                    P39.setBackgroundResource(0);
                    P40.setBackgroundResource(0);
                    P41.setBackgroundResource(0);
                    P42.setBackgroundResource(0);
                    P43.setBackgroundResource(0);
                    P44.setBackgroundResource(0);
                    P45.setBackgroundResource(0);
                    P46.setBackgroundResource(0);
                    P47.setBackgroundResource(0);
                    P48.setBackgroundResource(0);
                    P49.setBackgroundResource(0);
                    P50.setBackgroundResource(0);
                    P51.setBackgroundResource(0);
                    P52.setBackgroundResource(0);
                    P53.setBackgroundResource(0);
                    P54.setBackgroundResource(0);
                    P55.setBackgroundResource(0);
                    P56.setBackgroundResource(0);
                    P57.setBackgroundResource(0);
                    P58.setBackgroundResource(0);
                    P59.setBackgroundResource(0);
                    P60.setBackgroundResource(0);
                    P61.setBackgroundResource(0);
                    P62.setBackgroundResource(0);
                    P63.setBackgroundResource(0);

                    // Cell text is cleared as well, although botones itself only sets a
                    // background.
                    P1.setText("");
                    P2.setText("");
                    P3.setText("");
                    P4.setText("");
                    P5.setText("");
                    P6.setText("");
                    P7.setText("");
                    P8.setText("");
                    P9.setText("");
                    P10.setText("");
                    P11.setText("");
                    P12.setText("");
                    P13.setText("");
                    P14.setText("");
                    P15.setText("");
                    P16.setText("");
                    P17.setText("");
                    P18.setText("");
                    P19.setText("");
                    P20.setText("");
                    P21.setText("");
                    P22.setText("");
                    P23.setText("");
                    P24.setText("");
                    P25.setText("");
                    P26.setText("");
                    P27.setText("");
                    P28.setText("");
                    P29.setText("");
                    P30.setText("");
                    P31.setText("");
                    P32.setText("");
                    P33.setText("");
                    P34.setText("");
                    P35.setText("");
                    P36.setText("");
                    P37.setText("");
                    P38.setText("");
                    P39.setText("");
                    P40.setText("");
                    P41.setText("");
                    P42.setText("");
                    P43.setText("");
                    P44.setText("");
                    P45.setText("");
                    P46.setText("");
                    P47.setText("");
                    P48.setText("");
                    P49.setText("");
                    P50.setText("");
                    P51.setText("");
                    P52.setText("");
                    P53.setText("");
                    P54.setText("");
                    P55.setText("");
                    P56.setText("");
                    P57.setText("");
                    P58.setText("");
                    P59.setText("");
                    P60.setText("");
                    P61.setText("");
                    P62.setText("");
                    P63.setText("");

                    // The counters return to zero along with the cells, so the next round counts
                    // from a clean grid; resetting only one of them would skew aciertos minus
                    // fallos.
                    aciertos=0;
                    fallos=0;
                }
            }
        });
    }

    /**
     * Scores one tapped cell. Its tag gives the start of its code in correcto; the matching cell
     * gets the ok1 background and is locked so it cannot be counted twice; then the code decides
     * between a hit and a miss.
     */
    public void botones(View v){
        // The tag must be the Integer set in onCreate; a view without one makes this unboxing
        // throw.
        int inicio=(int)v.getTag();
        // fin is exclusive, so the slice is always two characters. For example, inicio 20 gives
        // substring(20, 22), which is 2D, and inicio 28 gives 3A.
        int fin=inicio+2;

        // The switch only marks and locks the cell. Every tapped cell gets the same ok1 mark
        // whether it turns out a hit or a miss, so the screen does not reveal the result.
        switch (inicio) {
            case 0:
                P1.setBackgroundResource(R.drawable.ok1);
                P1.setClickable(false);
                break;
            case 2:
                P2.setBackgroundResource(R.drawable.ok1);
                P2.setClickable(false);
                break;
            case 4:
                P3.setBackgroundResource(R.drawable.ok1);
                P3.setClickable(false);
                break;
            case 6:
                P4.setBackgroundResource(R.drawable.ok1);
                P4.setClickable(false);
                break;
            case 8:
                P5.setBackgroundResource(R.drawable.ok1);
                P5.setClickable(false);
                break;
            case 10:
                P6.setBackgroundResource(R.drawable.ok1);
                P6.setClickable(false);
                break;
            case 12:
                P7.setBackgroundResource(R.drawable.ok1);
                P7.setClickable(false);
                break;
            case 14:
                P8.setBackgroundResource(R.drawable.ok1);
                P8.setClickable(false);
                break;
            case 16:
                P9.setBackgroundResource(R.drawable.ok1);
                P9.setClickable(false);
                break;
            case 18:
                P10.setBackgroundResource(R.drawable.ok1);
                P10.setClickable(false);
                break;
            case 20:
                P11.setBackgroundResource(R.drawable.ok1);
                P11.setClickable(false);
                break;
            case 22:
                P12.setBackgroundResource(R.drawable.ok1);
                P12.setClickable(false);
                break;
            case 24:
                P13.setBackgroundResource(R.drawable.ok1);
                P13.setClickable(false);
                break;
            case 26:
                P14.setBackgroundResource(R.drawable.ok1);
                P14.setClickable(false);
                break;
            case 28:
                P15.setBackgroundResource(R.drawable.ok1);
                P15.setClickable(false);
                break;
            case 30:
                P16.setBackgroundResource(R.drawable.ok1);
                P16.setClickable(false);
                break;
            case 32:
                P17.setBackgroundResource(R.drawable.ok1);
                P17.setClickable(false);
                break;
            case 34:
                P18.setBackgroundResource(R.drawable.ok1);
                P18.setClickable(false);
                break;
            case 36:
                P19.setBackgroundResource(R.drawable.ok1);
                P19.setClickable(false);
                break;
            case 38:
                P20.setBackgroundResource(R.drawable.ok1);
                P20.setClickable(false);
                break;
            case 40:
                P21.setBackgroundResource(R.drawable.ok1);
                P21.setClickable(false);
                break;
            case 42:
                P22.setBackgroundResource(R.drawable.ok1);
                P22.setClickable(false);
                break;
            case 44:
                P23.setBackgroundResource(R.drawable.ok1);
                P23.setClickable(false);
                break;
            case 46:
                P24.setBackgroundResource(R.drawable.ok1);
                P24.setClickable(false);
                break;
            case 48:
                P25.setBackgroundResource(R.drawable.ok1);
                P25.setClickable(false);
                break;
            case 50:
                P26.setBackgroundResource(R.drawable.ok1);
                P26.setClickable(false);
                break;
            case 52:
                P27.setBackgroundResource(R.drawable.ok1);
                P27.setClickable(false);
                break;
            case 54:
                P28.setBackgroundResource(R.drawable.ok1);
                P28.setClickable(false);
                break;
            case 56:
                P29.setBackgroundResource(R.drawable.ok1);
                P29.setClickable(false);
                break;
            case 58:
                P30.setBackgroundResource(R.drawable.ok1);
                P30.setClickable(false);
                break;
            case 60:
                P31.setBackgroundResource(R.drawable.ok1);
                P31.setClickable(false);
                break;
            case 62:
                P32.setBackgroundResource(R.drawable.ok1);
                P32.setClickable(false);
                break;
            case 64:
                P33.setBackgroundResource(R.drawable.ok1);
                P33.setClickable(false);
                break;
            case 66:
                P34.setBackgroundResource(R.drawable.ok1);
                P34.setClickable(false);
                break;
            case 68:
                P35.setBackgroundResource(R.drawable.ok1);
                P35.setClickable(false);
                break;
            case 70:
                P36.setBackgroundResource(R.drawable.ok1);
                P36.setClickable(false);
                break;
            case 72:
                P37.setBackgroundResource(R.drawable.ok1);
                P37.setClickable(false);
                break;
            case 74:
                P38.setBackgroundResource(R.drawable.ok1);
                P38.setClickable(false);
                break;
            case 76:
                P39.setBackgroundResource(R.drawable.ok1);
                P39.setClickable(false);
                break;
            case 78:
                P40.setBackgroundResource(R.drawable.ok1);
                P40.setClickable(false);
                break;
            case 80:
                P41.setBackgroundResource(R.drawable.ok1);
                P41.setClickable(false);
                break;
            case 82:
                P42.setBackgroundResource(R.drawable.ok1);
                P42.setClickable(false);
                break;
            case 84:
                P43.setBackgroundResource(R.drawable.ok1);
                P43.setClickable(false);
                break;
            case 86:
                P44.setBackgroundResource(R.drawable.ok1);
                P44.setClickable(false);
                break;
            case 88:
                P45.setBackgroundResource(R.drawable.ok1);
                P45.setClickable(false);
                break;
            case 90:
                P46.setBackgroundResource(R.drawable.ok1);
                P46.setClickable(false);
                break;
            case 92:
                P47.setBackgroundResource(R.drawable.ok1);
                P47.setClickable(false);
                break;
            case 94:
                P48.setBackgroundResource(R.drawable.ok1);
                P48.setClickable(false);
                break;
            case 96:
                P49.setBackgroundResource(R.drawable.ok1);
                P49.setClickable(false);
                break;
            case 98:
                P50.setBackgroundResource(R.drawable.ok1);
                P50.setClickable(false);
                break;
            case 100:
                P51.setBackgroundResource(R.drawable.ok1);
                P51.setClickable(false);
                break;
            case 102:
                P52.setBackgroundResource(R.drawable.ok1);
                P52.setClickable(false);
                break;
            case 104:
                P53.setBackgroundResource(R.drawable.ok1);
                P53.setClickable(false);
                break;
            case 106:
                P54.setBackgroundResource(R.drawable.ok1);
                P54.setClickable(false);
                break;
            case 108:
                P55.setBackgroundResource(R.drawable.ok1);
                P55.setClickable(false);
                break;
            case 110:
                P56.setBackgroundResource(R.drawable.ok1);
                P56.setClickable(false);
                break;
            case 112:
                P57.setBackgroundResource(R.drawable.ok1);
                P57.setClickable(false);
                break;
            case 114:
                P58.setBackgroundResource(R.drawable.ok1);
                P58.setClickable(false);
                break;
            case 116:
                P59.setBackgroundResource(R.drawable.ok1);
                P59.setClickable(false);
                break;
            case 118:
                P60.setBackgroundResource(R.drawable.ok1);
                P60.setClickable(false);
                break;
            case 120:
                P61.setBackgroundResource(R.drawable.ok1);
                P61.setClickable(false);
                break;
            case 122:
                P62.setBackgroundResource(R.drawable.ok1);
                P62.setClickable(false);
                break;
            case 124:
                P63.setBackgroundResource(R.drawable.ok1);
                P63.setClickable(false);
                break;
        }
        // This is a substring search over the whole answer. With the answer 1a3c, tapping P1 (1a)
        // counts a hit and tapping P2 (1b) counts a miss.
        if(respuesta_correcta.contains(correcto.substring(inicio, fin).toLowerCase())){
            aciertos++;
        }else{
            fallos++;
        }
        Log.e("ACIERTOS", ""+aciertos);
        Log.e("FALLOS", ""+fallos);
    }

    /**
     * Back does not just close this screen; it starts the matching list screen through volver.
     */
    @Override
    public void onBackPressed() {
        volver();
    }

    /**
     * Routing: tipo_subpista_actual SI with tipo_subpista 1 opens ListadoSubPistasLineal, SI with
     * any other value opens ListadoSubPistas, and anything other than SI opens ListadoPistas.
     * tipo_subpista must be non-null whenever the first flag is SI.
     */
    public void volver(){
        if(tipo_subpista_actual.equals("SI")) { // ESTAMOS EN UNA SUBPISTA
            if (tipo_subpista.equals("1")) { // VAMOS AL LISTADO CORRESPONDIENTE
                Intent intent = new Intent(this, ListadoSubPistasLineal.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ListadoSubPistas.class);
                startActivity(intent);
            }
        }else// ESTAMOS EN UNA PISTA VOLVEMOS AL LISTADO PRINCIPAL
        {
            Intent intent = new Intent(this, ListadoPistas.class);
            startActivity(intent);
        }
    }

    /**
     * Posts id_juego and id_grupo to comprobar_bonus.php and keeps the reply in servidor. It is
     * started from sendRespuesta.onPostExecute, and its own onPostExecute calls volver, either
     * directly or from the dialog's OK button.
     */
    private class comprobarBonus extends AsyncTask<String, Integer, Boolean> {
        protected Boolean doInBackground(String... urls) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // The form fields are sent URL-encoded as UTF-8 in the request body.
            nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
            nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));

            try {
                HttpClient httpclient = new DefaultHttpClient();
                // The form holds only the game and group ids, so the reply depends on server-side
                // state, which the earlier sendRespuesta call has just updated.
                HttpPost httppost = new HttpPost("http://www.servidor.example/CaminoSantiago/app/comprobar_bonus.php");
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                Log.e("pass 1", "connection success ");
            } catch (Exception e) {
                Log.e("Fail 1", e.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Invalid IP Address",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            try {
                // The reply is read as ISO-8859-1 and its lines are joined without separators, so
                // a reply of SI followed by a newline still becomes exactly SI.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                servidor = sb.toString();
                Log.e("pass 2", "connection success ");
            } catch (Exception e) {
                Log.e("Fail 2", e.toString());
            }
            finally {
                // Closing errors, including a stream that was never opened, are swallowed.
                try { is.close(); } catch (Exception e) { }
            }

            // The returned value is ignored; onPostExecute reads servidor instead.
            return null;

        }

        /**
         * Runs on the UI thread after the reply has been stored.
         */
        protected void onPostExecute(Boolean result) {
            Log.e("MENSAJE", "FINIQUITO1");
            // Only the exact string SI, compared case-sensitively, counts as a bonus.
            if (servidor.equals("SI")) {
                // AVISO DE QUE TIENE UN BONUS DISPONIBLE
                TextView vista = new TextView(Pista11.this);
                // The dialog body is a TextView built in code, so it can use the screen's font
                // with centred text.
                vista.setGravity(Gravity.CENTER);
                vista.setTextSize(18);
                vista.setTypeface(font);
                vista.setPadding(5, 5, 5, 10);
                vista.setText("CORRECTO\n\nTienes un nuevo objeto disponible en el apartado de inventario");

                AlertDialog alertDialog1;
                final AlertDialog.Builder builder = new AlertDialog.Builder(Pista11.this);
                // The dialog's only button calls volver, so leaving the screen waits for the
                // player to acknowledge the message.
                builder.setView(vista)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                volver();

                            }
                        });
                alertDialog1 = builder.create();
                alertDialog1.show();
            }else{
               // With no bonus the player leaves at once.
               volver();
            }
        }

        protected void onCancelled() {
            Toast.makeText(Pista11.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the solved clue on the server. The reply body is read but not used, and
     * onPostExecute hands over to comprobarBonus.
     */
    private class sendRespuesta extends AsyncTask<String, Integer, Boolean> {
        protected Boolean doInBackground(String... urls) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            String url = "";

            // Inside a sub clue the SUBPISTA_ACTUAL id goes to the sub clue endpoint; otherwise
            // the PISTA_ACTUAL id goes to the clue endpoint. Both send the same three field names,
            // and the id is read again from preferences rather than taken from id_pista.
            if(tipo_subpista_actual.equals("SI")){
                nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
                nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
                nameValuePairs.add(new BasicNameValuePair("id_pista", preferences.getString("SUBPISTA_ACTUAL", null)));
                url = "http://www.servidor.example/CaminoSantiago/app/nuevo_usuarios_subpistas.php";
            }else{
                nameValuePairs.add(new BasicNameValuePair("id_juego", id_juego));
                nameValuePairs.add(new BasicNameValuePair("id_grupo", id_grupo));
                nameValuePairs.add(new BasicNameValuePair("id_pista", preferences.getString("PISTA_ACTUAL", null)));
                url = "http://www.servidor.example/CaminoSantiago/app/nuevo_usuarios_pistas.php";
            }

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                Log.e("pass 1", "connection success ");
            } catch (Exception e) {
                Log.e("Fail 1", e.toString());
                // cancel(false) lets doInBackground keep running, but AsyncTask then calls
                // onCancelled instead of onPostExecute. A failed submission therefore shows the
                // error toast and neither checks the bonus nor leaves the screen.
                cancel(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Invalid IP Address",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Any failure here is only logged, and the text read is discarded; whether the bonus
            // check runs depends on the request step alone.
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
                try { is.close(); } catch (Exception e) { }
            }

            return null;

        }

        /**
         * Runs only when doInBackground did not cancel. The bonus check therefore starts only
         * after the submission request has completed, which keeps the two server calls in order.
         */
        protected void onPostExecute(Boolean result) {
            Log.e("MENSAJE", "FINIQUITO1");
            comprobarBonus conexionBonus = new comprobarBonus();
            // A fresh comprobarBonus instance is created because an AsyncTask can be executed only
            // once.
            conexionBonus.execute("");
        }

        /**
         * Called instead of onPostExecute after the cancel above. The player stays on the puzzle
         * with the cells still locked, and pressing check again resubmits.
         */
        protected void onCancelled() {
            Toast.makeText(Pista11.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the clue picture named by p_imagen into Img_fondo; it is started once, from
     * onCreate.
     */
    private class BackGroundImagenes extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {

            // Resetting first means a failed attempt leaves fondo null rather than an older
            // picture.
            fondo = null;
            // I try to get the image here
            try {
                // p_imagen must be set before execute is called, otherwise the path ends in the
                // text null.
                URL url = new URL("http://www.servidor.example/CaminoSantiago/app/pistas/"+p_imagen);
                URLConnection con = url.openConnection();
                // This local stream shadows the field, so the download never touches the stream
                // used by the other two tasks.
                InputStream is = con.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image;
                // onPostExecute then sets a null bitmap and the view stays empty.
                fondo = BitmapFactory.decodeStream(is);
                is.close();

            } catch (IOException e) {
                // Only IOException is handled here. Cancelling routes the outcome to onCancelled,
                // so no bitmap is set and an error toast appears.
                cancel(false);
            }
            return null;

        }

        /**
         * Runs on the UI thread, which is the only place fondo is handed to the view.
         */
        protected void onPostExecute(Boolean result) {
            Log.e("MENSAJE", "FINIQUITO");
            Img_fondo.setImageBitmap(fondo);
        }

        /**
         * Shown when the download fails; the grid still works over an empty background.
         */
        protected void onCancelled() {
            Toast.makeText(Pista11.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }


}
