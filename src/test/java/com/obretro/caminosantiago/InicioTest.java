/*
 * Drives the app's start-up under Robolectric: the intro screen, then the sponsor screen, then
 * login or the game list, checking which activity each step starts, the defaults written to shared
 * preferences and the texts shown. Helpers from PruebaBase open activities, wait for conditions
 * and read preferences. One test checks that leaving the intro early starts nothing. Another
 * checks that a stored session skips login, and another that the language buttons change both
 * IDIOMA and the button labels.
 */
package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Trabajos 1 (arranque) y 2 (idioma). */
public class InicioTest extends PruebaBase {

	@Test
	public void arrancaPorLosPatrocinadoresHastaElLogin() {
		Intro intro = Robolectric.setupActivity(Intro.class);
		mostrar(intro);
		Patrocinadores patrocinadores = siguiente(intro, Patrocinadores.class);
		assertTrue(intro.isFinishing());
		// With no session stored, the intro leaves LOGIN as "NO", IDIOMA as "0" and AUTENTIFICADOR
		// with the value shown.
		assertEquals("NO", preferencias().getString("LOGIN", null));
		assertEquals("0", preferencias().getString("IDIOMA", null));
		assertEquals("AUTH_TOKEN_PLACEHOLDER", preferencias().getString("AUTENTIFICADOR", null));

		ImageView imagen = (ImageView) patrocinadores.findViewById(R.id.intro);
		// The sponsor image is set asynchronously, so the test waits for a bitmap before showing
		// the screen.
		esperar(() -> imagen.getDrawable() instanceof BitmapDrawable);
		mostrar(patrocinadores);
		Bitmap primera = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
		// The reference comparison detects that the first bitmap was replaced by a different one.
		esperar(() -> ((BitmapDrawable) imagen.getDrawable()).getBitmap() != primera);
		assertNotSame(null, ((BitmapDrawable) imagen.getDrawable()).getBitmap());
		mostrar(patrocinadores);

		MainActivity login = siguiente(patrocinadores, MainActivity.class);
		assertTrue(patrocinadores.isFinishing());
		assertEquals("ENTRAR", ((Button) login.findViewById(R.id.b_entrar)).getText().toString());
		assertEquals("ÚNETE", ((Button) login.findViewById(R.id.b_registro)).getText().toString());
		assertEquals("v1.7", ((TextView) login.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void siSeSaleDeLaIntroAntesDeTiempoNoSeAbreNada() {
		Intro intro = abrir(Intro.class);
		intro.onBackPressed();
		// Advancing the main looper 4 seconds runs any delayed start, and after back no next
		// activity may exist.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void conSesionAbiertaVaAlListadoDeJuegos() {
		// With a session stored, the sponsor screen leads to ListadoJuegos instead of
		// MainActivity.
		sesion("1", "ANA GARCIA");
		Intro intro = Robolectric.setupActivity(Intro.class);
		Patrocinadores patrocinadores = siguiente(intro, Patrocinadores.class);
		siguiente(patrocinadores, ListadoJuegos.class);
	}

	@Test
	public void losBotonesDeIdiomaCambianLosTextos() {
		// Both values are written first, so the login screen opens in Spanish with the token
		// present.
		preferencias().edit().putString("IDIOMA", "0").putString("AUTENTIFICADOR", "AUTH_TOKEN_PLACEHOLDER").commit();
		MainActivity login = abrir(MainActivity.class);
		Button entrar = (Button) login.findViewById(R.id.b_entrar);
		Button registro = (Button) login.findViewById(R.id.b_registro);

		// Each click both stores the new IDIOMA value and relabels the buttons already on screen.
		login.findViewById(R.id.en).performClick();
		assertEquals("1", preferencias().getString("IDIOMA", null));
		assertEquals("ENTER", entrar.getText().toString());
		assertEquals("JOIN US", registro.getText().toString());

		login.findViewById(R.id.es).performClick();
		assertEquals("0", preferencias().getString("IDIOMA", null));
		assertEquals("ENTRAR", entrar.getText().toString());
		assertEquals("ÚNETE", registro.getText().toString());
	}
}
