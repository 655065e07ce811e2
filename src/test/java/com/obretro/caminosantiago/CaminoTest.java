/*
 * Robolectric tests that drive the game panel to its history, route and lodging screens and check
 * what each one loads. Starting from helpers inherited from PruebaBase, they assert on the
 * WebView's last URL, on the fragments present and on values stored in shared preferences. They
 * also cover the call permission flow and a game with no lodging.
 */
package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Trabajo 13: historia, ruta y alojamientos del camino, desde el panel del juego. */
public class CaminoTest extends PruebaBase {

	private General panel() {
		return alPanel("ana@camino.example", "peregrina1");
	}

	@Test
	public void laHistoriaYLaRutaAbrenLasDelJuego() throws Exception {
		General general = panel();
		general.findViewById(R.id.op5).performClick();
		Historia historia = siguiente(general, Historia.class);
		// The shadow WebView records the URL it was asked to load. The page is then fetched for
		// real and must contain the route heading, so this test needs the server to be reachable.
		String url = shadowOf((WebView) historia.findViewById(R.id.web)).getLastLoadedUrl();
		assertEquals("http://www.servidor-juegos.example/CaminoSantiago/app/historia/historia1.html", url);
		try (InputStream pagina = new URL(url).openStream()) {
			assertTrue(new String(pagina.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Camino Francés</h1>"));
		}

		general.findViewById(R.id.op7).performClick();
		Trazado trazado = siguiente(general, Trazado.class);
		// Only the map fragment's presence is checked, not what it draws.
		assertTrue(trazado.getFragmentManager().findFragmentById(R.id.map) instanceof MapFragment);
	}

	@Test
	public void losAlojamientosSeListanYElElegidoSeLlama() {
		General general = panel();
		general.findViewById(R.id.op8).performClick();
		Alojamientos alojamientos = siguiente(general, Alojamientos.class);
		esperarFilas(alojamientos, 2);
		// Rows in the adapter and the ListView's child views are awaited separately, because
		// getChildAt only sees rows the ListView has created.
		esperar(() -> alojamientos.getListView().getChildCount() == 2);
		mostrar(alojamientos);
		assertEquals("2", ((TextView) alojamientos.getListView().getChildAt(1).findViewById(R.id.t1)).getText().toString());
		assertEquals("Hostal de los Reyes", ((TextView) alojamientos.getListView().getChildAt(1).findViewById(R.id.t2)).getText().toString());

		// sin permiso de ubicación, que la app no pide
		AlojamientosDetalles detalles = tocar(alojamientos, 1, AlojamientosDetalles.class);
		assertEquals("Hostal de los Reyes", preferencias().getString("NOMBRE_ALOJAMIENTO", null));
		// Coordinates are stored as text, so they are compared as strings.
		assertEquals("42.8810", preferencias().getString("LAT_ALOJAMIENTO", null));
		assertEquals("-8.5454", preferencias().getString("LON_ALOJAMIENTO", null));
		assertTrue(detalles.getFragmentManager().findFragmentById(R.id.map) instanceof MapFragment);

		detalles.findViewById(R.id.b_llamar).performClick();
		// The first tap only asks for CALL_PHONE; once that is granted, a second tap starts the
		// call intent.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detalles).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		detalles.findViewById(R.id.b_llamar).performClick();
		Intent llamada = shadowOf(detalles).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:981582200", llamada.getDataString());
	}

	@Test
	public void unJuegoSinAlojamientosLoDice() {
		sesion("1", "ANA GARCIA");
		// Game 2 has no lodging on the server, so the screen shows the empty-list dialog.
		preferencias().edit().putString("ID_JUEGO", "2").commit();
		abrir(Alojamientos.class);
		esperar(() -> dialogo() != null);
		assertEquals("No hay alojamientos disponibles", dialogo());
	}
}
