/*
 * Covers login and sign-up against the seed replica. A @Before saves the preferences of a first
 * launch, logged out and in Spanish, so MainActivity shows the login form. Tests fill the fields
 * with entrar or escribir, click the buttons and then check dialogs, toasts, the next started
 * activity, the stored preferences and the replica's user list.
 */
package com.obretro.caminosantiago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Trabajos 3 (entrar) y 4 (alta). */
public class SesionTest extends PruebaBase {

	@Before
	public void primerArranque() {
		// LOGIN NO is what the login assertions compare against after a failed attempt.
		preferencias().edit().putString("AUTENTIFICADOR", "AUTH_TOKEN_PLACEHOLDER").putString("LOGIN", "NO").putString("IDIOMA", "0").commit();
	}

	@Test
	public void unUsuarioDeLaSemillaEntraYRegistraSuToken() throws Exception {
		MainActivity login = entrar("ana@camino.example", "peregrina1");
		ListadoJuegos juegos = siguiente(login, ListadoJuegos.class);
		esperarFilas(juegos, 2);
		// Waits until both game rows are laid out and the second row's image has loaded, so
		// mostrar prints the full screen.
		esperar(() -> juegos.getListView().getChildCount() == 2
				&& ((ImageView) juegos.getListView().getChildAt(1).findViewById(R.id.imagen)).getDrawable() != null);
		mostrar(juegos);
		assertEquals("SI", preferencias().getString("LOGIN", null));
		assertEquals("1", preferencias().getString("ID_USUARIO", null));
		assertEquals("ANA GARCIA", preferencias().getString("NOMBRE_USUARIO", null));
		JSONArray usuarios = new JSONArray(servidor("listado_usuarios.php"));
		// The first seed user's row shows that login recorded the device token type.
		assertEquals("ANDROID", usuarios.getJSONObject(0).getString("token_tipo"));
	}

	@Test
	public void unaContraseñaErróneaSeAvisaYNoEntra() {
		MainActivity login = entrar("ana@camino.example", "otra");
		esperar(() -> dialogo() != null);
		assertEquals("Usuario o contraseña erróneos", dialogo());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A wrong password leaves LOGIN unchanged at NO.
		assertEquals("NO", preferencias().getString("LOGIN", null));
	}

	@Test
	public void sinConexionTrasUnIntentoAvisaYNoRepiteLaRespuestaAnterior() {
		MainActivity login = entrar("ana@camino.example", "otra");
		esperar(() -> dialogo() != null);
		// The first attempt's dialog count is taken before stopping the replica.
		int dialogos = ShadowDialog.getShownDialogs().size();
		// Stopping the replica between attempts shows that the second attempt fails on the
		// connection and does not show the first attempt's error dialog again.
		servidor.parar();
		entrar(login, "ana@camino.example", "otra");
		esperar(() -> "ERROR DE CONEXIÓN".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(dialogos + 1, ShadowDialog.getShownDialogs().size()); // solo el de "Verificando..."
	}

	@Test
	public void sinDatosNoHaceNada() {
		MainActivity login = entrar("", "");
		esperar(() -> true);
		assertNull(dialogo());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * The form takes two clicks on b_entrar: the first after the name and both emails, the second
	 * after both passwords.
	 */
	private Registro rellenarAlta(String email) {
		MainActivity login = abrir(MainActivity.class);
		login.findViewById(R.id.b_registro).performClick();
		Registro registro = siguiente(login, Registro.class);
		escribir(registro, R.id.e1, "Rosa Díaz");
		escribir(registro, R.id.e2, email);
		escribir(registro, R.id.e3, email);
		registro.findViewById(R.id.b_entrar).performClick();
		escribir(registro, R.id.e4, "clave9");
		escribir(registro, R.id.e5, "clave9");
		registro.findViewById(R.id.b_entrar).performClick();
		return registro;
	}

	@Test
	public void unEmailNuevoSeDaDeAltaYLuegoEntra() throws Exception {
		Registro registro = rellenarAlta("rosa@camino.example");
		siguiente(registro, MainActivity.class);
		assertEquals("Alta realizada", ShadowToast.getTextOfLatestToast());
		JSONArray usuarios = new JSONArray(servidor("listado_usuarios.php"));
		// The new user is at index 3, after the three seed users, and the name is stored in upper
		// case.
		assertEquals("ROSA DÍAZ", usuarios.getJSONObject(3).getString("nombre"));

		siguiente(entrar("rosa@camino.example", "clave9"), ListadoJuegos.class);
		assertEquals("ROSA DÍAZ", preferencias().getString("NOMBRE_USUARIO", null));
	}

	@Test
	public void unEmailYaUsadoSeRechaza() throws Exception {
		Registro registro = rellenarAlta("ana@camino.example");
		esperar(() -> "Email ya utilizado".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(registro).getNextStartedActivity());
		// The count stays at the three seed users, so no duplicate row was added.
		assertEquals(3, new JSONArray(servidor("listado_usuarios.php")).length());
	}

	@Test
	public void elAltaCompruebaLosEmailsYLasContraseñas() {
		MainActivity login = abrir(MainActivity.class);
		login.findViewById(R.id.b_registro).performClick();
		Registro registro = siguiente(login, Registro.class);
		escribir(registro, R.id.e1, "Rosa");
		escribir(registro, R.id.e2, "rosa@camino.example");
		escribir(registro, R.id.e3, "otra@camino.example");
		registro.findViewById(R.id.b_entrar).performClick();
		// Mismatched emails are rejected first with their own message.
		assertEquals("Faltan datos o emails erróneos", ShadowToast.getTextOfLatestToast());
		escribir(registro, R.id.e2, "rosa");
		escribir(registro, R.id.e3, "rosa");
		registro.findViewById(R.id.b_entrar).performClick();
		// Matching values without a valid email form get a different message.
		assertEquals("Email erróneo", ShadowToast.getTextOfLatestToast());
		escribir(registro, R.id.e2, "rosa@camino.example");
		escribir(registro, R.id.e3, "rosa@camino.example");
		// With valid emails the form moves on to the password fields.
		registro.findViewById(R.id.b_entrar).performClick();
		escribir(registro, R.id.e4, "a");
		escribir(registro, R.id.e5, "b");
		registro.findViewById(R.id.b_entrar).performClick();
		// Mismatched passwords are rejected, and no activity is started at any step.
		assertEquals("Las contraseñas son erróneas", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(registro).getNextStartedActivity() == null);
	}
}
