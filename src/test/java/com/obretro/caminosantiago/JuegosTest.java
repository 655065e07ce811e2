/*
 * Tests the game list, the user profile and the game poster screens against a stub server. Native
 * graphics are used so that decoded images carry real pixels. A downloaded image is recognised by
 * the colour of its centre pixel, matched against the same seed file under stubs/seed/files/app.
 * Tests follow list to poster to panel, and list to profile to save. They check the preferences
 * written when a game is chosen, the user the server holds after saving, and the dialogs and
 * toasts on bad input or a stopped server. They also check the permission requests and capture
 * path of the profile photo.
 */
package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Trabajos 5 (listado de juegos), 6 (perfil) y 7 (cartel). Gráficos nativos: las imágenes tienen sus píxeles. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JuegosTest extends PruebaBase {

	/**
	 * Integer division picks the middle pixel, e.g. (40, 40) for an 80×80 bitmap.
	 */
	private static int centro(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Espera a que la vista muestre la imagen del servidor (cada imagen de la semilla es de un color). */
	private Bitmap esperarImagen(ImageView vista, String archivo) throws Exception {
		// The expected colour is taken from the seed file itself, read relative to the working
		// directory the tests run in.
		int color = centro(BitmapFactory.decodeStream(new FileInputStream("stubs/seed/files/app/" + archivo)));
		// The instanceof check guards the cast, and the colour match rejects any bitmap that is
		// not the requested image.
		esperar(() -> vista.getDrawable() instanceof BitmapDrawable && centro(((BitmapDrawable) vista.getDrawable()).getBitmap()) == color);
		return ((BitmapDrawable) vista.getDrawable()).getBitmap();
	}

	@Test
	public void elListadoMuestraLosJuegosYElegirUnoGuardaSusDatos() throws Exception {
		sesion("1", "ANA GARCIA");
		ListadoJuegos juegos = abrir(ListadoJuegos.class);
		esperarFilas(juegos, 2);
		// Beyond the two adapter rows, both row views must be laid out before getChildAt can
		// return them.
		esperar(() -> juegos.getListView().getChildCount() == 2);
		esperarImagen((ImageView) juegos.getListView().getChildAt(0).findViewById(R.id.imagen), "cartel/menu1.png");
		esperarImagen((ImageView) juegos.getListView().getChildAt(1).findViewById(R.id.imagen), "cartel/menu2.png");

		// Touching the second row must store every field of game 2 as a string in preferences,
		// coordinates included, before Cartel opens.
		tocar(juegos, 1, Cartel.class);
		assertEquals("2", preferencias().getString("ID_JUEGO", null));
		assertEquals("CAMINO DEL NORTE", preferencias().getString("NOMBRE_JUEGO", null));
		assertEquals("http://www.backend.example/CaminoSantiago/app/cartel/cartel2.png", preferencias().getString("FOTO_JUEGO", null));
		assertEquals("43.3623", preferencias().getString("LATITUD_JUEGO", null));
		assertEquals("-5.8494", preferencias().getString("LONGITUD_JUEGO", null));
		assertEquals("historia2.html", preferencias().getString("HISTORIA_JUEGO", null));
		assertEquals("ruta2.kml", preferencias().getString("RUTA_JUEGO", null));
		assertEquals("video2.mp4", preferencias().getString("VIDEO_JUEGO", null));
		assertEquals("0", preferencias().getString("ACTIVO_JUEGO", null));
	}

	@Test
	public void salirPreguntaYCierraLaSesion() {
		sesion("1", "ANA GARCIA");
		ListadoJuegos juegos = abrir(ListadoJuegos.class);
		esperarFilas(juegos, 2);
		juegos.findViewById(R.id.b_salir).performClick();
		// The confirmation text embeds the user name stored by sesion.
		assertEquals("Está conectado/a como ANA GARCIA ¿Desea desconectarse?", dialogo());
		// Accepting the dialog starts MainActivity and resets LOGIN to "NO".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		siguiente(juegos, MainActivity.class);
		assertEquals("NO", preferencias().getString("LOGIN", null));
	}

	@Test
	public void elCartelMuestraLaImagenDelJuegoYAbreElPanel() throws Exception {
		sesion("1", "ANA GARCIA");
		ListadoJuegos juegos = abrir(ListadoJuegos.class);
		esperarFilas(juegos, 2);
		Cartel cartel = tocar(juegos, 0, Cartel.class);
		esperarImagen((ImageView) cartel.findViewById(R.id.cartel), "cartel/cartel1.png");
		// A click on the poster image opens the General panel.
		cartel.findViewById(R.id.cartel).performClick();
		siguiente(cartel, General.class);
		// Waiting for INICIAR lets the test end only after the panel has finished writing its
		// preferences.
		esperar(() -> "NO".equals(preferencias().getString("INICIAR", null))); // el panel terminó de cargar
	}

	@Test
	public void sinConexionElCartelAvisaDelError() {
		sesion("1", "ANA GARCIA");
		enElJuego(PEREGRINOS);
		// The server stops before Cartel opens, so its image request fails and the screen reports
		// it with a toast.
		servidor.parar();
		abrir(Cartel.class);
		esperar(() -> "Error al cargar la imagen".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Abre el perfil y espera a que cargue los datos y la foto del usuario. */
	private Usuario perfil(Activity desde) throws Exception {
		// A null origin opens Usuario directly, and otherwise it is taken from the activity that
		// desde started.
		Usuario usuario = desde == null ? abrir(Usuario.class) : siguiente(desde, Usuario.class);
		Bitmap foto = esperarImagen((ImageView) usuario.findViewById(R.id.b_foto), "fotos/ana.png");
		assertEquals(0, foto.getPixel(0, 0)); // recortada en círculo: la esquina es transparente
		return usuario;
	}

	@Test
	public void elPerfilMuestraLosDatosYGuardaLosCambios() throws Exception {
		sesion("1", "ANA GARCIA");
		ListadoJuegos juegos = abrir(ListadoJuegos.class);
		// The user button on the game list is the route to the profile.
		juegos.findViewById(R.id.b_usuario).performClick();
		Usuario usuario = perfil(juegos);
		assertEquals("ANA GARCIA", ((TextView) usuario.findViewById(R.id.e1)).getText().toString());
		assertEquals("ana@camino.example", ((TextView) usuario.findViewById(R.id.e3)).getText().toString());
		assertEquals("peregrina1", ((TextView) usuario.findViewById(R.id.e5)).getText().toString());

		// The name is typed in mixed case. The server check below expects it stored upper-cased as
		// "ANA GARCÍA RUIZ".
		escribir(usuario, R.id.e1, "Ana García Ruiz");
		Button boton = (Button) usuario.findViewById(R.id.b_entrar);
		// The first click advances the form and relabels the button ENVIAR. The second click,
		// after both password fields are filled, asks for confirmation.
		boton.performClick();
		assertEquals("ENVIAR", boton.getText().toString());
		escribir(usuario, R.id.e4, "camino22");
		escribir(usuario, R.id.e5, "camino22");
		boton.performClick();
		assertEquals("¿Actualizar los datos?", dialogo());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming returns to the game list, which is waited for before the server is queried
		// directly.
		esperarFilas(siguiente(usuario, ListadoJuegos.class), 2);

		// The stub server's search for user 1 shows what the save stored, including the new
		// password.
		JSONObject guardado = new JSONArray(servidor("buscar_usuarios.php", "id_usuario", "1")).getJSONObject(0);
		assertEquals("ANA GARCÍA RUIZ", guardado.getString("nombre"));
		assertEquals("ana@camino.example", guardado.getString("email"));
		assertEquals("camino22", guardado.getString("pass"));
	}

	@Test
	public void sinConexionElPerfilAvisaYSeQueda() throws Exception {
		sesion("1", "ANA GARCIA");
		Usuario usuario = perfil(null);
		// The server stops only after the profile has its data and photo, so only the save request
		// can fail.
		servidor.parar();
		usuario.findViewById(R.id.b_entrar).performClick();
		// Two clicks reach the confirmation dialog, as in the saving test.
		usuario.findViewById(R.id.b_entrar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		esperar(() -> "Error de conexión".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the profile stays open with nothing started, and its progress dialog
		// is closed.
		assertNull(shadowOf(usuario).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // el "Enviando..."
	}

	@Test
	public void elPerfilCompruebaLosEmailsYLasContraseñas() throws Exception {
		sesion("1", "ANA GARCIA");
		Usuario usuario = perfil(null);
		Button boton = (Button) usuario.findViewById(R.id.b_entrar);
		escribir(usuario, R.id.e3, "otra@camino.example");
		// With different text in e2 and e3, the click is rejected before any format check.
		boton.performClick();
		assertEquals("Faltan datos o emails erróneos", ShadowToast.getTextOfLatestToast());
		escribir(usuario, R.id.e2, "ana");
		escribir(usuario, R.id.e3, "ana");
		// Equal but malformed addresses give another toast, and the label staying SIGUIENTE shows
		// the form did not advance.
		boton.performClick();
		assertEquals("Email erróneo", ShadowToast.getTextOfLatestToast());
		assertEquals("SIGUIENTE", boton.getText().toString());

		escribir(usuario, R.id.e2, "ana@camino.example");
		escribir(usuario, R.id.e3, "ana@camino.example");
		// Valid matching emails advance the form. The later change to e5 then fails the password
		// check, and no confirmation dialog appears.
		boton.performClick();
		escribir(usuario, R.id.e5, "otra");
		boton.performClick();
		assertEquals("Las contraseñas son erróneas", ShadowToast.getTextOfLatestToast());
		assertNull(dialogo());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // el MediaStore de Robolectric solo dice qué archivo leyó en este modo
	public void laFotoPidePermisosYMuestraLaCapturaRecortada() throws Exception {
		sesion("1", "ANA GARCIA");
		Usuario usuario = abrir(Usuario.class);
		ImageView foto = (ImageView) usuario.findViewById(R.id.b_foto);
		// la foto del servidor ya llegó en lugar de la imagen de relleno
		esperar(() -> foto.getDrawable() instanceof BitmapDrawable && shadowOf(foto.getDrawable()).getCreatedFromResId() != R.drawable.user);
		// The first click requests CAMERA. Once it is granted, the next click requests
		// WRITE_EXTERNAL_STORAGE, and only the third click, with both granted, launches the
		// capture.
		foto.performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(usuario).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		foto.performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(usuario).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// En un teléfono, Pictures está dentro del almacenamiento externo; Robolectric da dos carpetas distintas
		// y FileProvider guarda en una caché estática las de la primera prueba del proceso.
		File imagenes = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Making Pictures a child of external storage lets the provider map the file as it would
		// on a phone.
		ShadowEnvironment.setExternalStorageDirectory(imagenes.getParentFile().toPath());
		// Emptying FileProvider's static sCache by reflection makes it rebuild its roots from the
		// directory just set.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();

		foto.performClick();
		Intent camara = shadowOf(usuario).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
		Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Removing the last segment leaves the authority plus the imagenes path, so the generated
		// file name is not fixed by the test.
		assertEquals("content://com.example.homefolder.example.provider/imagenes/", salida.toString().replace(salida.getLastPathSegment(), ""));
		File archivo = new File(imagenes, salida.getLastPathSegment());
		// The file must already exist when the intent is sent, so the app creates it before
		// launching the camera.
		assertTrue(archivo.exists());

		// An 80×80 JPEG is written into that file as the captured photo.
		Bitmap captura = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		try (FileOutputStream os = new FileOutputStream(archivo)) {
			captura.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		// Returning RESULT_OK to the profile makes it read the file and crop it.
		shadowOf(usuario).receiveResult(camara, Activity.RESULT_OK, null);
		// un mapa de bits nuevo y cuadrado (el recorte) con la captura dibujada dentro
		String dibujo = shadowOf(((BitmapDrawable) foto.getDrawable()).getBitmap()).getDescription();
		// Legacy bitmaps describe how they were drawn. The result is 100×100 rather than the 80×80
		// input, and it names the captured file as its content.
		assertTrue(dibujo, dibujo.startsWith("Bitmap (100 x 100)") && dibujo.contains("\nBitmap for file:" + archivo.getAbsolutePath()));
	}
}
