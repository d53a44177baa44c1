/*
 * Base class of the Robolectric tests. abrirDb runs before each subclass's own @Before and opens
 * db on the application context. cargarDia stores the day that ServidorChoferes.diaJson builds for
 * chofer1 from the files under DATOS. The other helpers change an albaran's state, read its
 * enviado column, build list rows and wait on the main looper.
 */
package com.cyridor.intracloud.cyridor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorChoferes;

/** What the tests share: the app's database, the stand-in server's sample day and a bounded wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppPrueba {

    static final Path DATOS = Paths.get("stubs/datos");
    static final String DIA = "20261217";
    /**
     * Ids of the sample day's three albaranes; A's relative is B.
     */
    static final String A = "1000000000001", B = "1000000000002", C = "1000000000003";

    choferesDataSource db;

    @Before
    public void abrirDb() {
        db = new choferesDataSource(RuntimeEnvironment.getApplication());
        db.open();
    }

    /** Stores chofer1's sample day as the server sends it. */
    int cargarDia() throws Exception {
        // Returns what procesarDatos reports, the number of new albaranes.
        return db.procesarDatos(new JSONObject(ServidorChoferes.diaJson(DATOS, "chofer1", DIA)));
    }

    void cambiarEstado(String idAlbaran, eEstadoAlbaran estado) {
        cAlbaran oAlbaran = db.albaranDatos(idAlbaran);
        oAlbaran.setEstado(estado);
        db.albaranActualizar(oAlbaran);
    }

    /**
     * Reads enviado of the first albaran in that state. With no such albaran, moveToFirst fails
     * and getInt throws.
     */
    int enviado(eEstadoAlbaran estado) {
        Cursor c = db.selectAlbaranes(estado);
        c.moveToFirst();
        int enviado = c.getInt(c.getColumnIndexOrThrow("enviado"));
        c.close();
        return enviado;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // 200 passes of 50 ms bound the wait at 10 s, and idling on each pass runs callbacks
        // posted to the main looper.
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condicion.getAsBoolean());
    }

    static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View fila(ListView lista, int posicion) {
        // A null convertView makes the adapter build a fresh row from its current data.
        return lista.getAdapter().getView(posicion, null, lista);
    }
}
