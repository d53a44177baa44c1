/*
 * Drives albaranActivity and the ways MainActivity opens it under Robolectric, using the sample
 * day in the shared database. It then checks titles, visible sections, started intents, dialog
 * texts and what the screen wrote through db. AppPrueba's @Before opens db first, and then
 * prepararDia registers MediaStoreStub and loads the day. The helpers act as the user: escanear
 * answers the scanner request, tocar taps list rows, and pulsar and escribir answer the newest
 * dialog. Each helper then runs the main looper, so posted work finishes before the next
 * assertion.
 */
package com.cyridor.intracloud.cyridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CamaraStub;
import stubs.MediaStoreStub;

/** The albaran screen's jobs, and opening it from the main screen. */
public class AlbaranActivityTest extends AppPrueba {

    @Before
    public void prepararDia() throws Exception {
        // MediaStoreStub is registered under "media", MediaStore's authority, before any screen is
        // built, so photo storage calls made by the screens resolve to it.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        cargarDia();
    }

    private albaranActivity abrir(String idAlbaran) {
        // setup() takes the new activity through create, start and resume and makes it visible, so
        // views and listeners are ready before the test clicks them.
        return pantalla(idAlbaran).get();
    }

    private ActivityController<albaranActivity> pantalla(String idAlbaran) {
        // Returning the controller lets a test recreate the screen. The id travels in the
        // "idalbaran" extra, the same key albaranIdAbierto reads back from intents that
        // MainActivity starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), albaranActivity.class).putExtra("idalbaran", idAlbaran);
        return Robolectric.buildActivity(albaranActivity.class, intent).setup();
    }

    /** Taps the screen's QR image and answers as the scanner app does. */
    private static void escanear(Activity activity, String contenido) {
        activity.findViewById(R.id.imgQrCode).performClick();
        // Clicking the QR image must have started an activity for result, and this pops that
        // request. receiveResult uses the same intent to look up the request code the screen
        // chose, so the reply comes back under that code.
        Intent peticion = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(peticion, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contenido));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Only the most recently shown dialog is seen, so mensaje, pulsar and escribir act on whatever
     * dialog the previous step opened last.
     */
    private static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String mensaje() {
        return shadowOf(dialogo()).getMessage().toString();
    }

    private static void pulsar(int boton) {
        dialogo().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row posicion of the list as a finger would. */
    private static void tocar(ListView lista, int posicion) {
        // The row comes fresh from the adapter through fila, and the adapter's own item id is
        // passed. A listener that reads the position or the id therefore gets what a real tap
        // would give.
        lista.performItemClick(fila(lista, posicion), posicion, lista.getAdapter().getItemId(posicion));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the free-text dialog that the tap opened. */
    private static void escribir(String texto) {
        ((EditText) shadowOf(dialogo()).getView()).setText(texto);
        // This assumes the dialog's content view is the EditText itself; the positive button then
        // submits the text.
        pulsar(DialogInterface.BUTTON_POSITIVE);
    }

    private String albaranIdAbierto(Activity activity) {
        // Each call consumes the next activity started for result, so calls must follow the order
        // the screen started them. An intent without the idalbaran extra yields null.
        return shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("idalbaran");
    }

    @Test
    public void abreElAlbaranTocandoSuFilaOLeyendoSuQr() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the second row of the main list opens B.
        tocar(main.findViewById(R.id.lvAlbaranes), 1);
        assertEquals(B, albaranIdAbierto(main));

        // A scanned albaran code is an A followed by the id. With A + C + XYZ, albaran C is opened
        // and the trailing XYZ is ignored.
        escanear(main, "A" + C + "XYZ");
        assertEquals(C, albaranIdAbierto(main));

        // Three rejected codes follow: one without the leading A, one with only five digits, and
        // one that is well formed but whose albaran does not exist. Each shows its own message.
        escanear(main, C);
        assertEquals("El c\u00f3digo leido NO TIENE FORMATO de ALbar\u00e1n. -1-" + C, mensaje());
        escanear(main, "A12345");
        assertEquals("El c\u00f3digo leido NO TIENE FORMATO de Albar\u00e1n. A12345", mensaje());
        escanear(main, "A9999999999999");
        assertEquals("El albar\u00e1n 9999999999999 no existe.", mensaje());
        // Nothing was opened: what was started before the scans is the permission request.
        assertNull(albaranIdAbierto(main));
    }

    @Test
    public void muestraLosDatosYLlamaONavega() {
        // A's relative is B, so A's family section shows while B is still pending, and the
        // delivery steps stay hidden until the client QR is read.
        albaranActivity albaran = abrir(A);
        assertEquals("Albar\u00e1n " + A + " (2)", albaran.getTitle().toString());
        assertEquals("Carmen Ortega Ruiz", texto(albaran.findViewById(android.R.id.content), R.id.lblBeneficiario));
        assertEquals("Pendiente de entregar", texto(albaran.findViewById(android.R.id.content), R.id.lblEstado));
        assertTrue(visible(albaran, R.id.layFamiliar));
        assertTrue(visible(albaran, R.id.layQr));
        assertTrue(!visible(albaran, R.id.layPasos));

        // The address label starts navigation with a google.navigation:q= URI, joining the address
        // fields with spaces encoded as +.
        albaran.findViewById(R.id.lblDireccion).performClick();
        assertEquals("google.navigation:q=41710+Villanueva+del+Prado+Calle+Mayor+12,+2\u00ba+B",
                shadowOf(albaran).getNextStartedActivity().getData().toString());
        albaran.findViewById(R.id.lblTelefono3).performClick();
        Intent llamada = shadowOf(albaran).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:612345678", llamada.getData().toString());
        // Clearing the queue makes the null below mean that the second phone label started
        // nothing, rather than that the dial intent had already been taken.
        shadowOf(albaran).clearNextStartedActivities();
        albaran.findViewById(R.id.lblTelefono2).performClick();
        assertNull(shadowOf(albaran).getNextStartedActivity());

        // Once the relative's albaran is delivered, the relative is no longer shown.
        cambiarEstado(B, eEstadoAlbaran.ENTREGADO);
        // A new screen is opened, so the family check runs against B's changed state.
        assertTrue(!visible(abrir(A), R.id.layFamiliar));
    }

    @Test
    public void laEntregaSigueSusPasosEnOrdenHastaFinalizar() throws Exception {
        albaranActivity albaran = abrir(A);
        // A code for another client shows the mismatch message and leaves the QR section up.
        escanear(albaran, "12;46");
        assertEquals("El c\u00f3digo QR leido no pertenece a este beneficiario", mensaje());
        assertTrue(visible(albaran, R.id.layQr));

        // The matching code records codigoQrClienteLeido as 1, where manual confirmation records
        // 2. It also stamps horaInicio and opens the first step, photos before.
        escanear(albaran, "12;45");
        assertEquals(1, db.albaranDatos(A).codigoQrClienteLeido);
        assertTrue(!db.albaranDatos(A).horaInicio.equals(""));
        assertTrue(visible(albaran, R.id.layPasos));
        assertTrue(visible(albaran, R.id.layFotosAntes));
        assertTrue(!visible(albaran, R.id.layRegistro));

        // Photos before: one taken (copied, at most 1200 px, with the photo prefix), one cancelled.
        ListView fotosAntes = albaran.findViewById(R.id.lvFotosAntes);
        // Tapping the first photo row opens the camera, and CamaraStub.disparar answers with a
        // 1600 x 1200 picture.
        tocar(fotosAntes, 0);
        CamaraStub.disparar(albaran, 1600, 1200);
        fila(fotosAntes, 1).findViewById(R.id.imgNoFoto).performClick();
        Cursor fotos = db.selectFotosAntes(A);
        fotos.moveToFirst();
        File foto = new File(fotos.getString(2));
        assertTrue(foto.getName().startsWith(db.getConfiguracion("PHOTOPREFIX") + "-"));
        BufferedImage imagen = ImageIO.read(foto);
        // The copy is scaled with its aspect kept: 1600 x 1200 times 0.75 gives 1200 x 900. Column
        // 2 of the photo cursor holds the stored path.
        assertEquals(1200, imagen.getWidth());
        assertEquals(900, imagen.getHeight());
        // The second row was skipped with imgNoFoto, which stores "-" as its path.
        fotos.moveToNext();
        assertEquals("-", fotos.getString(2));
        fotos.close();

        // Work record: NO asks for a photo, then the free-text answer, then the observation.
        assertTrue(visible(albaran, R.id.layRegistro));
        assertTrue(!visible(albaran, R.id.layFotosDespues));
        LinearLayout registro = albaran.findViewById(R.id.layRegistro);
        // NO on the first record row asks for a photo first; the free question only opens as a
        // dialog after the photo is taken.
        registro.getChildAt(0).findViewById(R.id.lblNO).performClick();
        assertTrue(registro.getChildAt(0).findViewById(R.id.layFoto).getVisibility() == View.VISIBLE);
        assertTrue(registro.getChildAt(0).findViewById(R.id.layPreguntaLibre).getVisibility() != View.VISIBLE);
        registro.getChildAt(0).findViewById(R.id.layFoto).performClick();
        CamaraStub.disparar(albaran, 800, 600);
        registro.getChildAt(0).findViewById(R.id.edtPreguntaLibre).performClick();
        assertEquals("\u00bfPor qu\u00e9?", mensaje());
        escribir("Tiene restos");
        // Tapping the row itself opens another text dialog, and its answer becomes the row's
        // observation.
        registro.getChildAt(0).performClick();
        escribir("Avisar a la familia");
        assertEquals("Avisar a la familia", texto(registro.getChildAt(0), R.id.edtObservacion));
        // Photos after stay hidden while the second record row is unanswered.
        assertTrue(!visible(albaran, R.id.layFotosDespues));

        // YES asks to choose the follow-up answer from its options.
        registro.getChildAt(1).findViewById(R.id.lblSI).performClick();
        // The combo question opens a list dialog; item 1, the second option, is chosen and shown
        // in edtPreguntaCombo.
        registro.getChildAt(1).findViewById(R.id.layPreguntaCombo).performClick();
        shadowOf(dialogo()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("La mitad", texto(registro.getChildAt(1), R.id.edtPreguntaCombo));

        // Photos after, cancelled; then the survey, where only answer rows count.
        assertTrue(visible(albaran, R.id.layFotosDespues));
        assertTrue(!visible(albaran, R.id.layEncuestas));
        // Skipping the after-photo at row 0 reveals the survey.
        fila(albaran.findViewById(R.id.lvFotosDespues), 0).findViewById(R.id.imgNoFoto).performClick();
        assertTrue(visible(albaran, R.id.layEncuestas));
        ListView encuesta = albaran.findViewById(R.id.lvEncuesta);
        // After rows 1 to 3 are tapped, one question is still open. Row 2 hides its arrow, while
        // row 3 keeps its arrow even though it was tapped, so that tap answered nothing.
        tocar(encuesta, 1);
        tocar(encuesta, 2);
        tocar(encuesta, 3);
        assertEquals(1, db.encuestasCuantasFalta(A));
        assertEquals(View.INVISIBLE, fila(encuesta, 2).findViewById(R.id.imgFlecha).getVisibility());
        assertEquals(View.VISIBLE, fila(encuesta, 3).findViewById(R.id.imgFlecha).getVisibility());
        assertTrue(!visible(albaran, R.id.layFinalizado));
        // Row 7 answers the last open question, and the finish button appears.
        tocar(encuesta, 7);
        assertTrue(visible(albaran, R.id.layFinalizado));

        // Finishing marks A as ENTREGADO with a delivery time and returns RESULT_OK to the caller.
        albaran.findViewById(R.id.layFinalizado).performClick();
        assertTrue(albaran.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(albaran).getResultCode());
        cAlbaran entregado = db.albaranDatos(A);
        assertEquals(eEstadoAlbaran.ENTREGADO, entregado.EstadoEntrega);
        assertTrue(!entregado.horaEntrega.equals(""));
    }

    @Test
    public void guardaLaFotoAunqueLaPantallaSeRecreeConLaCamaraAbierta() throws Exception {
        ActivityController<albaranActivity> pantalla = pantalla(B);
        pantalla.get().findViewById(R.id.imgQrManual).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        tocar(pantalla.get().findViewById(R.id.lvFotosAntes), 0);
        // fotografiar opens the camera and returns the pending request without answering it.
        ShadowActivity.IntentForResult peticion = CamaraStub.fotografiar(pantalla.get(), 800, 600);

        // recreate destroys this instance and builds a new one while the camera request is still
        // out.
        pantalla.recreate();
        // The answer reaches the new instance with the old request code and an empty intent, so
        // nothing about the photo comes from the reply.
        shadowOf(pantalla.get()).callOnActivityResult(peticion.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(0, db.fotosCuantasFalta(B, eCuando.AL_PRINCIPIO));
        assertTrue(visible(pantalla.get(), R.id.layRegistro));
    }

    @Test
    public void ofreceClonarLaVisitaTerminadaDelFamiliar() {
        // B is finished first: QR confirmed manually, before-photo skipped and first record row
        // answered YES.
        albaranActivity familiar = abrir(B);
        familiar.findViewById(R.id.imgQrManual).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, db.albaranDatos(B).codigoQrClienteLeido);
        fila(familiar.findViewById(R.id.lvFotosAntes), 0).findViewById(R.id.imgNoFoto).performClick();
        ((LinearLayout) familiar.findViewById(R.id.layRegistro)).getChildAt(0).findViewById(R.id.lblSI).performClick();
        familiar.findViewById(R.id.layFinalizado).performClick();

        albaranActivity albaran = abrir(A);
        albaran.findViewById(R.id.imgQrManual).performClick();
        // Confirming A's QR offers to copy the relative's finished visit, and the positive button
        // accepts.
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("\u00bfDesea clonar las fotograf\u00edas y los registros de faena del familiar Antonio Gil Navarro?", mensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);

        // After cloning, no before-photo of A is missing, though one INDIFERENTE photo still is.
        // A's first record row takes B's YES as state 1, while the second stays at -1.
        assertEquals(0, db.fotosCuantasFalta(A, eCuando.AL_PRINCIPIO));
        assertEquals(1, db.fotosCuantasFalta(A, eCuando.INDIFERENTE));
        LinearLayout registro = albaran.findViewById(R.id.layRegistro);
        // The row's hidden _id view supplies the record id that respuestaEstadoActual takes.
        assertEquals(1, db.respuestaEstadoActual(Integer.parseInt(texto(registro.getChildAt(0), R.id._id))));
        assertEquals(-1, db.respuestaEstadoActual(Integer.parseInt(texto(registro.getChildAt(1), R.id._id))));
    }

    @Test
    public void laEntregaFallidaGuardaElMotivoYPuedeVolverAPendiente() {
        albaranActivity albaran = abrir(C);
        // Choosing item 1 from the reasons list records a failed delivery and finishes the screen
        // with RESULT_OK.
        albaran.findViewById(R.id.imgEntregaFallida).performClick();
        shadowOf(dialogo()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(albaran.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(albaran).getResultCode());

        albaran = abrir(C);
        assertEquals("Entrega fallida", texto(albaran.findViewById(android.R.id.content), R.id.lblEstado));
        assertEquals("Rechaza la comida", texto(albaran.findViewById(android.R.id.content), R.id.lblMotivo));
        // horaInicio has been stamped although no QR was read, and the QR section stays hidden for
        // a failed delivery.
        assertTrue(!db.albaranDatos(C).horaInicio.equals(""));
        assertTrue(!visible(albaran, R.id.layQr));

        // Going back to pending is confirmed in a dialog and updates this same screen, with no
        // reopening.
        albaran.findViewById(R.id.imgEntregaPendiente).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(eEstadoAlbaran.PENDIENTE_ENTREGAR, db.albaranDatos(C).EstadoEntrega);
        assertTrue(visible(albaran, R.id.layQr));
        assertEquals("Pendiente de entregar", texto(albaran.findViewById(android.R.id.content), R.id.lblEstado));
    }

    @Test
    public void muestraElCumpleanosSoloSiCaeAMenosDeUnaSemana() throws Exception {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
        // Birth dates go back 80 years from today plus 5 or 20 days. Each lies in the past, while
        // its anniversary falls 5 or 20 days ahead.
        Calendar cerca = Calendar.getInstance();
        cerca.add(Calendar.DATE, 5);
        cerca.add(Calendar.YEAR, -80);
        Calendar lejos = Calendar.getInstance();
        lejos.add(Calendar.DATE, 20);
        lejos.add(Calendar.YEAR, -80);
        db.procesarDatos(new JSONObject().put("motivos", new org.json.JSONArray()).put("albaranes", new org.json.JSONArray()
                .put(new JSONObject().put("idalbaran", "3000000000001").put("nacimiento", formato.format(cerca.getTime())))
                .put(new JSONObject().put("idalbaran", "3000000000002").put("nacimiento", formato.format(lejos.getTime())))));

        albaranActivity albaran = abrir("3000000000001");
        // Five days ahead is within the week, so the anniversary shows with the stored birth date
        // as its text; twenty days ahead is not.
        assertTrue(visible(albaran, R.id.layAniversario));
        assertEquals(formato.format(cerca.getTime()), texto(albaran.findViewById(android.R.id.content), R.id.lblAniversario));
        assertTrue(!visible(abrir("3000000000002"), R.id.layAniversario));
    }
}
