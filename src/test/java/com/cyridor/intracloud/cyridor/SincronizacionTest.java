/*
 * Runs settings, sign-in, day loading and syncing through MainActivity's drawer. They run against
 * a ServidorChoferes HTTP server started on a free port for each test; it serves the files under
 * DATOS and writes uploads under recibidos. arrancar starts the server, builds MainActivity and
 * saves the server's URL through configuracionActivity, so every test begins with the API base
 * set. Screens built separately get their results handed back with receiveResult, and background
 * network work is awaited with esperar.
 */
package com.cyridor.intracloud.cyridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorChoferes;

/** Settings, sign-in, loading the day and syncing, run from MainActivity against the server stand-in. */
public class SincronizacionTest extends AppPrueba {

    /**
     * The folder and the uploads written into it are deleted after each test.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private ServidorChoferes servidor;
    private Path recibidos;
    private MainActivity main;

    @Before
    public void arrancar() throws Exception {
        recibidos = carpeta.newFolder("recibidos").toPath();
        // Port 0 lets the system pick a free port, which puerto() then reports.
        servidor = ServidorChoferes.iniciar(0, DATOS, recibidos);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        configurar("http://127.0.0.1:" + servidor.puerto() + "/");
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** Chooses the drawer row at that position (the header is 0). */
    private void menu(int posicion) {
        ((ListView) main.findViewById(R.id.navList)).performItemClick(null, posicion, posicion);
    }

    private void configurar(String servidorUrl) {
        // Drawer row 7 starts configuracionActivity with a plain start, not for result, so the
        // settings screen is built from that intent.
        menu(7);
        Intent intent = shadowOf(main).getNextStartedActivity();
        configuracionActivity config = Robolectric.buildActivity(configuracionActivity.class, intent).setup().get();
        ((EditText) config.findViewById(R.id.edtApiBase)).setText(servidorUrl);
        config.findViewById(R.id.btnGuardar).performClick();
        // Saving finishes with RESULT_OK and writes the URL that getApiBase reads back.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(servidorUrl, db.getApiBase());
    }

    /**
     * Signs in on the login screen that the drawer row opened and hands its answer back. Returns
     * the message the login screen showed, null when it signed in.
     */
    private String identificarse(int posicionMenu, String usuario, String password) throws Exception {
        menu(posicionMenu);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Only the login screen is expected here; row 5 and row 4 both lead through it.
        assertEquals(loginActivity.class.getName(), intent.getComponent().getClassName());
        loginActivity login = Robolectric.buildActivity(loginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edtUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnEntrar).performClick();
        // The wait ends when the login screen finishes on success, shows a snackbar on rejection
        // or missing fields, or raises a toast.
        esperar(() -> login.isFinishing() || snackbar(login) != null || ShadowToast.getTextOfLatestToast() != null);
        // A finished login gives null, otherwise the snackbar text.
        String mensaje = login.isFinishing() ? null : snackbar(login);
        // Login's result code goes back to main with no data, and main then continues the action
        // that the drawer row began.
        shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return mensaje;
    }

    private void cargarDatos(String dia) throws Exception {
        // Row 5 signs in and then opens a date picker for the day to load.
        assertNull(identificarse(5, "chofer1", "secreto1"));
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0 to 11, hence the minus one on the month digits at positions
        // 4 and 5 of the day key.
        fecha.updateDate(Integer.parseInt(dia.substring(0, 4)), Integer.parseInt(dia.substring(4, 6)) - 1,
                Integer.parseInt(dia.substring(6)));
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The text of the snackbar shown on the activity, or null. */
    private static String snackbar(Activity activity) {
        // The snackbar view hangs somewhere in the window's tree, so the whole decor view is
        // searched for Material's snackbar_text id.
        View texto = buscar(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return texto == null ? null : ((TextView) texto).getText().toString();
    }

    private static View buscar(View view, int id) {
        // Depth-first search that returns the first view with the id, or null when none has it.
        if (view.getId() == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View encontrada = buscar(((ViewGroup) view).getChildAt(i), id);
            if (encontrada != null) return encontrada;
        }
        return null;
    }

    private String cantidad() {
        return ((TextView) main.findViewById(R.id.lblCantidad)).getText().toString();
    }

    @Test
    public void cargaElDiaElegidoYUnaSegundaCargaNoAnadeNada() throws Exception {
        cargarDatos(DIA);
        // Loading runs in the background, so the test waits for the count label to reach 3.
        esperar(() -> cantidad().equals("3"));
        assertEquals("Se ha importado informaci\u00f3n de 3 albaranes nuevos.", snackbar(main));
        assertEquals(3, ((ListView) main.findViewById(R.id.lvAlbaranes)).getAdapter().getCount());
        // A arrives with two photos across AL_PRINCIPIO and INDIFERENTE, two questions, and three
        // reasons for non-delivery.
        assertEquals(2, db.fotosCuantas(A, eCuando.AL_PRINCIPIO) + db.fotosCuantas(A, eCuando.INDIFERENTE));
        assertEquals(2, db.preguntaCuantas(A));
        assertEquals(3, db.motivosNoEntrega().getCount());

        // A second load of the same day reports 0 new albaranes and leaves the count at 3.
        cargarDatos(DIA);
        esperar(() -> "Se ha importado informaci\u00f3n de 0 albaranes nuevos.".equals(snackbar(main)));
        assertEquals("3", cantidad());
    }

    @Test
    public void unaDescargaQueNoEsJsonAvisaYNoCargaNada() throws Exception {
        // A server that answers every request, the sign-in too, with a web page.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path, the sign-in included, gets a 200 answer with an HTML page; the length is
        // sent before the body is written.
        portal.createContext("/", ex -> {
            byte[] pagina = "<html>Mantenimiento</html>".getBytes();
            ex.sendResponseHeaders(200, pagina.length);
            ex.getResponseBody().write(pagina);
            ex.close();
        });
        portal.start();
        try {
            configurar("http://127.0.0.1:" + portal.getAddress().getPort() + "/");
            // cargarDatos requires the login screen to finish on that answer, and the error then
            // surfaces from the day download as a toast.
            cargarDatos(DIA);
            esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            portal.stop(0);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Los datos recibidos no son v\u00e1lidos."));
        // Nothing was stored, so the count stays 0.
        assertEquals("0", cantidad());
    }

    @Test
    public void laIdentificacionRechazadaOIncompletaNoCargaNada() throws Exception {
        // A wrong password and an empty password each keep the login screen open with their own
        // snackbar.
        assertEquals("Conductor o contrase\u00f1a incorrectos.", identificarse(5, "chofer1", "mala"));
        assertEquals("Introduzca el conductor y la contrase\u00f1a.", identificarse(5, "chofer1", ""));
        // After a failed login, main declines to load and nothing is stored as the user.
        assertEquals("No se van a cargar los datos debido a que no ha habido una identificaci\u00f3n valida.", snackbar(main));
        assertEquals("", db.getConfiguracion("USUARIO"));
    }

    @Test
    public void sinServidorAvisaDeLaConexionYNoDaPorEnviado() throws Exception {
        assertNull(identificarse(5, "chofer1", "secreto1"));
        // The day is stored directly, and then the server is stopped while the date picker from
        // the sign-in is still open.
        cargarDia();
        cambiarEstado(A, eEstadoAlbaran.ENTREGADO);
        servidor.parar();

        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Revise su conexi\u00f3n a internet."));

        // A finished albaran is sent on the albaran screen's RESULT_OK: it fails, and is left unsent.
        menu(2);
        ((ListView) main.findViewById(R.id.lvAlbaranes)).performItemClick(null, 0, Long.parseLong(A));
        // A RESULT_OK from the albaran screen makes main try to send the albaran. enviado is -1
        // right after, and 0 once the failed send has ended.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(-1, enviado(eEstadoAlbaran.ENTREGADO));
        esperar(() -> enviado(eEstadoAlbaran.ENTREGADO) == 0);
        // The row's icon shows unsent, and A still counts as unsynced.
        assertEquals(R.drawable.ic_enviado_no, iconoEnviado());
        assertEquals(1, db.albaranesNoSincronizados());
    }

    /** The sent icon of the main list's first row. */
    private int iconoEnviado() {
        ListView lista = main.findViewById(R.id.lvAlbaranes);
        // getCreatedFromResId gives the drawable resource the icon was set from.
        return shadowOf(((ImageView) fila(lista, 0).findViewById(R.id.imgEnviado)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sincronizaLosFinalizadosYSoloEntoncesDejaFinalizarElDia() throws Exception {
        // Row 4 with nothing finished only shows a dialog and starts no sign-in.
        menu(4);
        assertEquals("No hay albaranes pendientes de sincronizar.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        cargarDia();
        // A three-byte file is attached as the path of A's first before-photo, so there is a real
        // file to upload.
        File foto = carpeta.newFile("P-foto.jpg");
        Files.write(foto.toPath(), new byte[]{1, 2, 3});
        Cursor fotos = db.selectFotosAntes(A);
        fotos.moveToFirst();
        db.setPhoto(fotos.getLong(0), foto.getPath(), null);
        cambiarEstado(A, eEstadoAlbaran.ENTREGADO);
        cambiarEstado(C, eEstadoAlbaran.ENTREGA_FALLIDA);

        // Row 6, finishing the day, is refused while any albaran is unsynced.
        menu(6);
        assertEquals("Hay albaranes pendientes de sincronizar.\nSincronize antes de finalizar el dia.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Switching to the delivered list puts A in row 0, so iconoEnviado checks A; signing in
        // through row 4 starts the sync.
        menu(2);
        assertNull(identificarse(4, "chofer1", "secreto1"));
        esperar(() -> db.albaranesNoSincronizados() == 0);
        esperar(() -> iconoEnviado() == R.drawable.ic_enviado_ok);

        // The server files each upload under the user and the albaran id, with datos.json and the
        // photo under its own name.
        Path subidoA = recibidos.resolve("chofer1").resolve(A);
        JSONObject datos = new JSONObject(Files.readString(subidoA.resolve("datos.json")));
        assertEquals("1", datos.getJSONObject("albaran").getString("estadoEntrega"));
        assertEquals(3, datos.getJSONArray("fotos").length());
        assertEquals(2, datos.getJSONArray("registro").length());
        assertTrue(Files.exists(subidoA.resolve("P-foto.jpg")));
        // Failed deliveries are uploaded as well, while pending B is not.
        assertTrue(Files.exists(recibidos.resolve("chofer1").resolve(C).resolve("datos.json")));
        assertFalse(Files.exists(recibidos.resolve("chofer1").resolve(B)));

        menu(6);
        // With everything synced, row 6 asks for confirmation and then clears the day: A is gone,
        // the pending list shows, and the count is 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db.albaranExiste(A));
        assertEquals("Albaranes - Pendientes", main.getTitle().toString());
        assertEquals("0", cantidad());
    }
}
