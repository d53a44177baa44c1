// Stand-in for the device's camera app under Robolectric: it answers the app's pending
// ACTION_IMAGE_CAPTURE request by writing a JPEG of the given size to the file behind the request's
// EXTRA_OUTPUT (resolved through the MediaStore stand-in) and returning RESULT_OK.
// fotografiar writes the photo alone, for a result that a recreated activity receives.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowActivity;

public class CamaraStub {

    public static void disparar(Activity activity, int ancho, int alto) throws IOException {
        shadowOf(activity).receiveResult(fotografiar(activity, ancho, alto).intent, Activity.RESULT_OK, new Intent());
    }

    /** Writes the photo for the activity's pending request and returns the request, not yet answered. */
    public static ShadowActivity.IntentForResult fotografiar(Activity activity, int ancho, int alto) throws IOException {
        ShadowActivity.IntentForResult peticion = shadowOf(activity).getNextStartedActivityForResult();
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(peticion.intent.getAction())) {
            throw new IllegalStateException("No camera request pending: " + peticion.intent);
        }
        Uri salida = peticion.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Cursor c = activity.getContentResolver().query(salida, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File fichero = new File(c.getString(0));
        c.close();

        BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        imagen.getGraphics().fillRect(0, 0, ancho / 2, alto / 2);
        ImageIO.write(imagen, "jpg", fichero);
        return peticion;
    }
}
