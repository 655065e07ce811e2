/*
 * Loads the current user's profile from the server and lets the user edit name, email and password
 * in a two-panel form. The user can also take a round profile photo with the camera. The edited
 * fields are then posted back. onCreate reads the user id and language index from shared
 * preferences, starts BackGround to fill the fields, and wires the button and photo handlers.
 * Clicks on the button follow estado: step 0 checks name and emails and slides to the password
 * panel, and step 1 checks the passwords and, after confirmation, runs sendUnirse, which then
 * starts ListadoJuegos.
 */
package com.obretro.caminosantiago;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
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
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Usuario extends Activity {

    /**
     * Response stream of the update request. The first step of sendUnirse sets it, and the second
     * reads and closes it.
     */
    InputStream is=null;
    String line = null;
    String url;

    /**
     * Raw text of the profile lookup. When it is null, onPostExecute treats it as a connection
     * error.
     */
    String xml=null;
    String id_usuario;
    String nombre_foto;
    String idioma;

    EditText e1,e2,e3,e4,e5;
    Button Btn1;
    Typeface font;
    HorizontalScrollView sv;
    int width;
    ProgressDialog pd;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private Context context = null;

    /**
     * Each text array holds the Spanish text at index 0 and the English text at index 1. Every
     * lookup uses Integer.parseInt(idioma), so the stored language must be "0" or "1".
     */
    String[] bt1={"SIGUIENTE","NEXT"};
    String[] bt2={"CANCELAR","CANCEL"};
    String[] bt3={"ENVIAR","SEND"};
    String[] bt4={"nombre completo","full name"};
    String[] bt5={"email","email"};
    String[] bt6={"confirmar email","confirm email"};
    String[] bt7={"contraseña","password"};
    String[] bt8={"confirmar contraseña","confirm password"};
    String[] bt9={"Términos y Condiciones","Terms and Conditions"};
    String[] bt10={"Alta realizada","Success"};
    String[] bt11={"Email ya utilizado","Email already used"};
    String[] bt12={"Email erróneo","Wrong email"};
    String[] bt13={"Faltan datos o emails erróneos","Missing data or wrong emails"};
    String[] bt14={"¿Actualizar los datos?","Update data?"};
    String[] bt15={"Las contraseñas son erróneas","Passwords are wrong"};

    /**
     * Only the button handler changes it, from 0 to 1. Nothing in this class sets it back to 0.
     */
    int estado = 0; // 0 = Inicio, 1 = Comprobación de datos

    ObjectAnimator animator;

    ImageButton b_foto;

    Bitmap foto, mImageBitmap;
    /**
     * file: URI string of the photo file handed to the camera. onActivityResult reads the picture
     * back from it.
     */
    String mCurrentPhotoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usuario);

        //FUENTE

        font = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.otf");

        // PREFERENCAS COMPARTIDAS

        context=getApplicationContext();
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        id_usuario = preferences.getString("ID_USUARIO", null);
        idioma = preferences.getString("IDIOMA", null);

        e1=(EditText) findViewById(R.id.e1);
        e2=(EditText) findViewById(R.id.e2);
        e3=(EditText) findViewById(R.id.e3);
        e4=(EditText) findViewById(R.id.e4);
        e5=(EditText) findViewById(R.id.e5);

        LinearLayout ll1=(LinearLayout) findViewById(R.id.ll1);
        LinearLayout ll2=(LinearLayout) findViewById(R.id.ll2);
        LinearLayout ll3=(LinearLayout) findViewById(R.id.ll3);

        b_foto=(ImageButton) findViewById(R.id.b_foto);

        // CARGO AJUSTES ANCHOS DEL LAYOUT

        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        ViewGroup.LayoutParams params1 = ll1.getLayoutParams();
        // ll1 and ll2 are each one screen wide, so scrolling by width shifts exactly one panel
        // width. ll3 is 150 pixels narrower, for example 930 on a 1080-pixel screen.
        params1.width = width;
        ViewGroup.LayoutParams params2 = ll2.getLayoutParams();
        params2.width = width;
        ViewGroup.LayoutParams params3 = ll3.getLayoutParams();
        params3.width = width-150;

        sv =(HorizontalScrollView)findViewById(R.id.scroll);
        // Consuming every touch stops manual scrolling. The panels change only through the
        // animator in the button handler.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        url = "http://www.camino-server.example/CaminoSantiago/app/buscar_usuarios.php";

        // The dialog stays up until BackGround.onPostExecute dismisses it, whether or not the
        // lookup succeeded.
        pd = ProgressDialog.show(this, null, "Cargando...");
        new BackGround().execute("");

        Btn1=(Button) findViewById(R.id.b_entrar);

        // TIPOS DE FUENTE
        e1.setTypeface(font);
        e2.setTypeface(font);
        e3.setTypeface(font);
        e4.setTypeface(font);
        e5.setTypeface(font);

        Btn1.setTypeface(font);

        // TEXTOS

        Btn1.setText(bt1[Integer.parseInt(idioma)]);

        // With idioma "1", for example, the first field shows the hint full name and the button
        // reads NEXT.
        e1.setHint(bt4[Integer.parseInt(idioma)]);
        e2.setHint(bt5[Integer.parseInt(idioma)]);
        e3.setHint(bt6[Integer.parseInt(idioma)]);

        e4.setHint(bt7[Integer.parseInt(idioma)]);
        e5.setHint(bt8[Integer.parseInt(idioma)]);

        // PULSACIÓN SIGUIENTE / ENVIAR

            Btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    switch (estado) {

                        case 0:

                            // Name and both emails must be non-empty and the two emails identical.
                            // Only then is the format checked.
                            if (e1.getText().toString().length()>0
                                    && e2.getText().toString().length()>0
                                    && e3.getText().toString().length()>0
                                    && e2.getText().toString().equals(e3.getText().toString())){

                                // Checking the confirmation copy is enough, because the equality
                                // test above made both emails the same.
                                boolean pasado = validar_email(e3.getText().toString());

                                if (pasado){
                                    // Animates scrollX to one screen width over 200 ms after a 100
                                    // ms delay, bringing the password panel into view. The button
                                    // then becomes SEND or ENVIAR, and the next click goes to case
                                    // 1.
                                    animator = ObjectAnimator.ofInt (sv, "scrollX", width);
                                    animator.setStartDelay(100);
                                    animator.setDuration(200);
                                    animator.start();

                                    Btn1.setText(bt3[Integer.parseInt(idioma)]);
                                    estado=1;
                                }
                                else{
                                    Toast.makeText(getApplicationContext(), bt12[Integer.parseInt(idioma)], Toast.LENGTH_LONG).show();
                                }
                            }
                            else{
                                Toast.makeText(getApplicationContext(), bt13[Integer.parseInt(idioma)], Toast.LENGTH_LONG).show();
                            }

                            break;


                        case 1:

                            // Both passwords must match and be non-empty before the confirmation
                            // dialog appears.
                            if (e4.getText().toString().equals(e5.getText().toString())
                                    && e4.getText().toString().length()>0){

                                TextView tv1 = new TextView(Usuario.this);
                                tv1.setGravity(Gravity.CENTER);
                                tv1.setHeight(80);
                                tv1.setTextSize(18);
                                tv1.setTypeface(font);
                                tv1.setText(bt14[Integer.parseInt(idioma)]);

                                // The update is sent only on SI. NO closes the dialog and leaves
                                // estado at 1, so the user can edit and press the button again.
                                AlertDialog alertDialog = new AlertDialog.Builder(Usuario.this)
                                        .setView(tv1)
                                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // pd is replaced by a new dialog here. sendUnirse
                                                // dismisses it whether it finishes or is cancelled.
                                                pd = ProgressDialog.show(Usuario.this, null, "Enviando...");
                                                new sendUnirse().execute("");
                                            }
                                        })
                                        .setNegativeButton("NO", null)
                                        .show();
                            }
                            else{

                                Toast.makeText(getApplicationContext(), bt15[Integer.parseInt(idioma)],Toast.LENGTH_LONG).show();
                            }
                           break;
                        }
                }
            });

        b_foto.setOnClickListener(new View.OnClickListener() {
            // Permissions are checked one at a time, camera first and then storage. A click with
            // one missing only asks for it, directly or after an explanation dialog, so the camera
            // opens on a later click once both are granted.
            @Override
            public void onClick(View view) {

                if (ContextCompat.checkSelfPermission(Usuario.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Usuario.this,
                            Manifest.permission.CAMERA)) {
                        // Show an explanation to the user; the permission is requested
                        // again when the user accepts it.
                        showExplanation("AVISO", "Camino de Santiago necesita acceder a su cámara para sacar la foto",
                                Manifest.permission.CAMERA, 1);
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermission(Manifest.permission.CAMERA, 1);
                    }
                }

                else if (ContextCompat.checkSelfPermission(Usuario.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Usuario.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show an explanation to the user; the permission is requested
                        // again when the user accepts it.
                        showExplanation("AVISO", "Camino de Santiago necesita acceder a su librería para enviar la foto",
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                    }
                }

                else {

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File photoFile = null;
                    try {
                        // If this fails, photoFile stays null and the camera is not started. The
                        // error is only logged.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File

                        Log.i("ERROR", "IOException");

                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // getUriForFile builds a content URI for the file. The authority string
                        // must match a FileProvider declared for the app, or the call throws.
                        Uri photoURI = FileProvider.getUriForFile(Usuario.this,
                                "com.example.homefolder.example.provider",
                                photoFile);

                        // EXTRA_OUTPUT makes the camera write the full picture into the file,
                        // which is why onActivityResult reads from mCurrentPhotoPath. Request code
                        // 1 is the one onActivityResult checks.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
    }

    /**
     * Creates an empty .jpg in the public Pictures directory. createTempFile adds characters after
     * the timestamped prefix, so two shots in the same second still get different files. The path
     * is also stored in mCurrentPhotoPath with a file: scheme.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use in onActivityResult
        mCurrentPhotoPath ="file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * The permission is requested only when the user taps OK. Dismissing the dialog any other way
     * requests nothing.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Usuario.this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(Usuario.this,
                new String[]{permissionName}, permissionRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture returns a different result code and changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // The picture is read back from the file the camera wrote, then cut into a circle
                // before it is shown on the photo button.
                mImageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(mCurrentPhotoPath));
                b_foto.setImageBitmap(getCroppedBitmap(mImageBitmap));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a square bitmap as wide as the source, holding a circular cut of its top part. An
     * opaque circle of radius width/2 is drawn first, and SRC_IN keeps source pixels only where
     * that circle is. For a 400x600 photo the output is 400x400, the circle is centred at
     * (200,200) with radius 200, and the corners stay transparent.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the full alpha of this colour affects the result, since SRC_IN keeps the source
        // only where the circle is opaque.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getWidth() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }


    /**
     * Fetches the profile in the background and fills the form on the main thread. doInBackground
     * always returns null, and the outcome travels in the xml field.
     */
    private class BackGround extends AsyncTask<Object, Integer, Boolean>{

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                // onPostExecute parses this reply as a JSON array of user objects.
                xml = XMLfunctions_1.getXML(url, "id_usuario", id_usuario);
                // La respuesta incluye la contraseña: no se escribe en el log
                Log.e("XML", xml == null ? "sin respuesta" : "respuesta recibida");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("MENSAJE", "ERROR");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {

            Log.e("MENSAJE", "FINIQUITO");

            // xml is written on the worker thread and read here only after doInBackground has
            // returned.
            if (xml!=null){

                try {
                    JSONArray jsonArray = new JSONArray(xml);
                    // Each element overwrites the same fields, so the last one is shown. An empty
                    // array leaves the fields unset and nombre_foto null.
                    for(int c=0;c<jsonArray.length();c++){
                        JSONObject jsonChildNode = jsonArray.getJSONObject(c);

                        e1.setText(jsonChildNode.getString("nombre"));
                        e2.setText(jsonChildNode.getString("email"));
                        // Email and password fill both a field and its confirmation, so both step
                        // checks pass without retyping.
                        e3.setText(jsonChildNode.getString("email"));
                        e4.setText(jsonChildNode.getString("pass"));
                        e5.setText(jsonChildNode.getString("pass"));
                        nombre_foto = jsonChildNode.getString("foto");

                    }

                    // The photo URL is the server's fotos folder plus the stored file name, loaded
                    // into the photo button through PicassoCircleTransformation.
                    Picasso.get().load("http://www.camino-server.example/CaminoSantiago/app/fotos/" + nombre_foto).transform(new PicassoCircleTransformation()).into(b_foto);

                }
                catch (JSONException e) {
                    // A malformed reply is only printed. pd is still dismissed below.
                    System.out.println("ERROR: " + e.getMessage());
                }


            }

            else {

                // Without data, the form and the button are hidden, so nothing can be edited or
                // sent.
                sv.setVisibility(View.INVISIBLE);
                Btn1.setVisibility(View.INVISIBLE);
                Toast.makeText(Usuario.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
            }
            pd.dismiss();
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(Usuario.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the edited fields together with id_usuario. The reply is read but does not decide
     * which screen follows.
     */
    private class sendUnirse extends AsyncTask<String, Integer, Boolean> {

        @Override

        protected void onPostExecute(Boolean result) {
            // This runs only when doInBackground did not call cancel.
            Log.e("MENSAJE", "FINIQUITO1");

            pd.dismiss();

            startActivity(new Intent(Usuario.this, ListadoJuegos.class));
        }

        /**
         * Runs instead of onPostExecute after cancel(false), so pd is dismissed on either path.
         */
        @Override
        protected void onCancelled() {
            pd.dismiss();
            Toast.makeText(Usuario.this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
            // The name is sent upper-cased. The email comes from the confirmation field, which
            // step 0 made equal to the first one.
            nameValuePairs.add(new BasicNameValuePair("nombre",e1.getText().toString().toUpperCase()));
            nameValuePairs.add(new BasicNameValuePair("email",e3.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("pass",e4.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("id_usuario",id_usuario));


            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost=new HttpPost("http://www.camino-server.example/CaminoSantiago/app/actualizar_usuario.php");
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
                HttpResponse response=httpClient.execute(httpPost);
                HttpEntity entity=response.getEntity();
                is=entity.getContent();
                Log.e("pass 1","connection success ");
            }
            catch(Exception e)

            {
                Log.e("Fail 1",e.toString());
                // cancel(false) lets the method run on. On return, onCancelled is called instead
                // of onPostExecute.
                cancel(false);
                // El Toast debe mostrarse en el hilo principal
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Invalid IP Address",Toast.LENGTH_LONG).show();
                    }
                });
            }

            try
            {
                // The reply is decoded as ISO-8859-1. If the request above failed, reading throws
                // and the error is only logged here.
                BufferedReader reader=new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb=new StringBuilder();
                while ((line=reader.readLine())!=null){
                    sb.append(line);
                }
                Log.e("pass 2","connection success ");
            }

            catch(Exception e)

            {
                Log.e("Fail 2",e.toString());
            }
            finally {
                // Any error while closing, including a null stream, is swallowed.
                try { is.close(); } catch (Exception e) { }
            }

            return null;
        }

    }

    private boolean validar_email(String email)
    {
        // matches() requires the whole string to fit Android's email pattern, not just a part of
        // it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


}
