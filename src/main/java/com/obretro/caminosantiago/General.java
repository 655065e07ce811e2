/*
 * Drives the main screen of one game for the signed-in player. It reads the player, game and
 * language from shared preferences, sizes and labels the menu, and keeps the team and game status
 * current by polling the server every 20 seconds. Each refresh is a chain of background tasks:
 * user list, then groups, then the group's progress record, then its pauses. Each task starts the
 * next from its onPostExecute, and all of them pass the endpoint through the shared url field. The
 * results set estado, which decides what the start/pause/resume button offers. The send tasks post
 * start, pause, resume or leave requests, then refresh or navigate away; navigation buttons stop
 * the timer and onRestart schedules it again.
 */
package com.obretro.caminosantiago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields so the inner task classes and the click handlers can share it.
 */
public class General extends Activity {
	LinearLayout ll_general, ll_jugadores;
	/**
	 * A null myTask means no refresh is scheduled; iniciar_timer and parar_timer keep that rule.
	 */
	Timer myTimer;
	MyTimerTask myTask;
	ScrollView scroll_general;
	HorizontalScrollView scroll_jugadores;
	Button Btn3;
	ImageButton Menu;
	Typeface font;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	TextView equipo, finalizado;
    ProgressDialog pd;    
    TextView t_op4;
    String xml = null;
	String respStr = null;
	 /**
	  * is and line are shared by the send tasks: each assigns is in its request step and closes it
	  * in its finally block.
	  */
	 InputStream is = null;
	 String line = null;
	AlertDialog.Builder alertDialogBuilder;

	ImageButton op1, op2, op3, op4, op5, op6, op7, op8;
	
	String 	url;
	String 	autentificador;
	String 	id_juego;
	String 	id_usuario;
	String 	video;
	String 	idioma;
	String 	activo;
	String 	respuesta;
	String 	listado_usuarios;
	/**
	 * usuarios and fotos are parallel lists rebuilt on each group refresh, so entry i of each
	 * belongs to the same member.
	 */
	List<String> 	usuarios;
	List<String> 	fotos;
	
	/**
	 * 0 not started (the int default), 1 running, 2 paused, 3 finished; the op4 click handler
	 * switches on it and the refresh tasks set it.
	 */
	int estado;

	
	/**
	 * Each label array holds the Spanish text at index 0 and the English text at index 1. Every
	 * lookup indexes it with Integer.parseInt(idioma), so the IDIOMA preference must be "0" or
	 * "1".
	 */
	String[] 	bt1 = {"CREAR\nNUEVO", "CREATE\nTEAM"};
	String[] 	bt2 = {"APUNTARTE A\nUN EQUIPO", "JOIN TO\nTEAM"};
	String[] 	bt3 = {"ABANDONAR\nEQUIPO", "LEAVE\nTEAM"};
	String[] 	bt4 = {"HISTORIA\nDEL CAMINO", "HISTORY OF\nTHE PATH"};
	String[] 	bt5 = {"VÍDEO\nEXPLICATIVO", "VIDEO\nEXPLANATORY"};
	String[] 	bt6 = {"RUTA\nOFICIAL", "OFFICIAL\nROUTE"};
	String[] 	bt7 = {"ALOJAMIENTOS\nDEL CAMINO", "HOTELS\nON THE ROAD"};
	String[] 	bt8 = {"MIEMBROS\nDEL EQUIPO", "TEAM\nMEMBERS"};
	String[] 	bt9 = {"INICIAR\nJUEGO", "START\nGAME"};
	String[] 	bt10 = {"PAUSAR\nJUEGO", "PAUSE\nGAME"};
	String[] 	bt11 = {"JUEGO\nFINALIZADO", "GAME\nOVER"};
	String[] 	bt12 = {"JUEGO\nPAUSADO", "GAME\nPAUSED"};
	String[] 	bt13 = {"JUEGO FINALIZADO", "GAME OVER"};
	String[] 	bt14 = {"TIEMPO TOTAL", "TOTAL TIME"};
	String[] 	bt15 = {"¿Volver al menú principal?", "Back to the main menu?"};
	String[] 	bt16 = {"¿Abandonar este grupo?", "Leave this group?"};
	String[] 	bt17 = {"¿Iniciar el juego?", "Start Game?"};
	String[] 	bt18 = {"EL TIEMPO COMIENZA A CORRER.\nVE A LA SECCIÓN DE PISTAS", "THE TIME STARTS TO RUN.\nGO TO THE CLUES SECTION"};
	String[] 	bt19 = {"EL JUEGO NO ESTÁ ACTIVO", "THE GAME IS NOT ACTIVE"};
	String[] 	bt20 = {"NO FORMAS PARTE DE UN EQUIPO", "YOU ARE NOT PART OF A TEAM"};
	String[] 	bt21 = {"¿Pausar el juego?", "Pause game?"};
	String[] 	bt22 = {"¿Reanudar el juego?", "Resume game?"};
	String[] 	bt23 = {"(NO PERTENECES A NINGÚN EQUIPO)", "(YOU DO NOT BELONG TO ANY TEAM)"};
	/**
	 * Holds the application context, used for preferences and colour lookups; sendAbandonar
	 * assigns it again with the same value.
	 */
	private Context context = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general);
		
        // Loaded once and applied to every text view built here and in the dialogs.
        font = Typeface.createFromAsset(this.getAssets(),"fonts/bariol_bold.otf");
        context = this.getApplicationContext();
        // ID_GRUPO is the only key in this file that the code below rewrites; the group refresh
        // clears it and sets it again.
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        autentificador= preferences.getString("AUTENTIFICADOR", null);
        id_juego= preferences.getString("ID_JUEGO", null);
    	id_usuario = preferences.getString("ID_USUARIO", null);
    	video = preferences.getString("VIDEO_JUEGO", null);
    	idioma = preferences.getString("IDIOMA", null);
    	activo = preferences.getString("ACTIVO_JUEGO", null);
    	Log.e("ID USUARIO", id_usuario);

	    ll_general = (LinearLayout) findViewById(R.id.ll_general);
	    TextView titulo = (TextView) findViewById(R.id.titulo);
	    equipo = (TextView) findViewById(R.id.equipo);
	    finalizado = (TextView) findViewById(R.id.finalizado);
 	    scroll_general = (ScrollView) findViewById(R.id.scroll_general);
 	    scroll_jugadores = (HorizontalScrollView) findViewById(R.id.scroll_jugadores);
	    ll_jugadores = (LinearLayout) findViewById(R.id.ll_jugadores);
	    
		// Content stays hidden until BackGround_Grupos_Juegos handles its first response, so the
		// buttons don't show before the progress state is loaded.
		scroll_general.setVisibility(View.INVISIBLE);
		
	    
	    
	    titulo.setTypeface(font);
	    equipo.setTypeface(font);
	    finalizado.setTypeface(font);
		Menu = (ImageButton)findViewById(R.id.b_menu);
		Button b1 = (Button)findViewById(R.id.b1);
		Button b2 = (Button)findViewById(R.id.b2);
		Btn3 = (Button)findViewById(R.id.b3);
		Button b4 = (Button)findViewById(R.id.b4);
		Button b5 = (Button)findViewById(R.id.b5);
		op1 = (ImageButton)findViewById(R.id.op1);
		op2 = (ImageButton)findViewById(R.id.op2);
		op3 = (ImageButton)findViewById(R.id.op3);
		op4 = (ImageButton)findViewById(R.id.op4);
		op5 = (ImageButton)findViewById(R.id.op5);
		op6 = (ImageButton)findViewById(R.id.op6);
		op7 = (ImageButton)findViewById(R.id.op7);
		op8 = (ImageButton)findViewById(R.id.op8);
		TextView t_op1 = (TextView) findViewById(R.id.t_op1);
		TextView t_op2 = (TextView) findViewById(R.id.t_op2);
		TextView t_op3 = (TextView) findViewById(R.id.t_op3);
		t_op4 = (TextView) findViewById(R.id.t_op4);
		TextView t_op5 = (TextView) findViewById(R.id.t_op5);
		TextView t_op6 = (TextView) findViewById(R.id.t_op6);
		TextView t_op7 = (TextView) findViewById(R.id.t_op7);
		TextView t_op8 = (TextView) findViewById(R.id.t_op8);

		t_op1.setTypeface(font);
		t_op2.setTypeface(font);
		t_op3.setTypeface(font);
		t_op4.setTypeface(font);
		t_op5.setTypeface(font);
		t_op6.setTypeface(font);
		t_op7.setTypeface(font);
		t_op8.setTypeface(font);
		
		t_op1.setText(bt1[Integer.parseInt(idioma)]);
		t_op2.setText(bt2[Integer.parseInt(idioma)]);
		t_op3.setText(bt3[Integer.parseInt(idioma)]);
		// op4 starts with the start-game label; BackGround_Grupos_Juegos and BackGround_Pausas
		// swap its label and icon once the state is known.
		t_op4.setText(bt9[Integer.parseInt(idioma)]);
		t_op5.setText(bt4[Integer.parseInt(idioma)]);
		t_op6.setText(bt5[Integer.parseInt(idioma)]);
		t_op7.setText(bt6[Integer.parseInt(idioma)]);
		t_op8.setText(bt7[Integer.parseInt(idioma)]);
		
		// Shown only when the progress record carries a finish time.
		finalizado.setVisibility(View.INVISIBLE);
	   
		titulo.setText(preferences.getString("NOMBRE_JUEGO", null));
		        
		ImageView logo = (ImageView)findViewById(R.id.logo);
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;
	    // Sizes follow the screen width in pixels. On a 1080-pixel-wide screen the logo is
	    // 1080/1.5 = 720 wide and each bottom button is 1080/5 = 216 square.
	    logo.getLayoutParams().width=(int)(width/1.5);
	    
	    b1.getLayoutParams().width   = (width/5);
	    b1.getLayoutParams().height   = (width/5);
	    b2.getLayoutParams().width   = (width/5);
	    b2.getLayoutParams().height   = (width/5);
	    Btn3.getLayoutParams().width   = (width/5);
	    Btn3.getLayoutParams().height   = (width/5);
	    b4.getLayoutParams().width   = (width/5);
	    b4.getLayoutParams().height   = (width/5);
	    b5.getLayoutParams().width   = (width/5);
	    b5.getLayoutParams().height   = (width/5);

		// First refresh runs at once, because the timer's first run waits 20 seconds.
		actualizar();
	
		// The Timer must exist before iniciar_timer schedules on it; onDestroy cancels it.
		myTimer = new Timer();
		iniciar_timer();

		// Each navigation button stops the polling before opening another screen, so no refresh
		// runs behind it; onRestart starts polling again on return.
		op1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, NombreEquipo.class));
			}
		});
		op2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, ListadoEquipos.class));
			}
		});
		// Leaving asks for confirmation first; the request goes out only on "SI".
		op3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv = new TextView(General.this);
				tv.setGravity(Gravity.CENTER);
				tv.setHeight(80);				
				tv.setTextSize(18);
				tv.setTypeface(font);
				tv.setText(bt16[Integer.parseInt(idioma)]);
				AlertDialog ad = new AlertDialog.Builder(General.this).setView(tv)
						.setPositiveButton("SI", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	
						    	sendAbandonar accion = new sendAbandonar();
							    accion.execute("");
						    	
						    }
						}).setNegativeButton("NO", null).show();
			}
		});
		// Acts on estado: 0 offers to start, 1 to pause, 2 to resume. Estado 3 (finished) matches
		// no case, so a tap does nothing.
		op4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e("ESTADO", ""+estado);
				switch(estado) {
					case 0:
						// An empty team label means the group refresh found no team for this
						// player, so starting is refused with the bt20 message.
						if(!equipo.getText().toString().equals("")) {
						TextView tv = new TextView(General.this);
						tv.setGravity(Gravity.CENTER);
						tv.setTypeface(font);
						tv.setHeight(100);
						tv.setTextSize(18);
						tv.setText(bt17[Integer.parseInt(idioma)]);
						AlertDialog ad = new AlertDialog.Builder(General.this).setView(tv)
								.setPositiveButton("SI", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {	
									// activo is read once in onCreate from ACTIVO_JUEGO. Only "1"
									// lets the start go ahead, after a second confirmation that
									// the clock will begin to run.
									if(activo.equals("1")) {
								    	TextView tv = new TextView(General.this);
								    	tv.setGravity(Gravity.CENTER);
								    	tv.setTypeface(font);
								    	tv.setHeight(100);
								    	tv.setTextSize(18);
										tv.setText(bt18[Integer.parseInt(idioma)]);
										AlertDialog ad = new AlertDialog.Builder(General.this).setView(tv)
												.setPositiveButton("SI", new DialogInterface.OnClickListener() {
												    public void onClick(DialogInterface dialog, int which) {	
												    	sendIniciar accion = new sendIniciar();
													    accion.execute("");
												    }
												}).setNegativeButton("NO", null).show();
								} else {
									TextView tv = new TextView(General.this);
							    	tv.setGravity(Gravity.CENTER);
							    	tv.setTypeface(font);
							    	tv.setHeight(100);
							    	tv.setTextSize(18);
									tv.setText(bt19[Integer.parseInt(idioma)]);
									AlertDialog ad = new AlertDialog.Builder(General.this).setView(tv)
										    .setNegativeButton("OK", null).show();
								}
							    }
								}).setNegativeButton("NO", null).show();
						} else {
							TextView tv = new TextView(General.this);
					    	tv.setGravity(Gravity.CENTER);
					    	tv.setTypeface(font);
					    	tv.setHeight(100);
					    	tv.setTextSize(18);
							tv.setText(bt20[Integer.parseInt(idioma)]);
							AlertDialog ad = new AlertDialog.Builder(General.this).setView(tv)
								    .setNegativeButton("OK", null).show();
						}
					break;
				    // Running game: confirming posts the pause through sendPausar.
				    case 1: 
				    	TextView tv = new TextView(General.this);
				    	tv.setGravity(Gravity.CENTER);
				    	tv.setTypeface(font);
				    	tv.setHeight(150);
				    	tv.setTextSize(18);
						tv.setText(bt21[Integer.parseInt(idioma)]);
						AlertDialog ad = new AlertDialog.Builder(General.this).setView(tv)
								.setPositiveButton("SI", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {	
								    	sendPausar accion = new sendPausar();
									    accion.execute("");
								    }
								}).setNegativeButton("NO", null).show();
				    	break;
				    // Paused game: confirming posts the resume through sendReanudar.
				    case 2:
						TextView tv1 = new TextView(General.this);
				    	tv1.setGravity(Gravity.CENTER);
				    	tv1.setTypeface(font);
				    	tv1.setHeight(100);
				    	tv1.setTextSize(18);
						tv1.setText(bt22[Integer.parseInt(idioma)]);
						AlertDialog ad1 = new AlertDialog.Builder(General.this).setView(tv1)
								.setPositiveButton("SI", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {	
								    	sendReanudar accion = new sendReanudar();
									    accion.execute("");
								    }
								}).setNegativeButton("NO", null).show();
				    	break;
				}
			}
		});
		op5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, Historia.class));
			}
		});
		op6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // The file name comes from the VIDEO_JUEGO preference and is appended to the
		        // server's video folder.
		        String vidAddress = "http://www.pilgrim-game.example/CaminoSantiago/app/videos/"+video;
		        Log.e("VIDEO", vidAddress);
		        VideoView videoView = new VideoView(General.this);
		        Uri vidUri = null;
		        try
		        {
		            // The controller is anchored to the VideoView so its playback controls appear
		            // over it. Playback starts before the dialog shows, streaming from the parsed
		            // URI. Any exception while building it shows the connection toast instead.
		            android.widget.MediaController controller = new android.widget.MediaController(General.this);
		            controller.setAnchorView(videoView);
		            vidUri = Uri.parse(vidAddress);

		            videoView.setMediaController(controller);
		            videoView.setVideoURI(vidUri);
		            videoView.start();
		            new AlertDialog.Builder(General.this).setView(videoView).show();
		        }
		        catch(Exception e)
		        {
		            Toast.makeText(General.this, "Error connecting", Toast.LENGTH_SHORT).show();
		        }				
			}
		});
		op7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, Trazado.class));
			}
		});
		op8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, Alojamientos.class));
			}
		});


		// Returning to the games list is confirmed first, and it stops polling before starting
		// ListadoJuegos.
		Menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView tv = new TextView(General.this);
				tv.setGravity(Gravity.CENTER);
				tv.setHeight(80);				
				tv.setTextSize(18);
				tv.setTypeface(font);
				tv.setText(bt15[Integer.parseInt(idioma)]);
				AlertDialog ad = new AlertDialog.Builder(General.this).setView(tv)
						.setPositiveButton("SI", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {	
						    	parar_timer();
								Intent intent = new Intent(General.this, ListadoJuegos.class);
								startActivity(intent);
						    }
						}).setNegativeButton("NO", null).show();
			}
		});
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, Rating.class));
			}
		});
		Btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, ListadoPistas.class));
			}
		});
		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, Bonus.class));
			}
		});
		b5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parar_timer();
				startActivity(new Intent(General.this, Ayuda.class));
			}
		});
		
	}

	
	/**
	 * Timer runs tasks on its own thread, so run hands actualizar to the UI thread.
	 * AsyncTask.execute and the view updates it leads to must happen there.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					actualizar();
				}
			});
		}
	}
	
	/**
	 * Starts the refresh chain. url must be set before the task is constructed, because BackGround
	 * copies General.this.url in its field initializer. The same order holds in
	 * actualizar_grupos_general, actualizar_grupos_juegos, listado_pausas and the resume and pause
	 * tasks.
	 */
	public void actualizar() {
		
		url = "http://www.pilgrim-game.example/CaminoSantiago/app/listado_usuarios.php";
		BackGround accion = new BackGround();
		accion.execute("");
		
	}


	/**
	 * Fetches the user list with the authenticator. doInBackground always returns null, so
	 * onPostExecute works only from the xml field.
	 */
	private class BackGround extends AsyncTask<Object, Integer, Boolean>{
		String url = General.this.url, xml;

	     @Override
	     protected Boolean doInBackground(Object... params) {
	    	try { 	 
				// On IOException xml stays null, which onPostExecute reports as a connection
				// error.
				xml = XMLfunctions_1.getXML(url, "autentificador",autentificador);
				Log.e("USUARIOS", xml);
			} catch (IOException e) {
				e.printStackTrace();
		    	 Log.e("MENSAJE", "ERROR");
			}

	       return null;
	     }


	protected void onPostExecute(Boolean result) {
	    	  Log.e("MENSAJE", "FINIQUITO");

			// Keeps the raw user JSON in listado_usuarios for the join in
			// BackGround_Grupos_General, then starts that step. On null the chain stops here and
			// the screen keeps its previous content.
			if(xml!=null) {
				listado_usuarios = xml;
				actualizar_grupos_general();
		    } else Toast.makeText(General.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
	
	    }

	   @Override
	     protected void onCancelled()
	     {
	    	 Toast.makeText(General.this, "Error de conexión", Toast.LENGTH_SHORT).show();
	     }
	 }

	/**
	 * Fetches every group row for this game and, on the UI thread, works out the player's team,
	 * its members and which team buttons can be used.
	 */
	private class BackGround_Grupos_General extends AsyncTask<Object, Integer, Boolean>{
		String url = General.this.url, xml;

	     @Override
	     protected Boolean doInBackground(Object... params) {
	    	try { 	 
				xml = XMLfunctions_1.getXML(url, "id_juego",id_juego);
				Log.e("GRUPOS GENERAL", xml);
			} catch (IOException e) {
				e.printStackTrace();
		    	 Log.e("MENSAJE", "ERROR");
			}
	       return null;
	     }


    
	     protected void onPostExecute(Boolean result) {
		    Log.e("MENSAJE", "FINIQUITO");
			if (xml == null) {
				Toast.makeText(General.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
				return;
			}
          	// ID_GRUPO is cleared before the search, so a player found in no row ends with ""
          	// rather than an earlier group id. commit writes synchronously, so the second loop
          	// below reads the new value.
          	editor = preferences.edit();
	    	editor.putString("ID_GRUPO", "");
			editor.commit();

	     	try {
	    		final JSONArray json = new JSONArray(xml);
				// First pass finds the row whose id_usuario equals this player and stores its
				// id_grupo; if several rows match, the last one wins.
				for(int i=0;i<json.length();i++){
				    JSONObject e = json.getJSONObject(i);
				    if(e.getString("id_usuario").equals(id_usuario)) {
						editor = preferences.edit();
						editor.putString("ID_GRUPO", e.getString("id_grupo"));
						editor.commit();
				    }
				}	      
			} catch (JSONException e) {
				System.out.println("ERROR: " + e.getMessage());
			}

	      // Team label and member lists are rebuilt from scratch on every refresh.
	      equipo.setText("");
	      usuarios =new ArrayList<String>();
	      fotos =new ArrayList<String>();
	      
	     	// Second pass joins the rows of the player's group in this game with the user list by
	     	// id. A row counts only when its nombre_grupo is non-empty; each match adds the
	     	// member's name and photo and sets the team label. Example: rows for users 4 and 7 in
	     	// group 2, plus user entries with id 4 and 7, give two members.
	     	try {
	    		final JSONArray json = new JSONArray(xml);
				for(int i=0;i<json.length();i++){
				    JSONObject e = json.getJSONObject(i);

				    if(e.getString("id_grupo").equals(preferences.getString("ID_GRUPO", null)) && e.getString("id_juego").equals(id_juego)) {
				      		final JSONArray json1 = new JSONArray(listado_usuarios);
				      		for(int m=0;m<json1.length();m++){
				  			    JSONObject ej = json1.getJSONObject(m);
				  			      if(ej.getString("id").equals(e.getString("id_usuario")) && !(e.getString("nombre_grupo").equals(""))) {
									  usuarios.add(ej.getString("nombre"));
									  fotos.add(ej.getString("foto"));
									  equipo.setText(e.getString("nombre_grupo"));
		  			      }
				  			}
				    }
				}	      
			} catch (JSONException e) {
				System.out.println("ERROR: " + e.getMessage());
			}
			// No team: leaving is disabled. In a team: creating and joining are disabled. An alpha
			// of 0.5 greys the disabled button.
			if((equipo.getText().toString().equals("")))	{
				op3.setEnabled(false);
				op3.setAlpha((float) 0.5);
			} else {
				op1.setEnabled(false);
				op1.setAlpha((float) 0.5);
				op2.setEnabled(false);
				op2.setAlpha((float) 0.5);
			}
			
			// Strip sizes come from the horizontal scroll view. Headings and member cells are 200
			// pixels wide, and the not-in-a-team message gets the width minus 300; for example, a
			// 1000-pixel strip gives a 700-pixel message.
			int ancho_listado = scroll_jugadores.getWidth();
			int alto_listado = scroll_jugadores.getHeight();
			int margen_izquierda_central = 10;
			int margen_derecha_central = 10;
			int ancho_letrero = 200;
			int ancho_central = (ancho_listado-300);
			
	        LinearLayout.LayoutParams lp_1 = new LinearLayout.LayoutParams(ancho_letrero, alto_listado);
	        lp_1.setMargins(0, 0, 0, 0);
	        LinearLayout.LayoutParams lp_2 = new LinearLayout.LayoutParams(ancho_central, alto_listado);
	        lp_2.setMargins(margen_izquierda_central, 0, 0, 0);
	        LinearLayout.LayoutParams lp_3 = new LinearLayout.LayoutParams(ancho_letrero, alto_listado);
	        lp_3.setMargins(margen_izquierda_central, 0, margen_derecha_central, 0);
			// Cleared on each refresh so members are not added a second time.
			ll_jugadores.removeAllViews();

			// Without members, the strip shows the heading and the not-in-a-team message.
			if(usuarios.size()==0) {
			TextView tv = new TextView(General.this);
			tv.setText(bt8[Integer.parseInt(idioma)]);
		    tv.setTypeface(font);
		    tv.setTextSize(12);
		    tv.setTextColor(ContextCompat.getColor(context, R.color.azul));					
		    tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		    tv.setLayoutParams(lp_1);
		    ll_jugadores.addView(tv);
		
		    tv = new TextView(General.this);
		    tv.setTextColor(Color.BLACK);
		    tv.setGravity(Gravity.CENTER);
		    tv.setTypeface(font);
		    tv.setText(bt23[Integer.parseInt(idioma)]);
		    
		    tv.setLayoutParams(lp_2);
		    ll_jugadores.addView(tv);
			}
			else
			{
				   
			 
				TextView tv = new TextView(General.this);
				tv.setText(bt8[Integer.parseInt(idioma)]);
			    tv.setTypeface(font);
			    tv.setTextSize(12);
			    tv.setTextColor(ContextCompat.getColor(context, R.color.azul));					
			    tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			    tv.setLayoutParams(lp_3);
			    ll_jugadores.addView(tv);
			    
			 // One RelativeLayout per member. The name is added first and the circular photo
			 // second, so the photo draws above the name in the same 200-pixel cell. Picasso fills
			 // the image view asynchronously.
			 for(int i=0; i<usuarios.size(); i++) {
				RelativeLayout rl_central= new RelativeLayout(General.this);
				rl_central.setLayoutParams(lp_3);
			    ll_jugadores.addView(rl_central);
			    
                tv = new TextView(General.this);
                tv.setText(usuarios.get(i));
			    tv.setTypeface(font);
			    tv.setTextSize(12);
			    tv.setTextColor(ContextCompat.getColor(context, R.color.black));					
			    tv.setGravity(Gravity.CENTER);
			    tv.setLayoutParams(lp_3);
			    rl_central.addView(tv);
			    
			    ImageView iv = new ImageView(General.this);
			    String url_imagen = "http://www.pilgrim-game.example/CaminoSantiago/app/fotos/"+fotos.get(i);
			    Picasso.get().load(url_imagen).transform(new PicassoCircleTransformation()).into(iv);
			    iv.setLayoutParams(lp_1);
			    rl_central.addView(iv);
			 }
				}
    		// Next link of the chain. It runs only after ID_GRUPO has been updated above, because
    		// the progress request sends that value.
    		actualizar_grupos_juegos();
	    }
	 }

	/**
	 * Fetches this group's progress record for the game. It sets estado, the clues button Btn3,
	 * op4's label and icon, and the finished panel.
	 */
	private class BackGround_Grupos_Juegos extends AsyncTask<Object, Integer, Boolean>{
		String url = General.this.url, xml;

	     @Override
	     protected Boolean doInBackground(Object... params) {
	    	try { 	 
				// ID_GRUPO is read on the worker thread, after the previous step has committed it.
				xml = XMLfunctions_2.getXML(url, "id_juego",id_juego, "id_grupo",preferences.getString("ID_GRUPO", null));
				Log.e("GRUPOS JUEGOS", xml);
			} catch (IOException e) {
				e.printStackTrace();
		    	 Log.e("MENSAJE", "ERROR");
			}

	       return null;
	     }


	     protected void onPostExecute(Boolean result) {
		    Log.e("MENSAJE", "FINIQUITO");
			if (xml == null) {
				Toast.makeText(General.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
				return;
			}

	    	 try {
	 	    	// estado is not assigned in this branch, so it keeps whatever value it already
	 	    	// had.
	 	    	if(xml.equals("null")) { // NO EXISTEN DATOS DE AVANCE; SIN INICIAR LA RUTA; ESTADO INICIAL
			      		editor = preferences.edit();
						editor.putString("INICIAR", "NO");
						editor.commit();
						finalizado.setVisibility(View.INVISIBLE);
						Btn3.setEnabled(false);
						Btn3.setAlpha((float)0.5);
						Log.e("PAUSAS", "NO ENTRA PAUSAS 1");
	 	    	} else {
	 	    		// Only the first record is read; an empty "final" means the run is still open.
	 	    		final JSONArray json = new JSONArray(xml);
					final JSONObject e = json.getJSONObject(0);
			    	if(e.getString("final").equals("")) {
							editor = preferences.edit();
							editor.putString("INICIAR", "SI");
							editor.commit();
	
							estado = 1;
							finalizado.setVisibility(View.INVISIBLE);
							Btn3.setEnabled(true);
							Btn3.setAlpha((float)1);
							t_op4.setText(bt10[Integer.parseInt(idioma)]);
							op4.setImageResource(R.drawable.pausar);
							Log.e("PAUSAS", "ENTRA PAUSAS");
							// A running game may still be paused, so the pause list decides
							// between estado 1 and 2. Until it answers, the screen shows the
							// running state.
							listado_pausas();
			    	} else {
						Log.e("PAUSAS", "NO ENTRA PAUSAS");
			    		// A finish time means the game is over. Estado 3 gives op4 no action, and
			    		// the panel shows the time from inicio to final.
			    		estado = 3;
						editor = preferences.edit();
						editor.putString("INICIAR", "NO");
						editor.commit();
						Btn3.setEnabled(false);
						Btn3.setAlpha((float)0.5);
						finalizado.setVisibility(View.VISIBLE);
						t_op4.setText(bt13[Integer.parseInt(idioma)]);
						op4.setImageResource(R.drawable.finalizado);
						calcular_tiempo_finalizado(e.getString("inicio"),e.getString("final"));
			    	}
	 	    	}
				
			} catch (JSONException e) {
				System.out.println("ERROR: " + e.getMessage());
			}
	    	 
	    	 // Made visible after any parsed response, JSON errors included; a null response
	    	 // returns earlier and leaves visibility as it was.
	    	 scroll_general.setVisibility(View.VISIBLE);
	    }
	 }
	
	/**
	 * Second step of the chain; url is set before construction for the same reason as in
	 * actualizar.
	 */
	public void actualizar_grupos_general() {
		
		url = "http://www.pilgrim-game.example/CaminoSantiago/app/listado_grupos_general.php";
		BackGround_Grupos_General accion = new BackGround_Grupos_General();
		accion.execute("");
		
	}
	public void actualizar_grupos_juegos() {
		
		url = "http://www.pilgrim-game.example/CaminoSantiago/app/listado_grupos_juegos.php";
		BackGround_Grupos_Juegos accion = new BackGround_Grupos_Juegos();
		accion.execute("");
	}

    /**
     * The back key does nothing on this screen; leaving goes through the menu dialog or a
     * navigation button.
     */
    @Override
    public void onBackPressed() {
    }

	/**
	 * A cancelled Timer cannot schedule again, but onCreate builds a fresh one for each new
	 * instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		myTimer.cancel();
	}

    public void listado_pausas() {
		url = "http://www.pilgrim-game.example/CaminoSantiago/app/listado_pausas.php";
		BackGround_Pausas accion = new BackGround_Pausas();
		accion.execute("");
	}

	/**
	 * Reads the group's pause records for the game; the last entry in the array decides whether
	 * the game is paused.
	 */
	private class BackGround_Pausas extends AsyncTask<Object, Integer, Boolean>{
		String url = General.this.url, xml;

	     @Override
	     protected Boolean doInBackground(Object... params) {
	    	try {		    		
				xml = XMLfunctions_2.getXML(url, "id_juego",id_juego, "id_grupo", preferences.getString("ID_GRUPO", null));
				Log.e("PAUSAS", xml);
			} catch (IOException e) {
				e.printStackTrace();
		    	 Log.e("MENSAJE", "ERROR");
			}

	       return null;
	     }


	protected void onPostExecute(Boolean result) {
	    	  Log.e("MENSAJE", "FINIQUITO");
			if (xml == null) {
				Toast.makeText(General.this, "ERROR DE CONEXIÓN", Toast.LENGTH_SHORT).show();
				return;
			}

	 	    	try {
		      		final JSONArray json1 = new JSONArray(xml);
		      		Log.e("NUM PAUSAS", ""+json1.length());
		      		// An empty list leaves the running state set by BackGround_Grupos_Juegos
		      		// untouched.
		      		if(json1.length()>0) {
			      		final JSONObject e1 = json1.getJSONObject(json1.length()-1);
			      		Log.e("FINAL", "++"+e1.getString("final"));
	
			      		// An open last pause (empty "final") means paused: estado 2, clues
			      		// disabled, and op4 offers to resume. A closed last pause means running
			      		// again.
			      		if(e1.getString("final").equals("")) {			      		
							estado = 2;// ESTADO PAUSADO
				      		editor = preferences.edit();
							editor.putString("INICIAR", "NO");
							editor.commit();
							Btn3.setEnabled(false);
							Btn3.setAlpha((float)0.5);
							op4.setImageResource(R.drawable.iniciar);
							t_op4.setText(bt12[Integer.parseInt(idioma)]);
			      		} else {
							estado = 1;// ESTADO ACTIVO
							op4.setImageResource(R.drawable.pausar);
							t_op4.setText(bt10[Integer.parseInt(idioma)]);   		
			      		}
		      		}
	

				} catch (JSONException e) {
					// Pause data that cannot be parsed falls back to the running state.
					System.out.println("ERROR: " + e.getMessage());
					estado = 1;
					op4.setImageResource(R.drawable.pausar);
					t_op4.setText(bt10[Integer.parseInt(idioma)]);
				}

	
	    }
	 }
	
     /**
      * Both times must be in "yyyy-MM-dd HH:mm:ss", the format sendIniciar1 sends. Hours are total
      * hours including whole days; minutes and seconds are remainders. Example: 1 day 1 h 1 min 1
      * s is 90061000 ms. toHours gives 25, toMinutes 1501 minus 1500 gives 1, and toSeconds 90061
      * minus 90060 gives 1, shown as 25:01:01. Pauses are not subtracted.
      */
     public void calcular_tiempo_finalizado(String inicio, String fin) {
	 	   	
	    	int horas=0;
	        int minutos=0;
	        int segundos=0;
	        try {
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date date1 = null;
	        Date date2 = null;
			try {
				date1 = df.parse(inicio);
				date2 = df.parse(fin);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
	
	        // Obtenemos las fechas en milisegundos
	        long ms1 = date1.getTime();
	        long ms2 = date2.getTime();
	
	        long diferencia = ms2 - ms1;
	
	        int dias = (int) TimeUnit.MILLISECONDS.toDays(diferencia);
	        horas = (int) TimeUnit.MILLISECONDS.toHours(diferencia);
	        minutos = (int) (TimeUnit.MILLISECONDS.toMinutes(diferencia) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diferencia)));

	        segundos = (int) (TimeUnit.MILLISECONDS.toSeconds(diferencia) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diferencia)));

		} catch (ParseException e) {
			e.printStackTrace();
		}

        // Values below 10 get a leading zero; 100 hours or more print all their digits.
        String hh = (horas<10?"0":"")+horas; 
        String mm = (minutos<10?"0":"")+minutos; 
        String ss = (segundos<10?"0":"")+segundos; 
        finalizado.setText(bt11[Integer.parseInt(idioma)]+"\r\n"+bt14[Integer.parseInt(idioma)]+"\r\n"+hh+":"+mm+":"+ss);
   }
     
    /**
     * Coming back from a screen opened by a navigation button reschedules the polling that the
     * button stopped.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	iniciar_timer();
    }

     /**
      * The myTask check keeps a second call from scheduling a second task. The first run comes
      * after 20 seconds, then one every 20 seconds.
      */
     public void iniciar_timer() {
		if (myTask == null) {
			myTask = new MyTimerTask();
			myTimer.schedule(myTask, 20000, 20000);
		}
     }

     /**
      * A cancelled TimerTask cannot be scheduled again, so myTask is set to null and iniciar_timer
      * builds a new one.
      */
     public void parar_timer() {
		if (myTask != null){
        	myTask.cancel();
            myTask = null;
         }
     }
        
	/**
	 * After its background step it shows the clock-started notice and starts sendIniciar1, which
	 * records the start.
	 */
	private class sendIniciar extends AsyncTask<Object, Integer, Boolean> {
		String url, xml;


		protected Boolean doInBackground(Object... strings) {

			url = "http://www.pilgrim-game.example/CaminoSantiago/app/listado_juegos.php";
	    	try { 	 
				xml = XMLfunctions_1.getXML(url, "YOUR_AUTH_KEY", "autentificador");
			} catch (IOException e) {
				e.printStackTrace();
		    	 Log.e("MENSAJE", "ERROR");
			}

			return null;
		}


		protected void onPostExecute(Boolean result) {
	    	  Log.e("MENSAJE", "FINIQUITO");
	    	  
				TextView tv = new TextView(General.this);
		    	tv.setGravity(Gravity.CENTER);
		    	tv.setHeight(180);
		    	tv.setTextSize(18);
		    	tv.setTypeface(font);
				tv.setText(bt18[Integer.parseInt(idioma)]);
				AlertDialog ad = new AlertDialog.Builder(General.this).setView(tv)
					    .setNegativeButton("OK", null).show();
	    	// Chained here, so sendIniciar1 begins only after this task's background work has
	    	// ended.
	    	sendIniciar1 accion = new sendIniciar1();
		    accion.execute("");

	    }
		
	    @Override
	    protected void onCancelled()
	    {
	    	Toast.makeText(General.this, "Error de conexión", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/** The connection error of the send tasks, shown on the UI thread. */
	private void aviso_ip() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Invalid IP Address", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posts the game, the group and the current device time as the start. That timestamp is what
	 * calcular_tiempo_finalizado later parses as inicio.
	 */
	private class sendIniciar1 extends AsyncTask<String, Integer, Boolean> {
		protected Boolean doInBackground(String... params) {
			
	    	// Uses the local device clock, in the same pattern that calcular_tiempo_finalizado
	    	// parses.
	    	String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
	    	Log.d("TIME TEST", date);
	    		 
	    	ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
	 
	    	data.add(new BasicNameValuePair("id_juego",id_juego));
	    	data.add(new BasicNameValuePair("id_grupo",preferences.getString("ID_GRUPO", null)));
	    	data.add(new BasicNameValuePair("inicio", date));


		    try{
		     HttpClient httpclient = new DefaultHttpClient();
		     HttpPost httppost = new HttpPost("http://www.pilgrim-game.example/CaminoSantiago/app/nuevo_inicio_juegos.php");
		     // Form fields are encoded as UTF-8; the response body is read as ISO-8859-1.
		     httppost.setEntity(new UrlEncodedFormEntity(data,"utf-8"));
		     HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    is = entity.getContent();
		    Log.e("pass 1", "connection success ");
		}
		catch(Exception e){
		    Log.e("Fail 1", e.toString());
		    // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so a failed
		    // post does not mark the game started. aviso_ip can be called from this worker thread
		    // because it posts to the UI thread itself.
		    cancel(false);
		    aviso_ip();
		}

		try{
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
		    StringBuilder sb = new StringBuilder();
		    while ((line = reader.readLine()) != null) {
		                    sb.append(line);
		    }

		Log.e("pass 2", "connection success ");
		}
		catch(Exception e){
		    Log.e("Fail 2", e.toString());
		}
		finally {
		    // Closes the shared stream whether or not reading succeeded; an error while closing is
		    // ignored.
		    try { is.close(); } catch (Exception e) { }
		}
			
			return null;
		}
		
		/**
		 * Runs only when not cancelled. It enables clues, stores INICIAR "SI" and refreshes so
		 * estado moves to running.
		 */
		protected void onPostExecute(Boolean result) {
			Log.e("MENSAJE", "FINIQUITO1");
			Btn3.setEnabled(true);
			Btn3.setAlpha((float)1);
          	editor = preferences.edit();
			editor.putString("INICIAR", "SI");
			editor.commit();
	    	actualizar();
		}
		
	    @Override
	    protected void onCancelled()
	    {
	    	Toast.makeText(General.this, "Error de conexión", Toast.LENGTH_SHORT).show();
	    }
	}


	
	/**
	 * Posts the player, game and group to leave the team, then returns to the games list.
	 */
	private class sendAbandonar extends AsyncTask<String, Integer, Boolean> {
		protected Boolean doInBackground(String... params) {
			
			context = getApplicationContext();
			// This local preferences shadows the field but opens the same "MyPreferences" file.
			SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	    	ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
	 
	    	data.add(new BasicNameValuePair("id_juego",id_juego));
	    	data.add(new BasicNameValuePair("id_usuario",id_usuario)); 
	    	data.add(new BasicNameValuePair("id_grupo",preferences.getString("ID_GRUPO", null)));

		    try{
		     HttpClient httpclient = new DefaultHttpClient();
		     HttpPost httppost = new HttpPost("http://www.pilgrim-game.example/CaminoSantiago/app/abandonar_grupo.php");
		     httppost.setEntity(new UrlEncodedFormEntity(data,"utf-8"));
		     HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    is = entity.getContent();
		    Log.e("pass 1", "connection success ");
		}
		catch(Exception e){
		    Log.e("Fail 1", e.toString());
		    cancel(false);
		    aviso_ip();
		}

		try{
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
		    StringBuilder sb = new StringBuilder();
		    while ((line = reader.readLine()) != null) {
		                    sb.append(line);
		    }

		}
		catch(Exception e){
		    Log.e("Fail 2", e.toString());
		}
		finally {
		    try { is.close(); } catch (Exception e) { }
		}
			
			return null;
		}
		
		protected void onPostExecute(Boolean result) {
			Log.e("MENSAJE", "FINIQUITO1");
			// Polling is stopped before leaving, as with the navigation buttons.
			parar_timer();
			startActivity(new Intent(General.this, ListadoJuegos.class));
	    	
		}
		
	    @Override
	    protected void onCancelled()
	    {
	    	Toast.makeText(General.this, "Error de conexión", Toast.LENGTH_SHORT).show();
	    }
	}

	
	/**
	 * Posts game and group to resume, then reruns the whole refresh chain.
	 */
	private class sendReanudar extends AsyncTask<String, Integer, Boolean> {
		protected Boolean doInBackground(String... params) {
			
	    	ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
	 
	    	data.add(new BasicNameValuePair("id_juego",id_juego));
	    	data.add(new BasicNameValuePair("id_grupo",preferences.getString("ID_GRUPO", null)));		    	

		    try{
		     HttpClient httpclient = new DefaultHttpClient();
		     HttpPost httppost = new HttpPost("http://www.pilgrim-game.example/CaminoSantiago/app/reanudar_juegos.php");
		     httppost.setEntity(new UrlEncodedFormEntity(data,"utf-8"));
		     HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    is = entity.getContent();
		    Log.e("pass 1", "connection success ");
		}
		catch(Exception e){
		    Log.e("Fail 1", e.toString());
		    cancel(false);
		    aviso_ip();
		}

		try{
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
		    StringBuilder sb = new StringBuilder();
		    while ((line = reader.readLine()) != null) {
		                    sb.append(line);
		    }
		Log.e("pass 2", "connection success ");
		}
		catch(Exception e){
		    Log.e("Fail 2", e.toString());
		}
		finally {
		    try { is.close(); } catch (Exception e) { }
		}
			
			return null;
		}
		
		protected void onPostExecute(Boolean result) {
			Log.e("MENSAJE", "FINIQUITO1");
			// Holds only until the refresh chain sets estado again from the server's records; if
			// the chain stops on an error, it stays 0.
			estado = 0;
			// Same start of the chain as actualizar, written out here.
			url = "http://www.pilgrim-game.example/CaminoSantiago/app/listado_usuarios.php";
			BackGround accion = new BackGround();
			accion.execute("");
	    	
			
		}
		
	    @Override
	    protected void onCancelled()
	    {
	    	Toast.makeText(General.this, "Error de conexión", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Posts game and group to pause, then sets estado and refreshes.
	 */
	private class sendPausar extends AsyncTask<String, Integer, Boolean> {
		protected Boolean doInBackground(String... params) {
			
	    	ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
	 
	    	data.add(new BasicNameValuePair("id_juego",id_juego));
	    	data.add(new BasicNameValuePair("id_grupo",preferences.getString("ID_GRUPO", null)));		    	

		    try{
		     HttpClient httpclient = new DefaultHttpClient();
		     HttpPost httppost = new HttpPost("http://www.pilgrim-game.example/CaminoSantiago/app/pausar_juegos.php");
		     httppost.setEntity(new UrlEncodedFormEntity(data,"utf-8"));
		     HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    is = entity.getContent();
		    Log.e("pass 1", "connection success ");
		}
		catch(Exception e){
		    Log.e("Fail 1", e.toString());
		    cancel(false);
		    aviso_ip();
		}

		try{
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
		    StringBuilder sb = new StringBuilder();
		    while ((line = reader.readLine()) != null) {
		                    sb.append(line);
		    }
		Log.e("pass 2", "connection success ");
		}
		catch(Exception e){
		    Log.e("Fail 2", e.toString());
		}
		finally {
		    try { is.close(); } catch (Exception e) { }
		}
			
			return null;
		}
		
		protected void onPostExecute(Boolean result) {
			Log.e("MENSAJE", "FINIQUITO1");
			// Set at once, so a tap on op4 before the refresh finishes offers to resume.
			estado = 2;
			url = "http://www.pilgrim-game.example/CaminoSantiago/app/listado_usuarios.php";
			BackGround accion = new BackGround();
			accion.execute("");
	    	
			
		}
		
	    @Override
	    protected void onCancelled()
	    {
	    	Toast.makeText(General.this, "Error de conexión", Toast.LENGTH_SHORT).show();
	    }
	}

}
