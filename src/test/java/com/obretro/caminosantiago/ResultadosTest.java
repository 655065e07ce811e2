/*
 * Drives the result, general ranking, bonus and help screens against the seed server replica that
 * PruebaBase starts before each test. One test walks from app launch to the game panel with
 * alPanel; the others write the login and game preferences directly and open a screen with abrir.
 * Screens fill their views from network tasks, so each assertion is preceded by an esperar on a
 * view that the response sets. Some tests change the replica through servidor(...) calls, such as
 * starting a race or marking clues done, and then open a new instance of the screen to see the
 * updated data.
 */
package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** Trabajos 17 (resultado y ranking general), 18 (bonus) y 19 (ayudas). */
public class ResultadosTest extends PruebaBase {

	/**
	 * The text is read at call time, so the esperar lambdas that use this helper see a fresh value
	 * on each poll.
	 */
	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Los textos que muestran las filas de la lista. */
	private static List<String> filas(ListActivity lista) {
		List<String> textos = new ArrayList<String>();
		ListView lv = lista.getListView();
		// Each row is built with getView(i, null, lv) instead of being read from the ListView's
		// children, so every adapter row is read even if the list has not laid it out.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			textos.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.t1)).getText().toString());
		return textos;
	}

	/** Abre el resultado y espera a que la cadena de tres peticiones ponga los puntos. */
	private Rating resultado() {
		Rating rating = abrir(Rating.class);
		// An empty t5 means the figures have not arrived yet, and esperar fails the test after 15
		// s.
		esperar(() -> texto(rating, R.id.t5).length() > 0);
		mostrar(rating);
		return rating;
	}

	/** Desde el panel de un juego acabado: el resultado, el ranking general y los bonus. */
	@Test
	public void elResultadoDescuentaLasPausasYElRankingOrdenaLosEquipos() throws Exception {
		// The asserted times below show the pause deduction: start 10:00:00 and end 12:30:00 span
		// 2 h 30 min, but t4 shows 02:00:00, so 30 minutes of pauses were taken off.
		General panel = alPanel("marta@camino.example", "peregrina3");
		panel.findViewById(R.id.b2).performClick();
		Rating rating = siguiente(panel, Rating.class);
		esperar(() -> texto(rating, R.id.t5).length() > 0);
		assertEquals(View.VISIBLE, rating.findViewById(R.id.rl_botones).getVisibility());
		assertFalse(rating.findViewById(R.id.b3).isEnabled());
		assertEquals("01/06/2026", texto(rating, R.id.t1));
		assertEquals("10:00:00", texto(rating, R.id.t2));
		assertEquals("12:30:00", texto(rating, R.id.t3));
		assertEquals("02:00:00", texto(rating, R.id.t4));
		// String.format uses the JVM's default locale, so the expected 15.50 has whatever decimal
		// separator that locale produces.
		assertEquals(String.format("%.2f", 15.5f), texto(rating, R.id.t5));

		rating.findViewById(R.id.b_rating).performClick();
		RatingGeneral general = siguiente(rating, RatingGeneral.class);
		String url = "http://www.rutas-server.example/CaminoSantiago/app/ratings.php?id_juego=1";
		assertEquals(url, shadowOf((WebView) general.findViewById(R.id.webs)).getLastLoadedUrl());
		// la página que carga la vista web, pedida al servidor como la pide ella
		String pagina = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Both clauses are needed: if LAS VIEIRAS were missing, its indexOf would be -1, which is
		// below any index of LOS PEREGRINOS, and the order check alone would pass.
		assertTrue(pagina, pagina.indexOf("LAS VIEIRAS") >= 0 && pagina.indexOf("LAS VIEIRAS") < pagina.indexOf("LOS PEREGRINOS"));
		assertFalse(general.findViewById(R.id.b3).isEnabled());

		// The panel instance stays usable after Rating and RatingGeneral were opened from it, so
		// its b4 button is clicked directly without going back.
		panel.findViewById(R.id.b4).performClick();
		Bonus bonus = siguiente(panel, Bonus.class);
		esperarFilas(bonus, 1);
		assertFalse(bonus.findViewById(R.id.b3).isEnabled());
	}

	@Test
	public void sinCarreraNoMuestraDatosYSinPausasCuentaElTiempoEntero() throws Exception {
		sesion("1", "ANA GARCIA");
		enElJuego(PEREGRINOS);
		preferencias().edit().putString("INICIAR", "NO").commit(); // lo que guarda el panel del juego sin carrera
		Rating rating = abrir(Rating.class);
		// Waits on t4 instead of calling resultado(), which waits on t5.
		esperar(() -> texto(rating, R.id.t4).length() > 0);
		// INVISIBLE, not GONE, is the state expected when INICIAR is NO.
		assertEquals(View.INVISIBLE, rating.findViewById(R.id.rl_botones).getVisibility());
		assertFalse(rating.findViewById(R.id.b3).isEnabled());

		// Una carrera de una hora sin pausas, terminada al hacer todas las pistas
		String inicio = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
		servidor("nuevo_inicio_juegos.php", "id_juego", "1", "id_grupo", PEREGRINOS, "inicio", inicio);
		// Marks all 13 clues done, which per the comment above ends the race, so
		// listado_usuarios_juegos returns a final value for the team.
		for (int p = 1; p <= 13; p++) hecha("" + p);
		String fin = new JSONArray(servidor("listado_usuarios_juegos.php", "id_juego", "1", "id_grupo", PEREGRINOS))
				.getJSONObject(0).getString("final");

		Rating otra = resultado();
		assertEquals(View.VISIBLE, otra.findViewById(R.id.rl_botones).getVisibility());
		assertEquals(inicio.substring(11), texto(otra, R.id.t2));
		assertEquals(fin.substring(11), texto(otra, R.id.t3));
		String[] hms = texto(otra, R.id.t4).split(":");
		long segundos = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
		// A window of 3600 to 3605 seconds allows for the time between computing inicio and the
		// replica stamping the end.
		assertTrue(texto(otra, R.id.t4), segundos >= 3600 && segundos <= 3605);
		assertEquals(String.format("%.2f", 165f), texto(otra, R.id.t5));
	}

	@Test
	public void losBonusSeAbrenConLasPruebasHechas() throws Exception {
		sesion("1", "ANA GARCIA");
		enElJuego(PEREGRINOS);
		Bonus bonus = abrir(Bonus.class);
		// With no clue done, Bonus shows a message dialog and leaves its list empty.
		esperar(() -> dialogo() != null);
		assertEquals("No has completado suficientes pruebas", dialogo());
		assertEquals(0, bonus.getListView().getAdapter().getCount());

		// One finished clue is enough for the first bonus to be listed.
		hecha("1");
		Bonus otro = abrir(Bonus.class);
		esperarFilas(otro, 1);
		assertEquals(Arrays.asList("Concha del peregrino"), filas(otro));
		// The row is rebuilt with getView to reach its ImageView, and the test waits for that
		// image to load before tapping.
		ImageView imagen = (ImageView) otro.getListView().getAdapter().getView(0, null, otro.getListView()).findViewById(R.id.imagen);
		esperar(() -> imagen.getDrawable() != null);

		BonusDetalles detalles = tocar(otro, 0, BonusDetalles.class);
		String concha = "http://www.servidor-juegos.example/CaminoSantiago/app/bonus/concha.png";
		// Tapping the row stores the bonus image URL in the BONUS preference, and the detail
		// WebView loads that same URL.
		assertEquals(concha, preferencias().getString("BONUS", null));
		assertEquals(concha, shadowOf((WebView) detalles.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void sinConexionElResultadoYLosBonusSeCierranSinFallar() {
		sesion("1", "ANA GARCIA");
		enElJuego(PEREGRINOS);
		// The replica is stopped before either screen opens, so their first requests fail.
		servidor.parar();
		Rating rating = abrir(Rating.class);
		Bonus bonus = abrir(Bonus.class);
		// Waits until the pool has no active tasks, then idles the main looper so the callbacks
		// posted by the failed tasks run before isFinishing is checked.
		esperarTareas();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rating.isFinishing());
		assertTrue(bonus.isFinishing());
	}

	/**
	 * Waits only for a non-null adapter, not for a row count, because the count is what the
	 * calling test checks.
	 */
	private List<String> filasDeBonus() {
		Bonus bonus = abrir(Bonus.class);
		esperar(() -> bonus.getListView().getAdapter() != null);
		return filas(bonus);
	}

	/** Con 3 pruebas hechas sale el bonus de 1 a 3; con 4, solo el de 4 a 13. */
	@Test
	public void cadaBonusSoloEntreSusLimitesDePruebas() throws Exception {
		sesion("1", "ANA GARCIA");
		enElJuego(PEREGRINOS);
		// IDIOMA 1 switches the bonus names to the English forms asserted below.
		preferencias().edit().putString("IDIOMA", "1").commit();
		hecha("1");
		hecha("2");
		hecha("3");
		assertEquals(Arrays.asList("Pilgrim shell"), filasDeBonus());
		hecha("4");
		// After the fourth clue the first bonus disappears, so the list holds only the second.
		assertEquals(Arrays.asList("Staff"), filasDeBonus());
	}

	@Test
	public void lasAyudasSalenEnElIdiomaElegido() {
		sesion("1", "ANA GARCIA");
		enElJuego(PEREGRINOS);
		Ayuda ayuda = abrir(Ayuda.class);
		esperarFilas(ayuda, 2);
		assertEquals(Arrays.asList("Resuelve las pistas en orden", "Pulsa PAUSAR para parar el tiempo"), filas(ayuda));

		preferencias().edit().putString("IDIOMA", "1").commit();
		Ayuda help = abrir(Ayuda.class);
		esperarFilas(help, 2);
		// A new Ayuda instance is opened after IDIOMA changes, because the language is read when
		// the screen loads its rows.
		assertEquals(Arrays.asList("Solve the clues in order", "Press PAUSE to stop the clock"), filas(help));
	}
}
