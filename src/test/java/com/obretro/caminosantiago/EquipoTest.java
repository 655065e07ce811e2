/*
 * Robolectric tests of the team and game-progress flows seen from the General panel. They open
 * screens through inherited helpers, confirm dialogs with si, then read the panel's views and
 * query the server through the servidor helper to check what was stored. miembros flattens the
 * members panel into one string, and creadaDe tells which icon the start button shows, so
 * assertions are plain string and resource-id comparisons. Several tests stop the server midway to
 * check that failed requests leave the panel and preferences unchanged.
 */
package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Trabajos 8 (panel del juego), 9 (crear equipo), 10 (unirse), 11 (abandonar), 12 (iniciar, pausar, reanudar) y el vídeo (op6). */
public class EquipoTest extends PruebaBase {

	/**
	 * Sets the session and group before opening General, so the panel loads with that user and
	 * team; an empty id_grupo means no team.
	 */
	private General panel(String id_usuario, String nombre, String id_grupo) {
		sesion(id_usuario, nombre);
		enElJuego(id_grupo);
		return panel(abrir(General.class));
	}

	/** Espera el diálogo con ese texto y pulsa su botón SI. */
	private void si(String pregunta) {
		// Matching the whole text lets chained calls confirm two successive dialogs in order.
		esperar(() -> pregunta.equals(dialogo()));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String texto(General general, int id) {
		return ((TextView) general.findViewById(id)).getText().toString();
	}

	/** Los textos del panel de miembros, y cuántas fotos tiene. */
	private static String miembros(View v) {
		// Any TextView, buttons included, yields its text plus a bar, and any ImageView yields
		// foto|. Groups add their children depth first in child order, and other views add
		// nothing. For example, a header with one row holding a name and a photo gives
		// header|name|foto|.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		if (v instanceof ImageView) return "foto|";
		String s = "";
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += miembros(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static String miembros(General general) {
		return miembros(general.findViewById(R.id.ll_jugadores));
	}

	private int creadaDe(General general) {
		// Robolectric records the resource a drawable was built from, which tells the start, pause
		// and finished icons apart.
		return shadowOf(((ImageView) general.findViewById(R.id.op4)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void elPanelMuestraElEquipoSinEmpezarYElMenuVuelveALosJuegos() {
		General general = panel("1", "ANA GARCIA", "J1-ABC123");
		assertEquals("CAMINO FRANCÉS", texto(general, R.id.titulo));
		assertEquals("LOS PEREGRINOS", texto(general, R.id.equipo));
		// The header text comes first, then one name and one photo per member, in display order.
		assertEquals("MIEMBROS\nDEL EQUIPO|ANA GARCIA|foto|", miembros(general));
		ImageView foto = (ImageView) ((ViewGroup) ((ViewGroup) general.findViewById(R.id.ll_jugadores)).getChildAt(1)).getChildAt(1);
		// The photo is loaded asynchronously, so its bitmap is awaited rather than checked at
		// once.
		esperar(() -> foto.getDrawable() instanceof BitmapDrawable);
		assertEquals("J1-ABC123", preferencias().getString("ID_GRUPO", null));
		assertFalse(general.findViewById(R.id.b3).isEnabled());
		assertFalse(general.findViewById(R.id.op1).isEnabled());
		assertTrue(general.findViewById(R.id.op3).isEnabled());
		assertEquals("INICIAR\nJUEGO", texto(general, R.id.t_op4));

		general.findViewById(R.id.b_menu).performClick();
		si("¿Volver al menú principal?");
		siguiente(general, ListadoJuegos.class);
	}

	@Test
	public void unJuegoAcabadoMuestraElTiempoTotal() {
		General general = panel("3", "MARTA SOTO", "J1-XYZ789");
		assertEquals("LAS VIEIRAS", texto(general, R.id.equipo));
		assertEquals(View.VISIBLE, general.findViewById(R.id.finalizado).getVisibility());
		// After the first line, lines are separated by \r\n, so the expected text must match those
		// separators exactly.
		assertEquals("JUEGO\nFINALIZADO\r\nTIEMPO TOTAL\r\n02:30:00", texto(general, R.id.finalizado));
		assertEquals("JUEGO FINALIZADO", texto(general, R.id.t_op4));
		assertEquals(R.drawable.finalizado, creadaDe(general));
		assertFalse(general.findViewById(R.id.b3).isEnabled());
	}

	@Test
	public void sinEquipoOConElJuegoInactivoNoSeInicia() throws Exception {
		General luis = panel("2", "LUIS PEREZ", "");
		// A user with no team gets an empty team name and a placeholder row with no photo.
		assertEquals("", texto(luis, R.id.equipo));
		assertEquals("MIEMBROS\nDEL EQUIPO|(NO PERTENECES A NINGÚN EQUIPO)|", miembros(luis));
		assertFalse(luis.findViewById(R.id.op3).isEnabled());
		luis.findViewById(R.id.op4).performClick();
		assertEquals("NO FORMAS PARTE DE UN EQUIPO", dialogo());

		sesion("1", "ANA GARCIA");
		enElJuego("J1-ABC123");
		// ACTIVO_JUEGO 0 makes the panel refuse to start after the confirmation.
		preferencias().edit().putString("ACTIVO_JUEGO", "0").commit();
		General ana = panel(abrir(General.class));
		ana.findViewById(R.id.op4).performClick();
		si("¿Iniciar el juego?");
		esperar(() -> "EL JUEGO NO ESTÁ ACTIVO".equals(dialogo()));
		// The server answers the literal text null when no start record exists, which shows that
		// nothing was written.
		assertEquals("null", servidor("listado_grupos_juegos.php", "id_juego", "1", "id_grupo", "J1-ABC123"));
	}

	@Test
	public void seIniciaSePausaYSeReanudaSinPerderElEquipo() throws Exception {
		General general = panel("1", "ANA GARCIA", "J1-ABC123");
		general.findViewById(R.id.op4).performClick();
		si("¿Iniciar el juego?");
		// Starting shows two dialogs in a row, the confirmation and then the notice, and each is
		// confirmed in order.
		si("EL TIEMPO COMIENZA A CORRER.\nVE A LA SECCIÓN DE PISTAS");
		esperar(() -> general.findViewById(R.id.b3).isEnabled() && texto(general, R.id.t_op4).equals("PAUSAR\nJUEGO"));
		JSONObject partida = new JSONArray(servidor("listado_grupos_juegos.php", "id_juego", "1", "id_grupo", "J1-ABC123")).getJSONObject(0);
		// An empty final field marks a running start record.
		assertEquals("", partida.getString("final"));
		assertEquals(R.drawable.pausar, creadaDe(general));

		general.findViewById(R.id.op4).performClick();
		si("¿Pausar el juego?");
		esperar(() -> texto(general, R.id.t_op4).equals("JUEGO\nPAUSADO"));
		// Pausing adds exactly one pause record; the panel reloads and must still show the team.
		assertEquals(1, new JSONArray(servidor("listado_pausas.php", "id_juego", "1", "id_grupo", "J1-ABC123")).length());
		esperar(() -> miembros(general).contains("ANA GARCIA"));
		assertEquals("LOS PEREGRINOS", texto(general, R.id.equipo));
		assertEquals(R.drawable.iniciar, creadaDe(general));
		assertFalse(general.findViewById(R.id.b3).isEnabled());

		general.findViewById(R.id.op4).performClick();
		si("¿Reanudar el juego?");
		esperar(() -> texto(general, R.id.t_op4).equals("PAUSAR\nJUEGO") && general.findViewById(R.id.b3).isEnabled());
		JSONObject pausa = new JSONArray(servidor("listado_pausas.php", "id_juego", "1", "id_grupo", "J1-ABC123")).getJSONObject(0);
		// Resuming closes the same pause by filling its final field.
		assertFalse(pausa.getString("final").isEmpty());
		esperar(() -> miembros(general).contains("ANA GARCIA"));
		assertEquals(R.drawable.pausar, creadaDe(general));
	}

	@Test
	public void seCreaUnEquipoConElNombreEnMayusculas() throws Exception {
		General general = panel("2", "LUIS PEREZ", "");
		general.findViewById(R.id.op1).performClick();
		NombreEquipo nombre = siguiente(general, NombreEquipo.class);
		escribir(nombre, R.id.nombre, "Los Romeros");
		nombre.findViewById(R.id.b_enviar).performClick();
		si("¿Enviar nombre?");
		General nuevo = panel(siguiente(nombre, General.class));
		assertEquals("LOS ROMEROS", texto(nuevo, R.id.equipo));
		assertEquals("MIEMBROS\nDEL EQUIPO|LUIS PEREZ|foto|", miembros(nuevo));

		JSONArray grupos = new JSONArray(servidor("listado_grupos_general.php", "id_juego", "1"));
		// Index 2: the server already holds two group rows for game 1, so the new team comes
		// third.
		JSONObject fila = grupos.getJSONObject(2);
		assertEquals("2", fila.getString("id_usuario"));
		assertEquals("LOS ROMEROS", fila.getString("nombre_grupo"));
		// The generated id is J1- followed by six upper-case letters or digits, and the same id
		// must be stored locally.
		assertTrue(fila.getString("id_grupo").matches("J1-[A-Z0-9]{6}"));
		assertEquals(fila.getString("id_grupo"), preferencias().getString("ID_GRUPO", null));
	}

	@Test
	public void seUneAUnEquipoDeLaLista() throws Exception {
		General general = panel("2", "LUIS PEREZ", "");
		general.findViewById(R.id.op2).performClick();
		ListadoEquipos lista = siguiente(general, ListadoEquipos.class);
		esperarFilas(lista, 2);
		mostrar(lista);
		shadowOf(lista.getListView()).performItemClick(0);
		si("¿Quieres unirte a LOS PEREGRINOS?");
		General nuevo = panel(siguiente(lista, General.class));
		assertEquals("LOS PEREGRINOS", texto(nuevo, R.id.equipo));
		assertEquals("MIEMBROS\nDEL EQUIPO|ANA GARCIA|foto|LUIS PEREZ|foto|", miembros(nuevo));
		// Joining adds one row to the two already there.
		assertEquals(3, new JSONArray(servidor("listado_grupos_general.php", "id_juego", "1")).length());
	}

	@Test
	public void lasRespuestasAlUnirseYUnJuegoSinEquipos() throws Exception {
		sesion("1", "ANA GARCIA");
		enElJuego("J1-ABC123");
		ListadoEquipos lista = abrir(ListadoEquipos.class);
		esperarFilas(lista, 2);
		// 2: ya es del equipo, vuelve al panel sin apuntarla otra vez
		shadowOf(lista.getListView()).performItemClick(0);
		si("¿Quieres unirte a LOS PEREGRINOS?");
		siguiente(lista, General.class);
		assertEquals(2, new JSONArray(servidor("listado_grupos_general.php", "id_juego", "1")).length());

		// 4: el equipo no es del juego elegido
		preferencias().edit().putString("ID_JUEGO", "2").commit();
		// The list still shows the rows loaded for game 1, so the second row can be tapped after
		// the game id has changed.
		shadowOf(lista.getListView()).performItemClick(1);
		si("¿Quieres unirte a LAS VIEIRAS?");
		esperar(() -> "CÓDIGO ERRÓNEO".equals(dialogo()));
		assertNull(shadowOf(lista).getNextStartedActivity());
		// No row was written under game 2.
		assertEquals("null", servidor("listado_grupos_general.php", "id_juego", "2"));

		// A fresh list for game 2 finds no groups.
		abrir(ListadoEquipos.class);
		esperar(() -> "No hay grupos disponibles".equals(dialogo()));
	}

	@Test
	public void alAbandonarElEquipoSeBorraYVuelveALosJuegos() throws Exception {
		General general = panel("1", "ANA GARCIA", "J1-ABC123");
		general.findViewById(R.id.op3).performClick();
		si("¿Abandonar este grupo?");
		siguiente(general, ListadoJuegos.class);
		JSONArray grupos = new JSONArray(servidor("listado_grupos_general.php", "id_juego", "1"));
		assertEquals(1, grupos.length());
		// Only the row of user 3, from the other team, remains.
		assertEquals("3", grupos.getJSONObject(0).getString("id_usuario"));
	}

	@Test
	public void elVideoExplicativoSeVeEnUnDialogoYSeReproduce() {
		General general = alPanel("ana@camino.example", "peregrina1");
		general.findViewById(R.id.op6).performClick();
		// Idling the main looper lets the dialog opened by the click be shown before it is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ventana = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ventana.isShowing());
		VideoView video = (VideoView) shadowOf(ventana).getView();
		assertTrue(video.isAttachedToWindow());
		assertEquals("http://www.pilgrim-game.example/CaminoSantiago/app/videos/video1.mp4", shadowOf(video).getVideoURIString());
		// START means the video view was told to play, not that frames were decoded.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void sinConexionIniciarAvisaYNoEmpiezaElJuego() {
		General general = alPanel("ana@camino.example", "peregrina1");
		// The server is stopped after the panel is open, so only the start request fails.
		servidor.parar();
		general.findViewById(R.id.op4).performClick();
		si("¿Iniciar el juego?");
		si("EL TIEMPO COMIENZA A CORRER.\nVE A LA SECCIÓN DE PISTAS");
		esperar(() -> ShadowToast.showedToast("Error de conexión"));
		assertTrue(ShadowToast.showedToast("Invalid IP Address"));
		assertFalse(general.findViewById(R.id.b3).isEnabled());
		assertEquals("NO", preferencias().getString("INICIAR", null));
	}

	@Test
	public void sinConexionNiSeCreaNiSeUneAUnEquipo() {
		General general = panel("2", "LUIS PEREZ", "");
		general.findViewById(R.id.op1).performClick();
		// Both screens are opened, and the list filled, while the server is up; only the final
		// actions run without it.
		NombreEquipo nombre = siguiente(general, NombreEquipo.class);
		general.findViewById(R.id.op2).performClick();
		ListadoEquipos lista = siguiente(general, ListadoEquipos.class);
		esperarFilas(lista, 2);
		servidor.parar();

		escribir(nombre, R.id.nombre, "Los Romeros");
		nombre.findViewById(R.id.b_enviar).performClick();
		si("¿Enviar nombre?");
		esperar(() -> ShadowToast.showedToast("Error de conexión"));
		assertNull(shadowOf(nombre).getNextStartedActivity());

		// Resetting keeps the toast from the first action from satisfying the second wait.
		ShadowToast.reset();
		shadowOf(lista.getListView()).performItemClick(0);
		si("¿Quieres unirte a LOS PEREGRINOS?");
		esperar(() -> ShadowToast.showedToast("Error de conexión"));
		assertTrue(ShadowToast.showedToast("Invalid IP Address"));
		assertNull(shadowOf(lista).getNextStartedActivity());
	}

	@Test
	public void unJuegoDeVariosDiasCuentaTodasSusHoras() throws Exception {
		String inicio = LocalDateTime.now().minusDays(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		servidor("nuevo_inicio_juegos.php", "id_juego", "1", "id_grupo", PEREGRINOS, "inicio", inicio);
		JSONArray pistas = new JSONArray(servidor("listado_pistas.php", "id_juego", "1"));
		// Every clue of game 1 is marked done, so the panel shows the game as finished.
		for (int i = 0; i < pistas.length(); i++) hecha(pistas.getJSONObject(i).getString("id"));
		General general = panel("1", "ANA GARCIA", PEREGRINOS);
		// 3 days x 24 = 72 hours. The prefix 72:0 accepts 72:00:00 through 72:09:59, leaving room
		// for the time the test itself takes, and the assertion message shows the actual text.
		assertTrue(texto(general, R.id.finalizado), texto(general, R.id.finalizado).startsWith("JUEGO\nFINALIZADO\r\nTIEMPO TOTAL\r\n72:0"));
	}

	@Test
	public void siFallaUnaPeticionDelRefrescoElPanelConservaElEquipo() {
		General general = panel("1", "ANA GARCIA", PEREGRINOS);
		// The refresh is triggered through sinAvanzar while the server is still up, and the server
		// is stopped right after, so the refresh's requests are the ones that fail.
		sinAvanzar(general::actualizar);
		servidor.parar();
		// This upper-case message comes from the refresh, unlike the Error de conexión toast of
		// the other actions.
		esperar(() -> ShadowToast.showedToast("ERROR DE CONEXIÓN"));
		// All tasks must finish before checking that the stored group and the shown team survived
		// the failure.
		esperarTareas();
		assertEquals(PEREGRINOS, preferencias().getString("ID_GRUPO", null));
		assertEquals("LOS PEREGRINOS", texto(general, R.id.equipo));
		assertEquals("MIEMBROS\nDEL EQUIPO|ANA GARCIA|foto|", miembros(general));
	}

	@Test
	public void alVolverDeLaHistoriaElPanelSigueRefrescandose() throws Exception {
		General general = alPanel("ana@camino.example", "peregrina1");
		general.findViewById(R.id.op5).performClick();
		atras(siguiente(general, Historia.class), general);
		// The new member is added directly on the server, and the panel must pick it up on its own
		// after returning from the history screen, within the wait limit of 30000 passed below.
		servidor("nuevo_jugador_equipo.php", "id_juego", "1", "id_grupo", PEREGRINOS, "id_usuario", "2");
		esperar(() -> miembros(general).contains("LUIS PEREZ"), 30000);
	}
}
