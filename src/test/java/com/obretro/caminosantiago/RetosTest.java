/*
 * Exercises several clue screens opened from the PEREGRINOS team's clue list, with native graphics
 * so that pixel colors can be compared. Each test taps a list row, gives wrong answers and checks
 * the resulting toasts, then gives the right one and uses resuelta to check that the replica
 * recorded the clue with its points and that OK returns to the list. Images are matched by
 * comparing the first pixel of a seed file on disk with the first pixel of the ImageView's bitmap.
 * Audio goes through Robolectric's ShadowMediaPlayer, whose timing a @Before sets and one test
 * overrides. The last tests stop the replica and check that the clue screens show a toast and stay
 * open.
 */
package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obretro.caminosantiago.Pistas.Pista10;
import com.obretro.caminosantiago.Pistas.Pista11;
import com.obretro.caminosantiago.Pistas.Pista16;
import com.obretro.caminosantiago.Pistas.Pista19;
import com.obretro.caminosantiago.Pistas.Pista4;
import com.obretro.caminosantiago.Pistas.Pista8;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;


/** Trabajo 16, pistas de tipo 4, 8, 10, 11, 16 y 19, y la imagen ampliada. Con gráficos nativos para ver los colores. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetosTest extends PruebaBase {


	/**
	 * Tests that need other timing, such as the last one, replace this provider in their own body.
	 */
	@Before
	public void sonidosDeUnSegundo() {
		// Robolectric no decodifica audio: cada sonido vale como un clip de 1 s que se prepara y suena
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** El listado de pistas del equipo: sin ninguna hecha muestra 12 filas, con una 13. */
	private static void pulsar(Activity activity, int... ids) {
		// Clicks in the order given, so pulsar(puzle, a, b) taps piece a and then piece b, which
		// the puzzle treats as a swap.
		for (int id : ids) activity.findViewById(id).performClick();
	}

	/** Todas las imágenes servidas son de un solo color. */
	private static int color(String archivo) throws IOException {
		// The path is relative to the working directory and reads the same seed files that the
		// replica serves.
		try (InputStream in = new FileInputStream("stubs/seed/files/app/pistas/" + archivo)) {
			// Reading only pixel (0, 0) is enough because each image has a single color.
			return BitmapFactory.decodeStream(in).getPixel(0, 0);
		}
	}

	private static int color(View imagen) {
		Drawable d = ((ImageView) imagen).getDrawable();
		// Returns 0 while the ImageView has no bitmap yet, so color-based esperar conditions keep
		// polling until the image arrives.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
	}

	/** La imagen de la pista llega del servidor; al tocarla se abre una vez, ampliada, desde /Juegos/pistas/. */
	private void imagenAmpliada(Activity pista, String archivo) throws IOException {
		int esperado = color(archivo);
		esperar(() -> color(pista.findViewById(R.id.imagen)) == esperado);
		pulsar(pista, R.id.imagen);
		Imagen imagen = siguiente(pista, Imagen.class);
		// The preference holds only the file name, and the viewer builds its URL under
		// /Juegos/pistas/ from that name.
		assertEquals(archivo, preferencias().getString("IMAGEN", null));
		assertEquals("http://www.servidor-juegos.example/Juegos/pistas/" + archivo,
				shadowOf((WebView) imagen.findViewById(R.id.webView)).getLastLoadedUrl());
		// siguiente already took the first started activity, so a null here shows that the tap
		// opened Imagen only once.
		assertNull(shadowOf(pista).getNextStartedActivity());
	}

	/** La pista queda hecha en el servidor, el aviso dice que hay un objeto nuevo y su OK vuelve al listado. */
	private ListadoPistas resuelta(Activity pista, String id_pista, String puntos) throws IOException {
		esperar(() -> dialogo() != null);
		assertEquals("CORRECTO\n\nTienes un nuevo objeto disponible en el apartado de inventario", dialogo());
		// Expects the team's only done clue, so callers must start with no clue done.
		assertEquals("[{\"id_juego\":\"1\",\"id_grupo\":\"" + PEREGRINOS + "\",\"id_pista\":\"" + id_pista + "\",\"puntos\":\"" + puntos + "\"}]", pistasHechas());
		// Pressing OK is what starts the list screen that siguiente waits for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return siguiente(pista, ListadoPistas.class);
	}

	private static void incorrecta(String aviso, int avisos) {
		// shownToastCount counts every toast since the last reset, so avisos is cumulative within
		// a test.
		assertEquals(aviso, ShadowToast.getTextOfLatestToast());
		assertEquals(avisos, ShadowToast.shownToastCount());
	}

	@Test
	public void elPuzleOrdenadoPorSusColoresSeDaPorHecho() throws IOException {
		// List rows are 0-based, so row 2 is the clue with id 3 that resuelta checks below.
		Pista4 puzle = tocar(listado(PEREGRINOS, 12), 2, Pista4.class);
		int[] piezas = { R.id.b_p1, R.id.b_p2, R.id.b_p3, R.id.b_p4, R.id.b_p5, R.id.b_p6, R.id.b_p7, R.id.b_p8, R.id.b_p9,
				R.id.b_p10, R.id.b_p11, R.id.b_p12 };
		int[] teselas = new int[12];
		for (int k = 0; k < 12; k++) teselas[k] = color("catedral_" + (k + 1) + ".jpg");
		// Waits until the first two pieces show different colors, which means the tiles have
		// loaded.
		esperar(() -> color(puzle.findViewById(piezas[0])) != color(puzle.findViewById(piezas[1])));

		// como un jugador: busca la pieza que va en cada hueco y la cambia por la que hay
		for (int i = 0; i < 12; i++) {
			// Selection by color: for slot i it searches forward for the piece with tile i's color
			// and swaps it in, e.g. if slot 0 shows tile 5 and slot 4 shows tile 0, j stops at 4
			// and b_p1 then b_p5 are tapped.
			int j = i;
			while (color(puzle.findViewById(piezas[j])) != teselas[i]) j++;
			if (j > i) pulsar(puzle, piezas[i], piezas[j]);
		}
		for (int k = 0; k < 12; k++) assertEquals(teselas[k], color(puzle.findViewById(piezas[k])));
		resuelta(puzle, "3", "15");
	}

	@Test
	public void elAcrosticoCompruebaLaPalabraYHechoNoDejaResponder() throws IOException {
		Pista8 acrostico = tocar(listado(PEREGRINOS, 12), 5, Pista8.class);
		// The accented spelling counts as wrong, while "Camino" here and "camino" in the offline
		// test both get past the local check.
		escribir(acrostico, R.id.editText1, "cámino");
		pulsar(acrostico, R.id.b_comprobar);
		incorrecta("RESPUESTA INCORRECTA", 1);
		imagenAmpliada(acrostico, "acrostico.png");
		// The replica returns the text null when the team has no done clue.
		assertEquals("null", pistasHechas());

		escribir(acrostico, R.id.editText1, "Camino");
		pulsar(acrostico, R.id.b_comprobar);
		ListadoPistas listado = resuelta(acrostico, "6", "10");

		// Once the clue is done the list grows to 13 rows, and reopening the same row hides the
		// answer field and the check button.
		esperarFilas(listado, 13);
		Pista8 otraVez = tocar(listado, 5, Pista8.class);
		assertEquals(View.INVISIBLE, otraVez.findViewById(R.id.b_comprobar).getVisibility());
		assertEquals(View.INVISIBLE, otraVez.findViewById(R.id.editText1).getVisibility());
	}

	@Test
	public void losDibujosPidenLasCuatroLetras() throws IOException {
		Pista10 dibujos = tocar(listado(PEREGRINOS, 12), 6, Pista10.class);
		imagenAmpliada(dibujos, "dibujos.png");
		// With only three of the four letters filled the answer is wrong; the right answer later
		// mixes upper and lower case.
		escribir(dibujos, R.id.r1, "R");
		escribir(dibujos, R.id.r2, "u");
		escribir(dibujos, R.id.r3, "t");
		pulsar(dibujos, R.id.b_comprobar);
		incorrecta("RESPUESTA INCORRECTA", 1);
		escribir(dibujos, R.id.r4, "o");
		pulsar(dibujos, R.id.b_comprobar);
		incorrecta("RESPUESTA INCORRECTA", 2);
		assertEquals("null", pistasHechas());

		escribir(dibujos, R.id.r4, "A");
		pulsar(dibujos, R.id.b_comprobar);
		resuelta(dibujos, "7", "10");
	}

	@Test
	public void lasDiferenciasPidenSusCasillasYNingunaOtra() throws IOException {
		Pista11 diferencias = tocar(listado(PEREGRINOS, 12), 7, Pista11.class);
		int fondo = color("diferencias.png");
		esperar(() -> color(diferencias.findViewById(R.id.img_fondo)) == fondo);

		// 2C y 5E son las casillas 10 y 33 (7 columnas A-G); con una de más o de menos no vale, y se empieza de nuevo
		pulsar(diferencias, R.id.b_p10, R.id.b_p33, R.id.b_p1, R.id.b_comprobar);
		incorrecta("NO SON TODAS LAS DIFERENCIAS", 1);
		// After a failed check the selected cells become clickable again, so the selection starts
		// over.
		assertTrue(diferencias.findViewById(R.id.b_p10).isClickable());
		// Only cell 10 is selected this time, so a missing difference fails just like an extra
		// one.
		pulsar(diferencias, R.id.b_p10, R.id.b_comprobar);
		incorrecta("NO SON TODAS LAS DIFERENCIAS", 2);
		assertEquals("null", pistasHechas());

		// Selecting 33 before 10 is accepted, so the order of the cells does not matter.
		pulsar(diferencias, R.id.b_p33, R.id.b_p10, R.id.b_comprobar);
		resuelta(diferencias, "8", "20");
	}

	@Test
	public void losSonidosPidenLasNotasEnOrden() throws IOException {
		Pista16 sonidos = tocar(listado(PEREGRINOS, 12), 9, Pista16.class);
		// Playing the notes n1 to n4 in their button order is wrong.
		pulsar(sonidos, R.id.escuchar, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.b_comprobar);
		incorrecta("RESPUESTA INCORRECTA", 1);
		assertEquals("null", pistasHechas());

		// tras el fallo la secuencia empieza de nuevo
		pulsar(sonidos, R.id.n1, R.id.n3, R.id.n4, R.id.n2, R.id.b_comprobar);
		resuelta(sonidos, "10", "10");
	}

	@Test
	public void elEnigmaSinObjetoNuevoVuelveDirectoAlListado() throws IOException {
		hecha("1");
		// With clue 1 already done the list shows 13 rows, and row 10 holds the clue with id 11.
		Pista19 enigma = tocar(listado(PEREGRINOS, 13), 10, Pista19.class);
		imagenAmpliada(enigma, "enigma.png");
		escribir(enigma, R.id.r1, "Sol");
		escribir(enigma, R.id.r2, "y");
		pulsar(enigma, R.id.b_comprobar);
		incorrecta("RESPUESTA INCORRECTA", 1);
		escribir(enigma, R.id.r3, "sol");
		pulsar(enigma, R.id.b_comprobar);
		incorrecta("RESPUESTA INCORRECTA", 2);

		escribir(enigma, R.id.r3, "LUNA");
		pulsar(enigma, R.id.b_comprobar);
		// This clue goes straight back to the list with no dialog, so resuelta cannot be used.
		siguiente(enigma, ListadoPistas.class);
		assertNull(dialogo());
		// The check uses contains because clue 1 is also done for the team.
		assertTrue(pistasHechas().contains("\"id_pista\":\"11\",\"puntos\":\"15\""));
	}

	@Test
	public void sinServidorAvisanYSeQuedanEnLaPista() throws Exception {
		// Both clue screens are opened while the replica is up; only their answer requests run
		// against a stopped server.
		ListadoPistas listado = listado(PEREGRINOS, 12);
		Pista8 acrostico = tocar(listado, 5, Pista8.class);
		Pista16 sonidos = tocar(listado, 9, Pista16.class);
		// pararServidor also cancels panel timers, waits for running tasks and resets Picasso
		// before stopping the replica.
		pararServidor();

		escribir(acrostico, R.id.editText1, "camino");
		pulsar(acrostico, R.id.b_comprobar);
		avisaYSeQueda(acrostico);
		// This is the correct note order, so the request is attempted and fails with no
		// connection.
		pulsar(sonidos, R.id.n1, R.id.n3, R.id.n4, R.id.n2, R.id.b_comprobar);
		avisaYSeQueda(sonidos);

		// sin la imagen de la pista también se avisa
		tocar(listado, 10, Pista19.class);
		esperar(() -> ShadowToast.showedToast("Error de conexión"));
	}

	private void avisaYSeQueda(Activity pista) {
		esperar(() -> ShadowToast.showedToast("Error de conexión"));
		// Both toasts are expected from the failed request.
		assertTrue(ShadowToast.showedToast("Invalid IP Address"));
		esperarTareas();
		// Running the late callbacks before the check shows that no screen opens even after the
		// failure is fully handled.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(pista).getNextStartedActivity());
		// The reset stops the next esperar from matching this clue's toast.
		ShadowToast.reset();
	}

	@Test
	public void elSonidoDeLaPistaSePreparaSinDetenerLaPantalla() {
		// MediaInfo(1000, 5000) means a 1 s clip that takes 5 s to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 5000));
		ListadoPistas listado = listado(PEREGRINOS, 12);
		long antes = SystemClock.uptimeMillis();
		tocar(listado, 9, Pista16.class);
		// Less than 5 s of clock passing while the screen opens shows that preparation does not
		// block the main thread.
		assertTrue(SystemClock.uptimeMillis() - antes < 5000);
	}
}
