/*
 * Loads the sample day, marks C delivered and checks how MainActivity starts. It covers the single
 * permission request, the pending list and its icons, the drawer counts, and switching to the
 * delivered list from the drawer.
 */
package com.cyridor.intracloud.cyridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppPrueba {

    @Test
    public void arrancaConLosAlbaranesDelDiaYCambiaDeEstadoDesdeElMenu() throws Exception {
        // An empty database takes three new albaranes: A, B and C.
        assertEquals(3, cargarDia());
        cambiarEstado(C, eEstadoAlbaran.ENTREGADO);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One request asks for every missing permission: a second one while it is open is dropped.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        assertEquals("Albaranes - Pendientes", main.getTitle().toString());
        // A and B remain pending.
        assertEquals("2", texto(main.findViewById(android.R.id.content), R.id.lblCantidad));
        ListView lista = main.findViewById(R.id.lvAlbaranes);
        assertEquals(2, lista.getAdapter().getCount());
        View filaA = fila(lista, 0);
        assertEquals("Carmen Ortega Ruiz", texto(filaA, R.id.lblBeneficiario));
        assertEquals("Calle Mayor 12, 2\u00ba B", texto(filaA, R.id.lblDireccion));
        // A's relative is B, still pending: the familiar icon shows; the sent icon does not.
        assertEquals(View.VISIBLE, filaA.findViewById(R.id.imgFamiliar).getVisibility());
        assertEquals(View.GONE, filaA.findViewById(R.id.imgEnviado).getVisibility());

        ListView menu = main.findViewById(R.id.navList);
        assertEquals("Versi\u00f3n 1.11", texto(fila(menu, 0), R.id.txtVersion));
        // The drawer has a header, so row n is menuItemAdapter position n - 1. Rows 1 to 3 show
        // state counts, and row 4 shows the unsynced count, 1 because C is delivered but unsent.
        // Row 5 is position 4, which gets -1 and shows empty.
        assertEquals("2", texto(fila(menu, 1), R.id.txtCantidad));
        assertEquals("1", texto(fila(menu, 2), R.id.txtCantidad));
        assertEquals("0", texto(fila(menu, 3), R.id.txtCantidad));
        assertEquals("1", texto(fila(menu, 4), R.id.txtCantidad));
        assertEquals("", texto(fila(menu, 5), R.id.txtCantidad));

        // Position 2 is the second state row, the delivered albaranes.
        menu.performItemClick(null, 2, 2);

        assertEquals("Albaranes - Entregados", main.getTitle().toString());
        assertEquals("1", texto(main.findViewById(android.R.id.content), R.id.lblCantidad));
        assertEquals(1, lista.getAdapter().getCount());
        View filaC = fila(lista, 0);
        assertEquals(C, texto(filaC, R.id.lblIdAlbaran));
        assertEquals(View.GONE, filaC.findViewById(R.id.imgFamiliar).getVisibility());
        // C, delivered, shows the sent icon; whether it was sent shows in the icon's drawable, not
        // in its visibility.
        assertEquals(View.VISIBLE, filaC.findViewById(R.id.imgEnviado).getVisibility());
    }
}
