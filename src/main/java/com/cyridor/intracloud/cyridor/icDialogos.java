/*
 * Static helpers that show the app's messages to the driver, from a snackbar tied to a view or a
 * toast tied to a context up to a modal alert, plus a sound-and-vibration cue. None keeps state:
 * each call builds and shows its own message at once, and the alert's single button only dismisses
 * it.
 */
package com.cyridor.intracloud.cyridor;

import android.app.AlertDialog;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

class icDialogos {

    public static void showSnackBar(View view, String texto) {
        Snackbar.make(view, texto, Snackbar.LENGTH_SHORT).show();
    }

    public static void showSnackBarLargo(View view, String texto) {
        Snackbar.make(view, texto, Snackbar.LENGTH_LONG).show();
    }

    /**
     * A long snackbar shown at the top of the screen.
     */
    public static void showSnackBarLargoTOP(View view, String texto) {
        Snackbar snackbar = Snackbar.make(view, texto, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        // The cast needs the snackbar's parent to give FrameLayout layout params; under a
        // CoordinatorLayout the params are of another type and the cast throws.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity = Gravity.TOP;
        snackbarView.setLayoutParams(params);
        snackbar.show();
    }

    public static void showInformacion(Context context, String texto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(texto);
        builder.setPositiveButton("Aceptar", null);
        builder.show();
    }

    public static void showToastLargo(Context context, String texto) {
        Toast.makeText(context, texto, Toast.LENGTH_LONG).show();
    }

    /**
     * Plays the notification sound and vibrates, to call the driver's attention to a warning.
     */
    public static void playRingToneVibrate(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone gives null when no notification sound can be loaded; the vibration still
        // runs.
        if (ringtone != null) {
            ringtone.play();
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The length is in milliseconds, so this vibrates for half a second.
        vibrator.vibrate(500);
    }
}
