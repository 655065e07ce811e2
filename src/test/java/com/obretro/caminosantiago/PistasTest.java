/*
 * Tests the clue list of a game, its linear and multiple sub-clue lists, and clue screens of types
 * 0, 3, 6, 7, 13 and 100 against a stub server. A team opens the list, touches a row to open a
 * clue, types an answer and presses COMPROBAR. The test then checks the screen returned to, which
 * rows carry the ok1 mark, and what the server recorded as solved clues or sub-clues. Several
 * tests stop the server between requests to check that a failed refresh keeps the cached PISTAS
 * preference, the row count and the marks already shown. listado, hecha, pistasHechas and the
 * other waiting helpers come from PruebaBase.
 */
package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obretro.caminosantiago.Pistas.Pista0;
import com.obretro.caminosantiago.Pistas.Pista100;
import com.obretro.caminosantiago.Pistas.Pista13;
import com.obretro.caminosantiago.Pistas.Pista3;
import com.obretro.caminosantiago.Pistas.Pista6;
import com.obretro.caminosantiago.Pistas.Pista7;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Trabajos 14 (listado de pistas), 15 (subpistas) y 16 (pistas de tipo 0, 3, 6, 7, 13 y 100). */
public class PistasTest extends PruebaBase {


	/** El listado de pistas del juego 1 para el equipo, ya con sus filas. */
	private View fila(ListActivity lista, int i) {
		// The row is built straight from the adapter with no recycled view, so rows outside the
		// visible area can be checked too.
		return lista.getListAdapter().getView(i, null, lista.getListView());
	}

	/** Las posiciones de las filas que llevan la marca de hecha (ok1). */
	private String marcadas(ListActivity lista) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lista.getListAdapter().getCount(); i++) {
			ImageView marca = (ImageView) fila(lista, i).findViewById(R.id.i1);
			// The source resource id separates the ok1 mark from any other image. Positions are
			// joined with spaces, e.g. "0 1", and no marks gives "".
			if (shadowOf(marca.getDrawable()).getCreatedFromResId() == R.drawable.ok1) sb.append(i).append(' ');
		}
		return sb.toString().trim();
	}

	private String titulo(ListActivity lista, int i) {
		return ((TextView) fila(lista, i).findViewById(R.id.t1)).getText().toString();
	}

	private String subpistasHechas() throws Exception {
		// The server's answer is compared as text, and the tests expect "null" when no sub-clue is
		// recorded.
		return servidor("listado_grupos_subpistas.php", "id_juego", "1", "id_grupo", PEREGRINOS);
	}

	/** Pulsa COMPROBAR; con el aviso de un nuevo objeto lo acepta; devuelve la pantalla a la que se vuelve. */
	private <T extends Activity> T comprobar(Activity pista, Class<T> vuelta, boolean nuevoObjeto) {
		// The dialog count before the click lets the case with no new object prove that no dialog
		// appeared at all.
		int dialogos = ShadowDialog.getShownDialogs().size();
		pista.findViewById(R.id.b_comprobar).performClick();
		if (nuevoObjeto) {
			// The new-object dialog shows only after the server answers, hence the wait before its
			// text is read.
			esperar(() -> dialogo() != null);
			assertEquals("CORRECTO\n\nTienes un nuevo objeto disponible en el apartado de inventario", dialogo());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		T activity = siguiente(pista, vuelta);
		// An unchanged count means even a briefly shown dialog would fail the case with no object.
		if (!nuevoObjeto) assertEquals(dialogos, ShadowDialog.getShownDialogs().size());
		return activity;
	}

	private void respuestaIncorrecta(Activity pista, String respuesta) throws Exception {
		escribir(pista, R.id.editText1, respuesta);
		pista.findViewById(R.id.b_comprobar).performClick();
		assertEquals("RESPUESTA INCORRECTA", ShadowToast.getTextOfLatestToast());
		long desde = System.currentTimeMillis();
		// Waiting more than a second gives any delayed navigation or server write time to happen
		// before checking there was none.
		esperar(() -> System.currentTimeMillis() - desde > 1000);
		assertNull(shadowOf(pista).getNextStartedActivity());
		// A wrong answer must record neither a clue nor a sub-clue.
		assertEquals("null", pistasHechas());
		assertEquals("null", subpistasHechas());
	}

	@Test
	public void elListadoMuestraLasPistasDelJuegoYMarcaLasHechas() {
		// This group's list has 13 rows, with the first two already solved.
		ListadoPistas listado = listado("J1-XYZ789", 13);
		assertEquals("La salida", titulo(listado, 0));
		assertEquals("Pictogramas", titulo(listado, 3));
		assertEquals("Pruebas múltiples", titulo(listado, 12));
		assertEquals("0 1", marcadas(listado));

		// una pista hecha se abre sin COMPROBAR ni respuesta
		Pista0 pista = tocar(listado, 0, Pista0.class);
		assertEquals("La salida", ((TextView) pista.findViewById(R.id.pista)).getText().toString());
		// A solved clue opens read-only, with the check button and the answer field invisible.
		assertEquals(View.INVISIBLE, pista.findViewById(R.id.b_comprobar).getVisibility());
		assertEquals(View.INVISIBLE, pista.findViewById(R.id.editText1).getVisibility());
	}

	@Test
	public void siFallaElRefrescoElListadoConservaLasPistasYLasHechas() throws Exception {
		ListadoPistas listado = listado("J1-XYZ789", 13);
		// The cached list is kept so it can be compared after the failed refresh.
		String pistas = preferencias().getString("PISTAS", null);
		servidor.parar();
		listado.actualizar();
		esperar(() -> ShadowToast.showedToast("ERROR DE CONEXIÓN"));
		assertEquals(pistas, preferencias().getString("PISTAS", null));

		// falla solo la segunda petición, la de las hechas
		rearrancarServidor();
		ShadowToast.reset();
		// The refresh starts while the server is up, and the stop comes before its later request.
		// After background tasks end, the marks loaded earlier remain.
		sinAvanzar(listado::actualizar);
		servidor.parar();
		esperar(() -> ShadowToast.showedToast("ERROR DE CONEXIÓN"));
		esperarTareas();
		assertEquals("0 1", marcadas(listado));
	}

	@Test
	public void siFallaElRefrescoLaListaLinealConservaSusSubpistas() throws Exception {
		// Recording sub-clue 101 first makes the linear list show it plus the next one, two rows.
		servidor("nuevo_usuarios_subpistas.php", "id_juego", "1", "id_grupo", PEREGRINOS, "id_pista", "101");
		ListadoSubPistasLineal lineal = tocar(listado(PEREGRINOS, 12), 11, ListadoSubPistasLineal.class);
		esperarFilas(lineal, 2);
		String subpistas = preferencias().getString("PISTAS", null);
		servidor.parar();
		lineal.actualizar();
		esperar(() -> ShadowToast.showedToast("ERROR DE CONEXIÓN"));
		assertEquals(subpistas, preferencias().getString("PISTAS", null));

		// falla solo la segunda petición, la de las hechas
		rearrancarServidor();
		servidor("nuevo_usuarios_subpistas.php", "id_juego", "1", "id_grupo", PEREGRINOS, "id_pista", "101");
		ShadowToast.reset();
		sinAvanzar(lineal::actualizar);
		servidor.parar();
		esperar(() -> ShadowToast.showedToast("ERROR DE CONEXIÓN"));
		esperarTareas();
		// After the partial failure, the first row keeps its mark and the list still has its 2
		// rows.
		assertEquals("0", marcadas(lineal));
		assertEquals(2, lineal.getListAdapter().getCount());
	}

	@Test
	public void atrasEnLaListaLinealParaSuRefresco() throws Exception {
		ListadoSubPistasLineal lineal = tocar(listado(PEREGRINOS, 12), 11, ListadoSubPistasLineal.class);
		esperarFilas(lineal, 1);
		// After back, the list must stop refreshing. Even though sub-clue 101 is then recorded and
		// more than 21 s pass, it keeps 1 row.
		lineal.onBackPressed();
		siguiente(lineal, ListadoPistas.class);
		servidor("nuevo_usuarios_subpistas.php", "id_juego", "1", "id_grupo", PEREGRINOS, "id_pista", "101");
		long desde = System.currentTimeMillis();
		// A 25 s limit leaves room for the 21 s needed to pass a full 20 s refresh period.
		esperar(() -> System.currentTimeMillis() - desde > 21000, 25000); // el refresco es cada 20 s
		esperarTareas();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lineal.getListAdapter().getCount());
	}

	@Test
	public void seAbrenLaSiguienteYTantasMasComoDiceNumSiguientes() throws Exception {
		// nada hecho: 1 + 0 + 11 filas, la última de tipo 1000 lineal
		assertEquals("Pruebas en línea", titulo(listado(PEREGRINOS, 12), 11));
		// cuenta cuántas hay hechas, no cuáles: una pista suelta abre otra fila
		hecha("7");
		// After one clue is recorded the list grows from 12 to 13 rows, and the single mark falls
		// on row 6.
		assertEquals("6", marcadas(listado(PEREGRINOS, 13)));
	}

	@Test
	public void pista0DeTextoLibreSeDaPorHechaConCualquierTexto() throws Exception {
		Pista0 pista = tocar(listado(PEREGRINOS, 12), 0, Pista0.class);
		assertEquals("Escribe qué te ha parecido la etapa de hoy.", ((TextView) pista.findViewById(R.id.texto)).getText().toString());
		// Two spaces are rejected just like a wrong answer.
		respuestaIncorrecta(pista, "  ");

		escribir(pista, R.id.editText1, "Muy bonita");
		ListadoPistas listado = comprobar(pista, ListadoPistas.class, true);
		esperarFilas(listado, 13);
		assertEquals("0", marcadas(listado));
		// The server holds exactly one record: clue 1, worth 10 points.
		assertEquals("[{\"id_juego\":\"1\",\"id_grupo\":\"J1-ABC123\",\"id_pista\":\"1\",\"puntos\":\"10\"}]", pistasHechas());
	}

	@Test
	public void pista3MuestraElVideoLoAmpliaYSeDaPorHecha() throws Exception {
		Pista3 pista = tocar(listado(PEREGRINOS, 12), 1, Pista3.class);
		String video = "http://www.servidor-juego.example/CaminoSantiago/app/pistas/pista3.mp4";
		// The inline player and the full-screen Videos screen use the same URL, built from the
		// file name stored as VIDEO, and the full-screen one starts playing.
		assertEquals(video, shadowOf((VideoView) pista.findViewById(R.id.video)).getVideoURIString());

		pista.findViewById(R.id.b_ampliar).performClick();
		assertEquals("pista3.mp4", preferencias().getString("VIDEO", null));
		ShadowVideoView ampliado = shadowOf((VideoView) siguiente(pista, Videos.class).findViewById(R.id.video1));
		assertEquals(video, ampliado.getVideoURIString());
		assertEquals(ShadowVideoView.START, ampliado.getCurrentVideoState());

		ListadoPistas listado = comprobar(pista, ListadoPistas.class, true);
		esperarFilas(listado, 13);
		assertEquals("1", marcadas(listado));
		assertTrue(pistasHechas().contains("\"id_pista\":\"2\""));
	}

	@Test
	public void pista6CompruebaLaPalabraDeLosPictogramas() throws Exception {
		Pista6 pista = tocar(listado(PEREGRINOS, 12), 3, Pista6.class);
		ImageView imagen = (ImageView) pista.findViewById(R.id.imagen);
		// The pictogram must be loaded before the answer is typed.
		esperar(() -> imagen.getDrawable() instanceof BitmapDrawable);
		respuestaIncorrecta(pista, "incensario");

		escribir(pista, R.id.editText1, "Botafumeiro");
		ListadoPistas listado = comprobar(pista, ListadoPistas.class, true);
		esperarFilas(listado, 13);
		assertEquals("3", marcadas(listado));
		assertTrue(pistasHechas().contains("\"id_pista\":\"4\""));
	}

	@Test
	public void pista7DeTelefonosSeDaPorHechaYVuelveSinAvisoSiNoHayObjeto() throws Exception {
		hecha("1");
		// With clue 1 recorded the list has 13 rows, and row 4 opens the phone clue.
		Pista7 pista = tocar(listado(PEREGRINOS, 13), 4, Pista7.class);
		assertEquals("Los teléfonos", ((TextView) pista.findViewById(R.id.pista)).getText().toString());
		// This clue gives no object, so the list reopens without any dialog and rows 0 and 4 are
		// marked.
		ListadoPistas listado = comprobar(pista, ListadoPistas.class, false);
		esperarFilas(listado, 13);
		assertEquals("0 4", marcadas(listado));
	}

	@Test
	public void pista13CompruebaElSaludoSinMirarMayusculas() throws Exception {
		Pista13 pista = tocar(listado(PEREGRINOS, 12), 8, Pista13.class);
		assertEquals("El mensaje", ((TextView) pista.findViewById(R.id.pista)).getText().toString());
		// "buen camino" is wrong, while the upper-case "ULTREIA" is accepted despite its case.
		respuestaIncorrecta(pista, "buen camino");

		escribir(pista, R.id.editText1, "ULTREIA");
		ListadoPistas listado = comprobar(pista, ListadoPistas.class, true);
		esperarFilas(listado, 13);
		assertEquals("8", marcadas(listado));
		assertTrue(pistasHechas().contains("\"id_pista\":\"9\""));
	}

	/** Tras la primera pista, que da un objeto, la subpista no vuelve a anunciarlo. */
	@Test
	public void lasSubpistasLinealesSeAbrenDeUnaEnUna() throws Exception {
		Pista0 salida = tocar(listado(PEREGRINOS, 12), 0, Pista0.class);
		escribir(salida, R.id.editText1, "Muy bonita");
		ListadoPistas listado = comprobar(salida, ListadoPistas.class, true);
		esperarFilas(listado, 13);
		ListadoSubPistasLineal lineal = tocar(listado, 11, ListadoSubPistasLineal.class);
		esperarFilas(lineal, 1);
		assertEquals("La primera etapa", titulo(lineal, 0));
		assertEquals("", marcadas(lineal));

		Pista0 subpista = tocar(lineal, 0, Pista0.class);
		assertEquals("Cuenta qué ves desde el alto.", ((TextView) subpista.findViewById(R.id.texto)).getText().toString());
		escribir(subpista, R.id.editText1, "Todo el valle");
		// A sub-clue returns to the linear list with no object dialog, and the list then grows to
		// two rows with the first marked.
		lineal = comprobar(subpista, ListadoSubPistasLineal.class, false);
		esperarFilas(lineal, 2);
		assertEquals("0", marcadas(lineal));
		assertEquals("La foto de grupo", titulo(lineal, 1));
		assertEquals("[{\"id_juego\":\"1\",\"id_grupo\":\"J1-ABC123\",\"id_pista\":\"101\"}]", subpistasHechas());
		// Only the sub-clue is recorded, and its parent clue 12 is not stored as solved.
		assertFalse(pistasHechas().contains("\"id_pista\":\"12\""));
	}

	@Test
	public void pista100SeDaPorHechaConTextoEnLaListaLineal() throws Exception {
		servidor("nuevo_usuarios_subpistas.php", "id_juego", "1", "id_grupo", PEREGRINOS, "id_pista", "101");
		ListadoSubPistasLineal lineal = tocar(listado(PEREGRINOS, 12), 11, ListadoSubPistasLineal.class);
		esperarFilas(lineal, 2);
		Pista100 subpista = tocar(lineal, 1, Pista100.class);
		assertEquals("La foto de grupo", ((TextView) subpista.findViewById(R.id.pista)).getText().toString());
		// Type 100 rejects an empty answer with the same toast.
		subpista.findViewById(R.id.b_comprobar).performClick();
		assertEquals("RESPUESTA INCORRECTA", ShadowToast.getTextOfLatestToast());

		escribir(subpista, R.id.editText1, "Ya está");
		lineal = comprobar(subpista, ListadoSubPistasLineal.class, false);
		// Once 102 is recorded, the linear list shows three rows with the first two marked.
		esperarFilas(lineal, 3);
		assertEquals("0 1", marcadas(lineal));
		assertTrue(subpistasHechas().contains("\"id_pista\":\"102\""));
	}

	@Test
	public void unaSubpistaMultipleDaPorHechaSuPista() throws Exception {
		hecha("1");
		// Row 12 opens the multiple list, which holds two sub-clues.
		ListadoSubPistas multiple = tocar(listado(PEREGRINOS, 13), 12, ListadoSubPistas.class);
		esperarFilas(multiple, 2);
		assertEquals("El buzón", titulo(multiple, 1));

		Pista6 subpista = tocar(multiple, 0, Pista6.class);
		assertEquals("Pictogramas del albergue", ((TextView) subpista.findViewById(R.id.pista)).getText().toString());
		escribir(subpista, R.id.editText1, "peregrino");
		// Solving one sub-clue of a multiple list returns to the main list and marks row 12, and
		// no sub-clue record is stored.
		ListadoPistas listado = comprobar(subpista, ListadoPistas.class, false);
		esperarFilas(listado, 13);
		assertEquals("0 12", marcadas(listado));
		assertEquals("null", subpistasHechas());
	}
}
