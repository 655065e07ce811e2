package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.NameValuePair;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.message.BasicNameValuePair;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servidor.Servidor;

/** Cada prueba arranca la réplica del servidor con la semilla y abre las pantallas como lo hace la app. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

	static final String APP = "http://www.appserver.example/CaminoSantiago/app/";

	Servidor servidor;

	/** Las pantallas abiertas en la prueba, con lo que Android usa para llevarlas por su ciclo de vida. */
	private final Map<Activity, ActivityController<?>> controladores = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void arrancarServidor() throws Exception {
		servidor = Servidor.arrancar(Paths.get("stubs/seed"), 80);
		// Android crea los proveedores del manifiesto al arrancar la app; Robolectric no lo hace solo
		for (ProviderInfo proveedor : RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			Robolectric.buildContentProvider(Class.forName(proveedor.name).asSubclass(ContentProvider.class)).create(proveedor);
		}
	}

	@After
	public void pararServidor() throws Exception {
		for (Activity activity : controladores.keySet()) if (activity instanceof General) ((General) activity).myTimer.cancel();
		// las peticiones que sigan en marcha acaban contra el servidor, no contra la prueba siguiente
		esperarTareas();
		servidor.parar();
		// Picasso sigue de una prueba a otra, con sus reintentos fechados por el reloj de la anterior:
		// cada prueba empieza con uno nuevo, como cada arranque de la app
		Field picasso = Picasso.class.getDeclaredField("singleton");
		picasso.setAccessible(true);
		Picasso anterior = (Picasso) picasso.get(null);
		picasso.set(null, null);
		if (anterior != null) anterior.shutdown();
	}

	/** Espera a que ninguna tarea de red siga en marcha; lo que acabaron queda en la cola del hilo principal. */
	void esperarTareas() {
		esperar(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	/** Lanza la petición y espera a que acabe sin avanzar el hilo principal: lo que sigue a su respuesta aún no ha empezado. */
	void sinAvanzar(Runnable peticion) {
		ThreadPoolExecutor hilos = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long hechas = hilos.getCompletedTaskCount();
		peticion.run();
		esperar(() -> hilos.getCompletedTaskCount() > hechas, 15000, false);
	}

	/** La réplica del servidor vuelve a arrancar con la semilla, tras pararla en la prueba. */
	void rearrancarServidor() throws IOException {
		servidor = Servidor.arrancar(Paths.get("stubs/seed"), 80);
	}

	SharedPreferences preferencias() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	}

	/** Guarda lo que deja el login de un usuario de la semilla, en español. */
	void sesion(String id_usuario, String nombre) {
		preferencias().edit().putString("AUTENTIFICADOR", "AUTH_TOKEN_PLACEHOLDER").putString("LOGIN", "SI")
				.putString("IDIOMA", "0").putString("ID_USUARIO", id_usuario).putString("NOMBRE_USUARIO", nombre).commit();
	}

	/** Lo que dejan guardado el listado de juegos al elegir el juego 1 y el panel del juego al ver el equipo. */
	void enElJuego(String id_grupo) {
		preferencias().edit().putString("ID_JUEGO", "1").putString("NOMBRE_JUEGO", "CAMINO FRANCÉS")
				.putString("FOTO_JUEGO", APP + "cartel/cartel1.png").putString("LATITUD_JUEGO", "42.8806")
				.putString("LONGITUD_JUEGO", "-8.5446").putString("HISTORIA_JUEGO", "historia1.html")
				.putString("RUTA_JUEGO", "ruta1.kml").putString("VIDEO_JUEGO", "video1.mp4").putString("ACTIVO_JUEGO", "1")
				.putString("ID_GRUPO", id_grupo).putString("INICIAR", "SI").commit();
	}

	static final String PEREGRINOS = "J1-ABC123";

	/** Ana abre el listado de pistas del juego 1 con el equipo dado y espera sus filas. */
	ListadoPistas listado(String id_grupo, int filas) {
		sesion("1", "ANA GARCIA");
		enElJuego(id_grupo);
		ListadoPistas listado = abrir(ListadoPistas.class);
		esperarFilas(listado, filas);
		return listado;
	}

	/** Las pistas que la réplica del servidor tiene por hechas de LOS PEREGRINOS. */
	String pistasHechas() throws IOException {
		return servidor("listado_usuarios_pistas.php", "id_juego", "1", "id_grupo", PEREGRINOS);
	}

	/** Da por hecha una pista de LOS PEREGRINOS en la réplica del servidor. */
	void hecha(String id_pista) throws IOException {
		servidor("nuevo_usuarios_pistas.php", "id_juego", "1", "id_grupo", PEREGRINOS, "id_pista", id_pista);
	}

	/** Espera a que la lista tenga sus filas. */
	void esperarFilas(ListActivity lista, int filas) {
		esperar(() -> lista.getListView().getAdapter() != null && lista.getListView().getAdapter().getCount() == filas);
	}

	/** Toca una fila de la lista y abre la pantalla que esta lanza. */
	<T extends Activity> T tocar(ListActivity lista, int posicion, Class<T> clase) {
		shadowOf(lista.getListView()).performItemClick(posicion);
		return siguiente(lista, clase);
	}

	/** Las tareas de red corren en hilos reales: avanza el hilo principal hasta que se cumple la condición. */
	void esperar(BooleanSupplier condicion) {
		esperar(condicion, 15000);
	}

	void esperar(BooleanSupplier condicion, long milisegundos) {
		esperar(condicion, milisegundos, true);
	}

	/** Sin avanzar, el hilo principal no corre nada de lo que le llega mientras se espera. */
	private void esperar(BooleanSupplier condicion, long milisegundos, boolean avanzar) {
		long limite = System.currentTimeMillis() + milisegundos;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > limite) fail("la condición no se cumplió a tiempo");
			if (avanzar) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Espera a que la pantalla abra otra, comprueba cuál es y la abre como lo haría Android. */
	<T extends Activity> T siguiente(Activity desde, Class<T> clase) {
		esperar(() -> shadowOf(desde).peekNextStartedActivity() != null);
		Intent intent = shadowOf(desde).getNextStartedActivity();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		return abierta(Robolectric.buildActivity(clase, intent));
	}

	<T extends Activity> T abrir(Class<T> clase) {
		return abierta(Robolectric.buildActivity(clase));
	}

	private <T extends Activity> T abierta(ActivityController<T> controlador) {
		T activity = controlador.setup().get();
		controladores.put(activity, controlador);
		mostrar(activity);
		return activity;
	}

	/** Atrás: la pantalla de encima se cierra y la de debajo vuelve al frente, como en Android. */
	void atras(Activity encima, Activity debajo) {
		encima.onBackPressed();
		controladores.get(debajo).pause().stop().restart().resume();
	}

	/** Entra con ese email y contraseña desde la pantalla de login. */
	MainActivity entrar(String email, String pass) {
		return entrar(abrir(MainActivity.class), email, pass);
	}

	MainActivity entrar(MainActivity login, String email, String pass) {
		escribir(login, R.id.user, email);
		escribir(login, R.id.pass, pass);
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.pass));
		login.findViewById(R.id.b_entrar).performClick();
		return login;
	}

	/** Del arranque de la app al panel del juego 1, por sus pantallas: intro, patrocinadores, login, juegos y cartel. */
	General alPanel(String email, String pass) {
		Patrocinadores patrocinadores = siguiente(abrir(Intro.class), Patrocinadores.class);
		ListadoJuegos juegos = siguiente(entrar(siguiente(patrocinadores, MainActivity.class), email, pass), ListadoJuegos.class);
		esperarFilas(juegos, 2);
		Cartel cartel = tocar(juegos, 0, Cartel.class);
		cartel.findViewById(R.id.cartel).performClick();
		return panel(siguiente(cartel, General.class));
	}

	/** Espera a que el panel haya cargado el equipo y el estado. */
	General panel(General general) {
		esperar(() -> general.findViewById(R.id.scroll_general).getVisibility() == View.VISIBLE);
		mostrar(general);
		return general;
	}

	/** El texto del último diálogo que muestra un mensaje (los de la app ponen un TextView como vista). */
	String dialogo() {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			if (ShadowDialog.getShownDialogs().get(i) instanceof AlertDialog) {
				View vista = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(i)).getView();
				if (vista instanceof TextView) return ((TextView) vista).getText().toString();
			}
		}
		return null;
	}

	void escribir(Activity activity, int id, String texto) {
		((EditText) activity.findViewById(id)).setText(texto);
	}

	/** Pregunta a la réplica del servidor, como la app, para ver lo que guardó. */
	String servidor(String script, String... pares) throws IOException {
		List<NameValuePair> lista = new ArrayList<NameValuePair>();
		for (int i = 0; i < pares.length; i += 2) lista.add(new BasicNameValuePair(pares[i], pares[i + 1]));
		return XMLfunctions_1.enviar(APP + script, lista);
	}

	/** Imprime lo que muestra la pantalla: sus textos, las pistas de sus campos y sus imágenes. */
	static void mostrar(Activity activity) {
		StringBuilder sb = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
		textos(activity.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void textos(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String texto = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			if (!texto.isEmpty()) sb.append(" | ").append(texto.replace('\n', ' '));
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			Drawable d = ((ImageView) v).getDrawable();
			sb.append(" | [imagen ").append(d.getIntrinsicWidth()).append('x').append(d.getIntrinsicHeight()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
