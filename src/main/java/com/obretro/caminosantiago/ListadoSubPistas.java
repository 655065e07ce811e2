/*
 * Shows the sub-clues of the clue saved as PISTA_ACTUAL, using the game, clue and language read
 * from the "MyPreferences" SharedPreferences in onCreate. onCreate sizes the bottom buttons and
 * the logo to the screen width, then calls actualizar, which starts BackGround. Its doInBackground
 * downloads the listing into the shared xml field. Its onPostExecute, on the UI thread, caches
 * that text under PISTAS, parses it as a JSON array into mylist and binds it to the list. Tapping
 * a row saves its id as SUBPISTA_ACTUAL and opens the screen chosen by the row's tipo.
 */
package com.obretro.caminosantiago;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obretro.caminosantiago.Pistas.Pista0;
import com.obretro.caminosantiago.Pistas.Pista10;
import com.obretro.caminosantiago.Pistas.Pista100;
import com.obretro.caminosantiago.Pistas.Pista11;
import com.obretro.caminosantiago.Pistas.Pista13;
import com.obretro.caminosantiago.Pistas.Pista16;
import com.obretro.caminosantiago.Pistas.Pista19;
import com.obretro.caminosantiago.Pistas.Pista3;
import com.obretro.caminosantiago.Pistas.Pista4;
import com.obretro.caminosantiago.Pistas.Pista6;
import com.obretro.caminosantiago.Pistas.Pista7;
import com.obretro.caminosantiago.Pistas.Pista8;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoSubPistas extends ListActivity {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Read once in onCreate; any of these is null when its key was never saved, and they are later
     * sent to the server or parsed as numbers.
     */
    String id_juego, id_grupo,pista_actual,idioma;
    /**
     * One map per sub-clue with keys pista (text in the chosen language), id_pista and tipo; a new
     * list is built on each onPostExecute.
     */
    ArrayList<HashMap<String, String>> mylist;

    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
     * AsyncTask runs these in that order. It stays null when the download throws IOException,
     * which selects the connection-error branch.
     */
    String xml=null;
    String url;
    ListView lv;
    Typeface font = null;
    private Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listado_subpistas);
        font=Typeface.createFromAsset(getAssets(),"fonts/bariol_bold.otf");

        context = this.getApplicationContext();
        preferences=context.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        //LEER EL ID DE JUEGO
        id_juego = preferences.getString("ID_JUEGO", null);
        id_grupo = preferences.getString("ID_GRUPO", null);
        pista_actual = preferences.getString("PISTA_ACTUAL", null);
        idioma = preferences.getString("IDIOMA", null);

        Button b1 = (Button) findViewById(R.id.b1);
        Button b2 = (Button) findViewById(R.id.b2);
        Button b3 = (Button) findViewById(R.id.b3);
        Button b4 = (Button) findViewById(R.id.b4);
        Button b5 = (Button) findViewById(R.id.b5);
        ImageButton b_menu=(ImageButton)findViewById(R.id.b_menu);
        ImageView iv_logo=(ImageView) findViewById(R.id.logo);

        //AJUSTAR TAMAÑOS DE IMAGENES AL DISPLAY
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Every button side and the logo width below come from this; for example, a 1080 px wide
        // display gives 216 px square buttons and a 720 px logo.
        int width = metrics.widthPixels;


        // Five buttons at a fifth of the width each fill the row, up to integer rounding.
        b1.getLayoutParams().width= width/5;
        b1.getLayoutParams().height= width/5;
        b2.getLayoutParams().width= width/5;
        b2.getLayoutParams().height=width/5 ;
        b3.getLayoutParams().width=width/5 ;
        b3.getLayoutParams().height=width/5;
        b4.getLayoutParams().width=width/5;
        b4.getLayoutParams().height=width/5 ;
        b5.getLayoutParams().width=width/5 ;
        b5.getLayoutParams().height=width/5;


        iv_logo.getLayoutParams().width= (int)(width/1.5);

        // The list is filled only when the background task finishes, so it starts out empty.
        actualizar();
        Log.e("ACTUALIZA","SI");

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListadoSubPistas.this, General.class);
                startActivity(intent);

            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListadoSubPistas.this, Rating.class);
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

                Intent intent = new Intent(ListadoSubPistas.this, Bonus.class);
                startActivity(intent);
            }

        });
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListadoSubPistas.this, Ayuda.class);
                startActivity(intent);
            }

        });

    }

    public void actualizar(){

        url ="http://api.example/CaminoSantiago/app/listado_subpistas.php";

        // Each call starts a new task; doInBackground ignores the empty-string argument.
        new BackGround().execute("");

    }


    @Override
    public void onBackPressed() {
        // Opens a new ListadoPistas screen instead of calling super, so this activity is not
        // finished and stays on the back stack.
        Intent intent = new Intent(ListadoSubPistas.this, ListadoPistas.class);
        startActivity(intent);
        return;
    }


    private class BackGround extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {

            try {

                // Sends id_juego and pista_actual as the id_juego and id_pista parameters;
                // onPostExecute parses the returned text as a JSON array.
                xml = XMLfunctions_2.getXML(url,"id_juego", id_juego,"id_pista",pista_actual);

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("MENSAJE", "ERROR");
            }

            // onPostExecute ignores this result and checks xml instead.
            return null;
        }

        protected void onPostExecute(Boolean result) {
            Log.e("MENSAJE", "NUEVO LISTADO");

            // A new list on every run means a failed download binds an empty list rather than
            // leaving old rows.
            mylist = new ArrayList<HashMap<String, String>>();
            JSONArray mJsonArray;
            JSONObject mJsonObject;

            if(xml!=null){

                //SI CONSIGO DESCARGAR EL XML, LO GUARDO EN SHAREDPREFERENCES
                editor= preferences.edit();
                // The raw text is cached before parsing, so it is saved even if parsing then
                // fails; commit writes synchronously on the UI thread.
                editor.putString("PISTAS", xml);
                editor.commit();

                try {

                    //TENGO EL STRING EN UN JSON
                    mJsonArray = new JSONArray(xml);

                    // A JSONException on any element ends the loop; rows added before it stay in
                    // mylist and are still shown.
                    for (int i = 0; i < mJsonArray.length(); i++) {

                        HashMap<String, String> map = new HashMap<String, String>();
                        mJsonObject = mJsonArray.getJSONObject(i);

                        int opcion=Integer.parseInt(idioma);

                        // Only 0 and 1 are handled; any other value leaves the map without a pista
                        // key, so that row shows no text.
                        switch (opcion) {

                            //CASTELLANO
                            case 0:
                                map.put("pista", mJsonObject.getString("pista"));
                                break;
                            //INGLES
                            case 1:
                                map.put("pista", mJsonObject.getString("pista1"));
                                break;

                        }

                        // id and tipo are read whatever the language; tipo later picks the screen
                        // to open.
                        map.put("id_pista", mJsonObject.getString("id"));
                        map.put("tipo", mJsonObject.getString("tipo"));
                        //AQUI AÑADO A MYLIST EL MAP CON SUS VALORES
                        mylist.add(map);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }else{
                //NO CONSIGO CONEXIÓN
                Toast.makeText(ListadoSubPistas.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
            }

            // CREARÉ AQUI EL ADAPTADOR PARA PONER LA LISTA DE MYLIST, QUE ES UN ARRAY DE MAPS


            SimpleAdapter adapter = new SimpleAdapter(ListadoSubPistas.this, mylist,
                    R.layout.tabla_sublistado, new String[] { "pista" }, new int[] { R.id.t1 }){@Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when the list passes one in, and inflates only when
                // there is none.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.tabla_sublistado, null);
                }

                TextView tv_pista = (TextView) v.findViewById(R.id.t1);
                // The font is loaded once in onCreate and shared by every row.
                tv_pista.setTypeface(font);
                // The row's map comes from the adapter, so a filtered list shows its own rows.
                tv_pista.setText(((Map<String, String>) getItem(position)).get("pista"));

                return v;
            }
            };
            // Replaces any earlier adapter, so the list shows only this run's rows.
            setListAdapter(adapter);
            // PERMITE FILTRAR ELEMENTOS DE LA LISTA
            lv = getListView();
            // Typing filters the adapter, which matches on the pista text named in its from array.
            lv.setTextFilterEnabled(true);

            // BOTONES DE LA LISTA
            // SOBRE CADA BOTÓN DEL ListView INDICO QUÉ QUIERO QUE SUCEDA AL PULSAR
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long id) {

                    editor= preferences.edit();
                    // The row is taken from the adapter view, so with a filter active the position
                    // maps to the filtered row, not to mylist.
                    Map<String, String> fila = (Map<String, String>) arg0.getItemAtPosition(position);
                    editor.putString("SUBPISTA_ACTUAL",fila.get("id_pista"));
                    // commit writes before it returns, so the screen opened next can read
                    // SUBPISTA_ACTUAL at once.
                    editor.commit();


                    // tipo must be a number string; for example, tipo "13" opens Pista13, while a
                    // value with no case here, such as 5, opens nothing.
                    int opcion=Integer.parseInt(fila.get("tipo"));
                    switch (opcion) {
                        case 0:
                            startActivity(new Intent(ListadoSubPistas.this, Pista0.class));
                            break;

                        case 3:
                            startActivity(new Intent(ListadoSubPistas.this, Pista3.class));
                            break;

                        case 4:
                            startActivity(new Intent(ListadoSubPistas.this, Pista4.class));
                            break;

                        case 6:
                            startActivity(new Intent(ListadoSubPistas.this, Pista6.class));
                            break;
                        case 7:
                            startActivity(new Intent(ListadoSubPistas.this, Pista7.class));
                            break;

                        case 8:
                            startActivity(new Intent(ListadoSubPistas.this, Pista8.class));
                            break;

                        case 10:
                            startActivity(new Intent(ListadoSubPistas.this, Pista10.class));
                            break;

                        case 11:
                            startActivity(new Intent(ListadoSubPistas.this, Pista11.class));
                            break;
                        case 13:
                            startActivity(new Intent(ListadoSubPistas.this, Pista13.class));
                            break;
                        case 16:
                            startActivity(new Intent(ListadoSubPistas.this, Pista16.class));
                            break;
                        case 19:
                            startActivity(new Intent(ListadoSubPistas.this, Pista19.class));
                            break;
                        case 100:
                            startActivity(new Intent(ListadoSubPistas.this, Pista100.class));
                            break;

                    }

                }
            });

        }
    }






}
