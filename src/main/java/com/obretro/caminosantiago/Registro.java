/*
 * Signs up a new user on two horizontal pages of one scroll view: the first takes the name and the
 * email twice, the second the password twice. The single button's click is routed by estado, which
 * becomes 1 only after the first page passes its checks and the view has slid to the second page.
 * The second page's check starts sendRegistro, which posts the name, email and password and then
 * reads the reply. A reply of 1 opens MainActivity, 2 reports the email as taken, and anything
 * else a connection error. All texts come from two-entry arrays indexed by the stored language.
 */
package com.obretro.caminosantiago;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.NameValuePair;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;

/** Alta de un usuario nuevo, en los mismos dos pasos que Usuario. */
public class Registro extends Activity {

    /**
     * Trimmed server reply; it stays null when the post throws, which lands in the
     * connection-error branch.
     */
    String respuesta;
    String idioma;

    EditText e1,e2,e3,e4,e5;
    Button Btn1;
    Typeface font;
    HorizontalScrollView sv;
    int width;
    ProgressDialog pd;

    SharedPreferences preferences;
    private Context context = null;

    /**
     * Each pair is indexed by the language number: entry 0 holds the Spanish text and entry 1 the
     * English one.
     */
    String[] bt1={"SIGUIENTE","NEXT"};
    String[] bt3={"ENVIAR","SEND"};
    String[] bt4={"nombre completo","full name"};
    String[] bt5={"email","email"};
    String[] bt6={"confirmar email","confirm email"};
    String[] bt7={"contraseña","password"};
    String[] bt8={"confirmar contraseña","confirm password"};
    String[] bt10={"Alta realizada","Success"};
    String[] bt11={"Email ya utilizado","Email already used"};
    String[] bt12={"Email erróneo","Wrong email"};
    String[] bt13={"Faltan datos o emails erróneos","Missing data or wrong emails"};
    String[] bt15={"Las contraseñas son erróneas","Passwords are wrong"};

    int estado = 0; // 0 = Inicio, 1 = Comprobación de datos

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro);

        font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

        context=getApplicationContext();
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        idioma = preferences.getString("IDIOMA", null);
        // IDIOMA must be the text 0 or 1; it is parsed once here and again in onPostExecute.
        final int i = Integer.parseInt(idioma);

        e1=(EditText) findViewById(R.id.e1);
        e2=(EditText) findViewById(R.id.e2);
        e3=(EditText) findViewById(R.id.e3);
        e4=(EditText) findViewById(R.id.e4);
        e5=(EditText) findViewById(R.id.e5);
        Btn1=(Button) findViewById(R.id.b_entrar);

        // CADA PASO OCUPA EL ANCHO DE LA PANTALLA

        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        // Each page is exactly one screen wide, so scrolling to x = width shows the second page
        // alone, e.g. x = 1080 on a 1080 px screen.
        findViewById(R.id.ll1).getLayoutParams().width = width;
        findViewById(R.id.ll2).getLayoutParams().width = width;

        sv =(HorizontalScrollView)findViewById(R.id.scroll);
        // Consuming every touch keeps the user from swiping between pages; only the animator below
        // moves the view.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        e1.setTypeface(font);
        e2.setTypeface(font);
        e3.setTypeface(font);
        e4.setTypeface(font);
        e5.setTypeface(font);
        Btn1.setTypeface(font);

        Btn1.setText(bt1[i]);
        e1.setHint(bt4[i]);
        e2.setHint(bt5[i]);
        e3.setHint(bt6[i]);
        e4.setHint(bt7[i]);
        e5.setHint(bt8[i]);

        Btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (estado) {
                    case 0:
                        // The name and email must be non-empty, and both email fields must match,
                        // before the format is checked.
                        if (e1.getText().toString().length()>0
                                && e2.getText().toString().length()>0
                                && e2.getText().toString().equals(e3.getText().toString())){
                            // Since e2 equals e3 here, checking e3 checks the email that will be
                            // sent.
                            if (android.util.Patterns.EMAIL_ADDRESS.matcher(e3.getText().toString()).matches()){
                                ObjectAnimator animator = ObjectAnimator.ofInt(sv, "scrollX", width);
                                animator.setStartDelay(100);
                                animator.setDuration(200);
                                animator.start();
                                Btn1.setText(bt3[i]);
                                // From now on the same button submits instead of advancing.
                                estado=1;
                            }
                            else Toast.makeText(getApplicationContext(), bt12[i], Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(getApplicationContext(), bt13[i], Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // The passwords must match and be non-empty; no other length or content
                        // rule is applied.
                        if (e4.getText().toString().equals(e5.getText().toString())
                                && e4.getText().toString().length()>0){
                            // The progress dialog is closed in onPostExecute, which runs whether
                            // or not the post succeeded, since no cancel is issued.
                            pd = ProgressDialog.show(Registro.this, null, "Enviando...");
                            new sendRegistro().execute("");
                        }
                        else Toast.makeText(getApplicationContext(), bt15[i], Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    private class sendRegistro extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
            // The name is sent upper-cased, and the email is taken from the confirmation field.
            nameValuePairs.add(new BasicNameValuePair("nombre",e1.getText().toString().toUpperCase()));
            nameValuePairs.add(new BasicNameValuePair("email",e3.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("pass",e4.getText().toString()));
            try {
                // Runs on the worker thread; trim removes surrounding whitespace so the reply can
                // compare equal to 1 or 2.
                respuesta = XMLfunctions_1.enviar("http://www.camino-server.example/CaminoSantiago/app/nuevo_usuario.php", nameValuePairs).trim();
            } catch (IOException e) {
                Log.e("Fail 1", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pd.dismiss();
            int i = Integer.parseInt(idioma);
            if ("1".equals(respuesta)) {
                Toast.makeText(getApplicationContext(), bt10[i], Toast.LENGTH_LONG).show();
                startActivity(new Intent(Registro.this, MainActivity.class));
            }
            else if ("2".equals(respuesta)) {
                Toast.makeText(getApplicationContext(), bt11[i], Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(Registro.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }
}
