/*
 * Shows one albarán read from db and guides its delivery: a QR check or a manual confirmation,
 * then photos before, work-record questions, photos after, surveys and a closing button.
 * doMostrarPasos unlocks each section only when the earlier ones are complete. It uses the bHay
 * flags set by the cargar loaders and db counts of what is still missing. Camera shots go through
 * takePhoto, whose target id and image URI survive recreation, and onActivityResult routes them by
 * request code to a donePhoto method. Starting or failing a delivery also stores the latest fused
 * location, or 0,0 when none is known.
 */
package com.cyridor.intracloud.cyridor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

/**
 * Keeps the loaded albarán in oAlbaran for its whole life. Handlers change fields on that object
 * and then persist it with db.albaranActualizar, so the in-memory copy must be written back after
 * every change or the stored row falls behind what the screen shows.
 */
public class albaranActivity extends AppCompatActivity {

    private static final String TAG = "ictrebes";
    /**
     * The three camera request codes must differ from each other and from
     * IntentIntegrator.REQUEST_CODE, because onActivityResult tells results apart by request code
     * alone.
     */
    private static final int TAKE_PHOTO_ANTES = 120;
    private static final int TAKE_PHOTO_DESPUES = 121;
    private static final int TAKE_PHOTO_REGISTRO = 122;
    /**
     * MediaStore row created by takePhoto before the camera starts. The camera writes the
     * full-size picture into it, and onActivityResult resolves it to a file path. It is saved in
     * onSaveInstanceState because the activity can be recreated while the camera is in front.
     */
    private Uri imageUri;
    /**
     * Id of the photo row or work-record row that the pending capture belongs to. takePhoto(long,
     * int) sets it and onActivityResult hands it to the matching donePhoto method.
     */
    private long idFotoActual;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location permission
     * request.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 14;

    /**
     * Half-width in days of the window around today in which a birthday makes the anniversary
     * banner appear, so the window is 15 days wide.
     */
    private static final int ANIVERSARIO_MARGEN_DIAS = 7;
    /**
     * File URI of the most recently resized photo, stored by db together with its path.
     */
    private Uri imageToUploadUri;
    /**
     * The adapters stay null while their section has no rows; the refresh methods return early on
     * null for that reason.
     */
    private adapterFotosList adFotosAntes = null;
    private adapterFotosList adFotosDespues = null;
    private adapterEncuestaList adEncuesta = null;
    private String idAlbaran;
    private cAlbaran oAlbaran;
    private choferesDataSource db;
    /**
     * Column names are mapped by position onto the view ids in toEncu, so both arrays must keep
     * the same length and order.
     */
    private String[] fromEncu = new String[]{
            "idalbaranrespuestas", "idpregunta", "idrespuesta",
            "nivel", "seleccionada", "orden", "texto" };
    private int[] toEncu= new int[]{
            R.id.lblIdAlbaranRespuesta, R.id.lblIdPregunta, R.id.lblIdRespuesta,
            R.id.lblNivel, R.id.lblSeleccionado, R.id.lblOrden, R.id.lblDescripcion };
    /**
     * Same positional mapping for the photo rows: _id, descripcion and foto go to the three labels
     * in toFotos.
     */
    private String[] fromFotos = new String[]{ "_id", "descripcion", "foto" };
    private int[] toFotos= new int[]{R.id.lblIdAlbaranFoto, R.id.lblDescripcion, R.id.lblFoto };
    private Date ultimoDiaConsumir;
    /**
     * ZXing scanner helper. Its result comes back through onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    private IntentIntegrator qrScan;
    /**
     * Each flag records whether its section has any rows. The flags are set by the cargar loaders,
     * and doMostrarPasos treats a section without rows as already complete.
     */
    private boolean bHayFotosAntes;
    private boolean bHayEncuestas;
    private boolean bHayRegistrosFaena;
    private boolean bHayFotosDespues;
    LinearLayout layPasosLastView;

    /**
     * Most recent fix from either getLastLocation or the update callback. It stays null until the
     * first fix arrives, and callers then store 0,0.
     */
    private Location lastLocation;
    private LocationCallback mLocationCallback;
    /**
     * Built in doGPSController and used by startLocationUpdates.
     */
    private LocationRequest locationRequest;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Order matters here: the location client must exist before onStart uses it, db must be open
     * before loadAlbaran, and loadAlbaran must fill oAlbaran before the title reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albaran);
        // A capture may be in progress when the screen is recreated.
        if (savedInstanceState != null) {
            // getLong gives 0 when the key is missing, so idFotoActual is 0 until a capture has
            // been started.
            imageUri = savedInstanceState.getParcelable("imageUri");
            idFotoActual = savedInstanceState.getLong("idFotoActual");
        }
        // The prompt text appears on the scanner screen launched from the QR image.
        qrScan = new IntentIntegrator(this);
        qrScan.setPrompt("Leer código QR de la nevera");
        qrScan.setBarcodeImageEnabled(true);

        // Creates mFusedLocationClient, locationRequest and mLocationCallback, which onStart,
        // onPause and the permission flow all use.
        doGPSController();

        // The launching intent must carry an "idalbaran" string extra. Every later db query for
        // this screen uses it.
        idAlbaran = getIntent().getExtras().getString("idalbaran");

        db = new choferesDataSource(this);
        // The data source must be open before loadAlbaran runs its queries.
        db.open();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout layFinalizado = findViewById(R.id.layFinalizado);
        // This layout acts as the finish button. doMostrarPasos only makes it visible once every
        // step is complete.
        layFinalizado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A JSONException is only logged; the state change does not finish and the
                    // screen stays open.
                    doFinalizada();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView imgQr = findViewById(R.id.imgQrCode);
        imgQr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the scanner; a successful read goes to codigoQrLeido.
                qrScan.initiateScan();
            }
        });

        loadAlbaran();

        // For example, idAlbaran "123" and Comidas 2 give the title "Albarán 123 (2)".
        this.setTitle("Albarán " + idAlbaran + " (" + oAlbaran.Comidas + ")");
    }

    /**
     * Keeps the soft keyboard hidden on arrival, then starts location work. Without permission,
     * startLocationUpdates returns at its own check and the user is asked for permission. With
     * permission, a last known fix is fetched and periodic updates start.
     */
    @Override
    public void onStart() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (!checkPermissions()) {
            startLocationUpdates();
            requestPermissions();
        } else {
            getLastLocation();
            startLocationUpdates();
        }

        super.onStart();
    }

    /**
     * Pairs with the restore in onCreate, so the key names must match on both sides.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
        outState.putLong("idFotoActual", idFotoActual);
    }

    /**
     * Removes the callback registered by startLocationUpdates.
     */
    @Override
    public void onPause() {
        stopLocationUpdates();
        super.onPause();
    }


    /**
     * The Up arrow closes the screen without calling setResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // ¡Atrás!
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The scanner result is handled whatever the resultCode is. Camera results are acted on only
     * with RESULT_OK, so a cancelled capture leaves the row without a photo.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Checked first and returns, so a scanner result never reaches the camera branches.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // Contents are null when the scan was cancelled, and then nothing happens.
                if (result.getContents() != null) {
                    codigoQrLeido(result.getContents());
                }
            }
            return;
        }

        // idFotoActual was stored by takePhoto before the camera was launched, since the result
        // intent does not carry it.
        if (requestCode == TAKE_PHOTO_ANTES && resultCode == RESULT_OK) {
            donePhotoAntes(idFotoActual, getRealPathFromURI(imageUri));
            return;
        }

        if (requestCode == TAKE_PHOTO_DESPUES && resultCode == RESULT_OK) {
            donePhotoDespues(idFotoActual, getRealPathFromURI(imageUri));
            return;
        }

        if (requestCode == TAKE_PHOTO_REGISTRO && resultCode == RESULT_OK) {
            donePhotoRegistro(idFotoActual, getRealPathFromURI(imageUri));
            return;
        }

    }

    /**
     * Turns the content URI from takePhoto into a file path by reading the MediaStore DATA column.
     * resizePhotoAndSave needs a path because it decodes and writes files directly.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String [] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery( contentUri, proj, null, null,null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // The URI names a single image, so the first row is the only one read.
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Accepts the scan when any ';'-separated part equals the beneficiary id written as a decimal
     * string. Example: "17;42" with idBeneficiario 42 splits into "17" and "42", matches, and
     * starts the delivery. Plain "17" plays the alert, shows a message and stores nothing.
     */
    private void codigoQrLeido(String sCodigoQr) {
        String[] listQr = sCodigoQr.split(";");
        String idb = String.valueOf(oAlbaran.idBeneficiario);

        boolean bIsOKQr = false;

        for (int i = 0; i < listQr.length; i++) {
            String s = listQr[i];
            // Exact string comparison, so "042" or " 42" do not match 42.
            if (idb.equals(s)) {
                bIsOKQr = true;
            }
        }

        // A wrong code leaves the QR section in place so the user can scan again.
        if (!bIsOKQr) {
            icDialogos.playRingToneVibrate(this);
            icDialogos.showInformacion(this, "El código QR leido no pertenece a este beneficiario");

        } else {
            albaranIniciarEntrega(true);
        }
    }

    private void doEntrega() {
        if (oAlbaran.comidaEntregada == false) {
            oAlbaran.comidaEntregada = true;
            db.albaranActualizar(oAlbaran);
            doMostrarPasos();
        }
    }

    /**
     * Empty numbers are ignored, so tapping a blank phone label does nothing.
     */
    private void doCall(String sPhone) {
        if (sPhone.equals("")) return;

        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", sPhone, null));
        startActivity(intent);
    }

    /**
     * Opens turn-by-turn navigation to a free-text address.
     */
    private void doNavigate(String sAddress) {
        // Spaces become '+' so the address forms one query value. For example, "1000 X Y 2"
        // becomes "1000+X+Y+2".
        sAddress = sAddress.replaceAll(" ", "+");

        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + sAddress);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    /**
     * Loads the albarán, fills and wires the header views, then runs the section loaders and the
     * step gating. The loaders must run before doCargarPasos, because it reads the flags they set.
     */
    private void loadAlbaran() {
        oAlbaran = db.albaranDatos(idAlbaran);

        ImageView imgQr = findViewById(R.id.imgQrManual);
        imgQr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doQrManual();
            }
        });

        TextView lblBeneficiario = findViewById(R.id.lblBeneficiario);
        lblBeneficiario.setText(oAlbaran.Beneficiario);

        TextView lblDireccion = findViewById(R.id.lblDireccion);
        lblDireccion.setText(oAlbaran.Direccion);
        lblDireccion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doNavigate(oAlbaran.CodigoPostal + " " + oAlbaran.Poblacion + " " + oAlbaran.Direccion );
            }
        });

        TextView lblAniversario = findViewById(R.id.lblAniversario);

        // An empty sNacimiento means no birth date. In that case the label gets the empty text and
        // layAniversario keeps whatever visibility the layout gives it.
        if ( !oAlbaran.sNacimiento.equals("")) {
            // Both window ends keep the current time of day, so on the two edge days the time
            // stored in dNacimiento decides the comparison.
            final Calendar cAniversarioDesde = Calendar.getInstance();
            cAniversarioDesde.add(Calendar.DATE, -ANIVERSARIO_MARGEN_DIAS);
            Date dAniversarioDesde = cAniversarioDesde.getTime();

            final Calendar cAniversarioHasta = Calendar.getInstance();
            cAniversarioHasta.add(Calendar.DATE, ANIVERSARIO_MARGEN_DIAS);
            Date dAniversarioHasta = cAniversarioHasta.getTime();

            // The first anniversary from the start of the margin on, so one across New Year counts.
            final Calendar cAniversario = Calendar.getInstance();
            // Example: three days after New Year, the window starts four days before New Year. A
            // birthday two days before New Year takes the start year, falls after the start and is
            // shown. A birthday two days after New Year first lands almost a year early, is before
            // the start, and moves forward one year into the window.
            cAniversario.setTime(oAlbaran.dNacimiento);
            cAniversario.set(Calendar.YEAR, cAniversarioDesde.get(Calendar.YEAR));
            if (cAniversario.before(cAniversarioDesde)) cAniversario.add(Calendar.YEAR, 1);
            Date dAniversario = cAniversario.getTime();

            // Both ends are inclusive.
            if (dAniversario.compareTo(dAniversarioDesde)>=0 && dAniversario.compareTo(dAniversarioHasta)<=0) {
                Format formatterAnio = new SimpleDateFormat("yyyy-MM-dd");
                // The banner shows the full birth date with its year, not this year's anniversary.
                lblAniversario.setText(formatterAnio.format(oAlbaran.dNacimiento));
                findViewById(R.id.layAniversario).setVisibility(View.VISIBLE);
            }

        } else {
            // Only reached when sNacimiento is empty.
            lblAniversario.setText(oAlbaran.sNacimiento );
        }

        TextView lblTelefono1 = findViewById(R.id.lblTelefono1);
        lblTelefono1.setText(oAlbaran.Telefono1);
        lblTelefono1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doCall(oAlbaran.Telefono1);
            }
        });

        TextView lblTelefono2 = findViewById(R.id.lblTelefono2);
        lblTelefono2.setText(oAlbaran.Telefono2);
        lblTelefono2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doCall(oAlbaran.Telefono2);
            }
        });

        TextView lblTelefono3 = findViewById(R.id.lblTelefono3);
        lblTelefono3.setText(oAlbaran.Movil);
        lblTelefono3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doCall(oAlbaran.Movil);
            }
        });

        View imgEntregaFallida = findViewById(R.id.imgEntregaFallida);
        imgEntregaFallida.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doEntregaFallida();
            }
        });

        View imgEntregaPendiente = findViewById(R.id.imgEntregaPendiente);
        imgEntregaPendiente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doEntregaPendiente();
            }
        });
        // Sets the state label and decides which of the fail and pending buttons can be tapped.
        mostrarEstado();

        // Familiar
        TextView lblFamiliar = findViewById(R.id.lblFamiliar);
        LinearLayout layFamiliar = findViewById(R.id.layFamiliar);
        // The family section shows only when a name is present and estadoFamiliar is 0; any other
        // value hides it.
        if (!oAlbaran.Familiar.equals("") && oAlbaran.estadoFamiliar==0) {
            layFamiliar.setVisibility(View.VISIBLE);
            lblFamiliar.setText(oAlbaran.Familiar);
        } else {
            layFamiliar.setVisibility(View.GONE);
        }

        // Each loader sets its bHay flag. All four must run before doCargarPasos, which starts
        // doMostrarPasos.
        cargarFotosAntes();
        cargarRegistroFaena();
        cargarFotosDespues();
        cargarEncuestas();
        doCargarPasos();
    }

    /**
     * The before section holds both AL_PRINCIPIO and INDIFERENTE photos. doMostrarPasos adds the
     * same two missing counts, so both kinds must be done before later steps open.
     */
    private void cargarFotosAntes() {
        int fotos = db.fotosCuantas(oAlbaran.idAlbaran, eCuando.AL_PRINCIPIO);
        // For example, 2 AL_PRINCIPIO plus 1 INDIFERENTE gives 3 rows, and the section is shown.
        fotos = fotos + db.fotosCuantas(oAlbaran.idAlbaran, eCuando.INDIFERENTE);

        LinearLayout layFotosAntes = findViewById(R.id.layFotosAntes);

        bHayFotosAntes = false;
        // With no photos, the adapter stays null and refreshFotosAntes does nothing.
        if (fotos == 0) {
            layFotosAntes.setVisibility(View.GONE);
            return;
        }

        bHayFotosAntes = true;
        layFotosAntes.setVisibility(View.VISIBLE);

        Cursor c = db.selectFotosAntes(oAlbaran.idAlbaran);
        // oMain gives the adapter this activity.
        adFotosAntes = new adapterFotosList(this, R.layout.row_foto, c, fromFotos, toFotos, CursorAdapter.FLAG_AUTO_REQUERY);
        adFotosAntes.oMain = this;

        ListView lvFotosAntes = findViewById(R.id.lvFotosAntes);
        lvFotosAntes.setAdapter(adFotosAntes);
        // The list height is fixed to the total height of its rows, so every row shows without the
        // list scrolling on its own.
        setListViewHeightBasedOnChildren(lvFotosAntes);

        lvFotosAntes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int posicion, long id) {
                // A CursorAdapter passes the row's _id as id, and that id becomes idFotoActual for
                // the capture.
                takePhoto(id, TAKE_PHOTO_ANTES);
            }
        });
    }

    /**
     * Same pattern as the photo sections. Tapping a row stores that answer, refreshes the list,
     * recomputes the steps, and scrolls down once no question is left.
     */
    private void cargarEncuestas() {
        int preguntas = db.preguntaCuantas(oAlbaran.idAlbaran);

        LinearLayout layEncuestas = findViewById(R.id.layEncuestas);

        bHayEncuestas = false;
        if (preguntas == 0) {
            layEncuestas.setVisibility(View.GONE);
            return;
        }

        bHayEncuestas = true;
        layEncuestas.setVisibility(View.VISIBLE);

        // adEncuesta is created only here, so refreshEncuesta is reached only through this list's
        // click handler, after the adapter exists.
        Cursor c = db.selectPreguntasLayout(oAlbaran.idAlbaran);
        adEncuesta = new adapterEncuestaList(this, R.layout.row_encuesta, c, fromEncu, toEncu, CursorAdapter.FLAG_AUTO_REQUERY);
        adEncuesta.oMain = this;

        ListView lvEncuesta = findViewById(R.id.lvEncuesta);
        lvEncuesta.setAdapter(adEncuesta);
        setListViewHeightBasedOnChildren(lvEncuesta);

        lvEncuesta.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The ids are read back from hidden labels in the row. A blank or non-numeric
                // label throws NumberFormatException.
                long idrespuestas = Integer.parseInt(((TextView)view.findViewById(R.id.lblIdAlbaranRespuesta)).getText().toString());
                long idrespuesta = Integer.parseInt(((TextView)view.findViewById(R.id.lblIdRespuesta)).getText().toString());
                // l is the row's _id from the cursor.
                db.encuestaRespuesta(l, idrespuestas, idrespuesta);
                refreshEncuesta();
                doMostrarPasos();
                // Scrolls only when this answer completed the survey.
                if (db.encuestasCuantasFalta(oAlbaran.idAlbaran)==0) {
                    moverPasosAlUltimo();
                }
            }
        });
    }

    /**
     * Rebuilds every work-record row from a fresh cursor. It runs again after each answer, photo
     * or text, so the previous views are removed first to avoid duplicates.
     */
    private void cargarRegistroFaena() {
        LinearLayout layRegistro = findViewById(R.id.layRegistro);
        Cursor c = db.registroPreguntasVivas(idAlbaran);

        // Without this, each rebuild would append a second copy of every row.
        layRegistro.removeAllViews();

        // Recomputed on every rebuild, so doMostrarPasos always sees the current count.
        bHayRegistrosFaena = (c.getCount() > 0);
        // On an empty cursor, isAfterLast is true right away and the loop adds nothing.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            View view = getLayoutInflater().inflate(R.layout.row_registro, layRegistro, false);

            TextView lblIdRegistro = view.findViewById(R.id._id);
            final int idRegistro = c.getInt(c.getColumnIndex("_id"));
            lblIdRegistro.setText(String.valueOf(idRegistro));

            TextView lblIdPregunta = view.findViewById(R.id.idPregunta);
            lblIdPregunta.setText(c.getString(c.getColumnIndex("idpregunta")));

            TextView lblPregunta = view.findViewById(R.id.lblPregunta);
            lblPregunta.setText(c.getString(c.getColumnIndex("pregunta")));

            // Reads the same cursor row, so it must run before moveToNext.
            configurarRegistroFaena(c, view);

            TextView btnSi = view.findViewById(R.id.lblSI);
            btnSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registroRespuestaSi(idRegistro);
                }
            });

            TextView btnNo = view.findViewById(R.id.lblNO);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registroRespuestaNo(idRegistro);
                }
            });

            layRegistro.addView(view);

            c.moveToNext();
        }
        c.close();

        layRegistro.invalidate();
    }

    /**
     * Colours the Sí/No buttons from the respuesta column (1 Sí, 0 No, -1 unanswered). It then
     * reveals the follow-ups for the chosen answer in a fixed chain: photo, then question, then
     * observation. Each later part appears only once the earlier one holds a value, because the
     * method returns early while a required part is still empty.
     */
    private void configurarRegistroFaena(Cursor c, View view) {
        final int _id = c.getInt(c.getColumnIndex("_id"));
        int respuesta = c.getInt(c.getColumnIndex("respuesta"));
        // 0 highlights No and 1 highlights Sí; any other value leaves both neutral.
        if (respuesta == 0) {
            view.findViewById(R.id.lblSI).setBackgroundColor(getResources().getColor(R.color.respuesta_neutro));
            view.findViewById(R.id.lblNO).setBackgroundColor(getResources().getColor(R.color.respuesta_no));
        } else if (respuesta == 1) {
            view.findViewById(R.id.lblSI).setBackgroundColor(getResources().getColor(R.color.respuesta_si));
            view.findViewById(R.id.lblNO).setBackgroundColor(getResources().getColor(R.color.respuesta_neutro));
        } else {
            view.findViewById(R.id.lblSI).setBackgroundColor(getResources().getColor(R.color.respuesta_neutro));
            view.findViewById(R.id.lblNO).setBackgroundColor(getResources().getColor(R.color.respuesta_neutro));
        }

        // Unanswered rows show no follow-ups. Any other value besides 1 reads the _no columns
        // below.
        if (respuesta == -1) return;

        // Revisar si debe haber foto (Inicioo)
        int iFoto;
        if (respuesta == 1) {
            iFoto = c.getInt( c.getColumnIndex("foto_si") );
        } else {
            iFoto = c.getInt( c.getColumnIndex("foto_no") );
        }

        // The photo is required when the flag column for the chosen answer is exactly 1.
        boolean bFaltaFoto = iFoto==1;
        if (bFaltaFoto) {
            View layFoto = view.findViewById(R.id.layFoto);
            layFoto.setVisibility(View.VISIBLE);
            // Passes the work-record row id as idFotoActual, so the result goes through
            // donePhotoRegistro to db.registroFoto.
            layFoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    takePhoto( _id, TAKE_PHOTO_REGISTRO );
                }
            });

            String sRespuestaDato = c.getString( c.getColumnIndex("foto_respuesta") );
            // A null value counts as no photo yet. The early return keeps the question and
            // observation hidden until the photo is taken.
            if (sRespuestaDato == null) sRespuestaDato = "";
            // Sin foto todavía no se muestra el resto del registro
            if (sRespuestaDato.equals("")) return;
            layFoto.setBackgroundColor(getResources().getColor(R.color.respuesta_si));
        }
        // Revisar si debe haber foto (Fin)

        // Revisar si debe haber pregunta (Inicio)
        String sPregunta;
        if (respuesta == 1) {
            sPregunta = c.getString( c.getColumnIndex("pregunta_si") );
        } else {
            sPregunta = c.getString( c.getColumnIndex("pregunta_no") );
        }

        if (sPregunta == null)   sPregunta = "";
        final String sPreguntaFinal = sPregunta;

        // Non-empty question text means a follow-up question is needed; both the free-text and
        // option labels get the text, and only one layout is made visible.
        boolean bFaltaPregunta = !sPreguntaFinal.equals("");
        if (bFaltaPregunta) {
            ((TextView) view.findViewById(R.id.lblPreguntaLibre)).setText(sPreguntaFinal);
            ((TextView) view.findViewById(R.id.lblPreguntaCombo)).setText(sPreguntaFinal);

            final View layPregunta;
            TextView txtPregunta;
            String sPreguntaOpciones;

            String sRespuestaDato = c.getString( c.getColumnIndex("pregunta_respuesta") );
            if (sRespuestaDato == null) {
                sRespuestaDato = "";
            }

            if (respuesta==1) {
                sPreguntaOpciones = c.getString(c.getColumnIndex("pregunta_si_opciones"));
            } else {
                sPreguntaOpciones = c.getString(c.getColumnIndex("pregunta_no_opciones"));
            }
            if (sPreguntaOpciones == null) sPreguntaOpciones = "";
            // Empty options mean a free-text answer. Otherwise the options are a ';'-separated
            // list shown by registroPreguntaOpcionesMostrar.
            boolean bPreguntaNormal = sPreguntaOpciones.equals("");

            final String sPreguntaOp;

            if (bPreguntaNormal){
                sPreguntaOp = "";
                layPregunta = view.findViewById(R.id.layPreguntaLibre);
                txtPregunta = view.findViewById(R.id.edtPreguntaLibre);
                if (!sRespuestaDato.equals("")) {
                    txtPregunta.setText(sRespuestaDato);
                    txtPregunta.setBackgroundColor(getResources().getColor(R.color.respuesta_si));
                }

                // Tapping the field opens a dialog instead of editing inline, and the dialog saves
                // the answer through db.
                txtPregunta.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        registroPreguntaMostrar( _id, sPreguntaFinal);
                    }
                });

            } else {
                sPreguntaOp = sPreguntaOpciones;
                layPregunta = view.findViewById(R.id.layPreguntaCombo);
                txtPregunta = view.findViewById(R.id.edtPreguntaCombo);
                if (!sRespuestaDato.equals("")) {
                    txtPregunta.setText(sRespuestaDato);
                    txtPregunta.setBackgroundColor(getResources().getColor(R.color.respuesta_si));
                }

                // For option questions, the whole layout is the tap target.
                layPregunta.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        registroPreguntaOpcionesMostrar( _id, sPreguntaOp);
                    }
                });
            }

            // The observation is held back until this question has an answer.
            layPregunta.setVisibility(View.VISIBLE);

            // Sin respuesta todavía no se muestra la observación
            if (sRespuestaDato.equals("")) {
                return;
            }
        }
        // Revisar si debe haber pregunta (Fin)

        // Revisar si debe haber observacion (Inicio)
        int iObservacion;
        if (respuesta == 1) {
            iObservacion = c.getInt( c.getColumnIndex("observacion_si") );
        } else {
            iObservacion = c.getInt( c.getColumnIndex("observacion_no") );
        }

        // Same rule as the photo: the flag column for the chosen answer must be exactly 1.
        boolean bFaltaObservacion = iObservacion==1;
        if (bFaltaObservacion) {
            View layObservacion = view.findViewById(R.id.layObservacion);
            TextView txtObservacion = view.findViewById(R.id.edtObservacion);

            // The listener is on the whole row view, so a tap on the row opens the dialog unless a
            // child view with its own listener takes it.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    registroObservacionesMostrar( _id);
                }
            });

            String sRespuestaDato = c.getString( c.getColumnIndex("observacion_respuesta") );
            if (sRespuestaDato == null) sRespuestaDato = "";
            if (!sRespuestaDato.equals("")) {
                txtObservacion.setText(sRespuestaDato);
                txtObservacion.setBackgroundColor(getResources().getColor(R.color.respuesta_si));
            }
            layObservacion.setVisibility(View.VISIBLE);
        }
        // Revisar si debe haber observacion (Fin)
    }

    /**
     * Asks for a free-text answer. Aceptar saves the text even when it is empty. An empty answer
     * still counts as missing in configurarRegistroFaena, so the observation stays hidden.
     */
    private void registroPreguntaMostrar(final int idRegistro, String Pregunta) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Introduzca la respuesta");
        builder.setMessage(Pregunta);

        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                // After saving, the rows are rebuilt so the next follow-up in the chain can
                // appear, and the steps are re-gated before scrolling.
                db.registroPreguntaRespuesta(idRegistro, m_Text);
                cargarRegistroFaena();
                doMostrarPasos();
                scrollBottom();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Same flow as the free-text question, but stores the observation through
     * db.registroObservacionRespuesta.
     */
    private void registroObservacionesMostrar(final int idRegistro) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Introduzca las observaciones");
        builder.setMessage("Observación");

        final EditText input = new EditText(this);
        // Four visible lines with wrapping, for multi-line notes.
        input.setSingleLine(false);
        input.setLines(4);
        input.setMaxLines(5);
        input.setGravity(Gravity.LEFT | Gravity.TOP);
        input.setHorizontalScrollBarEnabled(false); // ensure the text is wrapped

        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                db.registroObservacionRespuesta(idRegistro, m_Text);
                cargarRegistroFaena();
                doMostrarPasos();
                scrollBottom();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Shows the options as a single-choice list, and one tap saves the chosen text as the answer.
     */
    private void registroPreguntaOpcionesMostrar(final int idRegistro, String sPreguntaOpciones) {
        // For example, "A;B;C" gives three choices. String.split drops trailing empty parts, so
        // "A;B;" gives two.
        final String[] opciones = sPreguntaOpciones.split(";");

        final ArrayAdapter ad = new ArrayAdapter(this, android.R.layout.simple_list_item_1, opciones) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view =super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // Rows use 25 dip text for easier tapping.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Item 0 starts checked only visually; nothing is saved until an item is tapped. There is
        // no cancel button, so back dismisses the dialog without saving.
        builder.setSingleChoiceItems(ad, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String sRespuesta = opciones[i];
                dialogInterface.dismiss();
                db.registroPreguntaRespuesta(idRegistro, sRespuesta);
                cargarRegistroFaena();
                doMostrarPasos();
                scrollBottom();
            }
        });

        builder.setTitle("Escoja una opción");
        builder.show();
    }

    /**
     * When the stored answer is already Sí, it skips the write and the redraw.
     */
    private void registroRespuestaSi(int idRegistro) {
        int respuesta = db.respuestaEstadoActual(idRegistro);
        if (respuesta == 1) return;
        db.registroRespuestaSi(idRegistro);
        cargarRegistroFaena();
        doMostrarPasos();
        scrollBottom();
    }

    /**
     * Scrolls the step area to its end so the newly opened section is in view.
     */
    private void scrollBottom() {
        final ScrollView scroll = findViewById(R.id.layPasos);
        // Posting runs the scroll after pending layout passes, so the visibility changes made just
        // before are measured and the scroll reaches the new bottom.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Mirror of registroRespuestaSi for No, skipping the write when the stored answer is already
     * 0.
     */
    private void registroRespuestaNo(int idRegistro) {
        int respuesta = db.respuestaEstadoActual(idRegistro);
        if (respuesta == 0) return;
        db.registroRespuestaNo(idRegistro);
        cargarRegistroFaena();
        doMostrarPasos();
        scrollBottom();
    }

    /**
     * Stores the target id first, because the camera result carries only the request code.
     */
    private void takePhoto(long id, int REQUEST_CODE) {
        idFotoActual = id;
        takePhoto(REQUEST_CODE);
    }

    /**
     * Inserts an empty MediaStore image row to get a content URI. It passes that URI as
     * EXTRA_OUTPUT, so the camera saves the full-size picture there and not just a thumbnail in
     * the result intent.
     */
    private void takePhoto(int REQUEST_CODE) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DESCRIPTION, "icTrebesSAD by ExampleSoft");
        // imageUri is overwritten on each capture, so only one capture can be pending at a time.
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The request code picks which donePhoto method handles the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only AL_FINAL photos belong here; INDIFERENTE photos are listed in the before section.
     */
    private void cargarFotosDespues() {
        int fotos = db.fotosCuantas(oAlbaran.idAlbaran, eCuando.AL_FINAL);

        LinearLayout layFotosDespues = findViewById(R.id.layFotosDespues);

        bHayFotosDespues = false;
        if (fotos == 0) {
            layFotosDespues.setVisibility(View.GONE);
            return;
        }

        bHayFotosDespues = true;
        layFotosDespues.setVisibility(View.VISIBLE);

        Cursor c = db.selectFotosDespues(oAlbaran.idAlbaran);
        adFotosDespues = new adapterFotosList(this, R.layout.row_foto, c, fromFotos, toFotos, CursorAdapter.FLAG_AUTO_REQUERY);
        adFotosDespues.oMain=this;

        ListView lvFotosDespues = findViewById(R.id.lvFotosDespues);
        lvFotosDespues.setAdapter(adFotosDespues);
        setListViewHeightBasedOnChildren(lvFotosDespues);

        lvFotosDespues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int posicion, long id) {
                takePhoto(id, TAKE_PHOTO_DESPUES);
            }
        });
    }

    /**
     * Does nothing when the section had no photos at load time, because no list was set up.
     */
    private void refreshFotosAntes() {
        if (adFotosAntes==null) return;

        Cursor c = db.selectFotosAntes(oAlbaran.idAlbaran);
        // changeCursor closes the previous cursor.
        adFotosAntes.changeCursor(c);
        adFotosAntes.notifyDataSetChanged();

        ListView lv = findViewById(R.id.lvFotosAntes);
        setListViewHeightBasedOnChildren(lv);
    }

    private void refreshFotosDespues() {
        if (adFotosDespues==null) return;

        Cursor c = db.selectFotosDespues(oAlbaran.idAlbaran);
        adFotosDespues.changeCursor(c);
        adFotosDespues.notifyDataSetChanged();

        ListView lv = findViewById(R.id.lvFotosDespues);
        setListViewHeightBasedOnChildren(lv);
    }

    /**
     * Re-queries the questions so the selected answers show, then resizes the list to its rows.
     */
    private void refreshEncuesta() {
        Cursor c = db.selectPreguntasLayout(oAlbaran.idAlbaran);
        adEncuesta.changeCursor(c);
        adEncuesta.notifyDataSetChanged();

        ListView lv = findViewById(R.id.lvEncuesta);
        setListViewHeightBasedOnChildren(lv);
    }

    /**
     * Puts a failed albarán back to pending after confirmation. It redraws the state and steps
     * without closing the screen.
     */
    private void doEntregaPendiente() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Desea indicar que este albarán se va a poder entregar?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                oAlbaran.setEstado(eEstadoAlbaran.PENDIENTE_ENTREGAR);
                db.albaranActualizar(oAlbaran);
                mostrarEstado();
                doCargarPasos();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Lists the no-delivery reasons from db. Choosing one marks the albarán failed, records the
     * reason, start stamp and location, and closes with RESULT_OK. With an empty cursor, the
     * dialog has no choices and only Cancelar does anything.
     */
    private void doEntregaFallida() {
        Cursor c = db.motivosNoEntrega();
        final String[] opciones = new String[c.getCount()];
        if (c.moveToFirst()) {
            int i=0;
            do {
                // Column 1 of each row supplies the reason text that is shown and stored.
                opciones[i] = c.getString(1);
                i = i + 1;
            } while (c.moveToNext());
        }

        c.close();

        final ArrayAdapter ad = new ArrayAdapter(this, android.R.layout.simple_list_item_1, opciones) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view =super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Item 0 starts checked only visually; the failure is recorded only on a tap.
        builder.setSingleChoiceItems(ad, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String sMotivo = opciones[i];

                oAlbaran.setEstado(eEstadoAlbaran.ENTREGA_FALLIDA);
                oAlbaran.motivoNoEntrega=sMotivo;
                oAlbaran.setHoraInicioStamp();
                // Without a fix yet, coordinates 0,0 are stored.
                if (lastLocation == null) {
                    db.albaranGPS(oAlbaran.idAlbaran, 0, 0);
                } else {
                    db.albaranGPS(oAlbaran.idAlbaran, lastLocation.getLatitude(),lastLocation.getLongitude());
                }
                db.albaranActualizar(oAlbaran);
                cerrarActualizando();
            }
        });

        builder.setTitle("Escoja una opción");
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    /**
     * Reports RESULT_OK to the caller before closing.
     */
    private void cerrarActualizando() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Sets the label text and colour, and which action button is available, per state. A failed
     * albarán offers going back to pending, and a pending one offers marking it failed.
     */
    private void mostrarEstado() {
        TextView lblEstado = findViewById(R.id.lblEstado);
        TextView lblMotivo = findViewById(R.id.lblMotivo);

        // There is no default branch; a state not listed leaves the views as they were.
        switch (oAlbaran.EstadoEntrega) {
            case ENTREGA_FALLIDA:
                lblEstado.setText("Entrega fallida");
                lblMotivo.setText(oAlbaran.motivoNoEntrega );
                lblEstado.setTextColor(getResources().getColor(R.color.albaran_fallido));
                findViewById(R.id.imgEntregaFallida).setVisibility(View.GONE);
                findViewById(R.id.imgEntregaPendiente).setVisibility(View.VISIBLE);
                lblMotivo.setVisibility(View.VISIBLE);
                break;

            case ENTREGADO:
                lblEstado.setText("Entregado");
                lblEstado.setTextColor(getResources().getColor(R.color.albaran_entregado));
                findViewById(R.id.imgEntregaFallida).setVisibility(View.GONE);
                findViewById(R.id.imgEntregaPendiente).setVisibility(View.GONE);
                lblMotivo.setVisibility(View.GONE);
                break;

            case PENDIENTE_ENTREGAR:
                lblEstado.setText("Pendiente de entregar");
                lblEstado.setTextColor(getResources().getColor(R.color.albaran_pendiente));
                findViewById(R.id.imgEntregaFallida).setVisibility(View.VISIBLE);
                findViewById(R.id.imgEntregaPendiente).setVisibility(View.GONE);
                lblMotivo.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Confirmation path for homes without a QR code; it starts the delivery with the unscanned
     * marker.
     */
    private void doQrManual() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("No existe el código QR en casa del Beneficiario.\n¿Desea continuar con la entrega?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                albaranIniciarEntrega(false);
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Records how the delivery started (1 after a matching scan, 2 after the manual confirmation),
     * stamps the start time, saves, and stores the location. It then opens the steps and may offer
     * to copy data from a related albarán.
     */
    private void albaranIniciarEntrega(boolean seHaLeidoElQr) {
        if (seHaLeidoElQr) {
            // doCargarPasos tests codigoQrClienteLeido(), so this value must be saved before the
            // steps are redrawn.
            oAlbaran.codigoQrClienteLeido = 1;
        } else {
            oAlbaran.codigoQrClienteLeido = 2;
        }

        oAlbaran.setHoraInicioStamp();
        db.albaranActualizar(oAlbaran);

        // Without a fix yet, coordinates 0,0 are stored.
        if (lastLocation == null) {
            db.albaranGPS(oAlbaran.idAlbaran, 0, 0);
        } else {
            db.albaranGPS(oAlbaran.idAlbaran, lastLocation.getLatitude(),lastLocation.getLongitude());
        }

        doCargarPasos();
        // Runs after the steps are shown, so the clone prompt appears over the open step area.
        revisarFamiliarClonar();
    }

    /**
     * Offers to copy photos and work records from a finished albarán of the related person that db
     * reports.
     */
    private void revisarFamiliarClonar() {
        final String idAlbaranFinalizadoFamiliar = db.familiarFinalizado(oAlbaran.idAlbaran);

        // An empty id means there is nothing finished to copy, and no dialog appears.
        if ( idAlbaranFinalizadoFamiliar.equals("") ) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Desea clonar las fotografías y los registros de faena del familiar " + oAlbaran.Familiar + "?");
        builder.setPositiveButton("Clonar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                clonarVisita(idAlbaranFinalizadoFamiliar);
            }
        });
        builder.setNegativeButton("No Clonar", null);
        builder.show();
    }

    /**
     * db.albaranClonar copies the data. The before-photo list and the steps are then redrawn so
     * the copied items count as done.
     */
    private void clonarVisita(String idAlbaranFinalizadoFamiliar) {
        db.albaranClonar(oAlbaran.idAlbaran, idAlbaranFinalizadoFamiliar);
        refreshFotosAntes();
        doMostrarPasos();
        moverPasosAlUltimo();
    }

    /**
     * Chooses between the QR prompt and the step area. A failed albarán hides both. Otherwise the
     * QR flag decides. doMostrarPasos runs in both cases, so the inner sections are up to date
     * whenever the step area is revealed.
     */
    private void doCargarPasos() {
        if (oAlbaran.EstadoEntrega==eEstadoAlbaran.ENTREGA_FALLIDA) {
            findViewById(R.id.layQr).setVisibility(View.GONE);
            findViewById(R.id.layPasos).setVisibility(View.GONE);
        } else {
            // True once a scan matched or the manual path was confirmed.
            if (oAlbaran.codigoQrClienteLeido()) {
                findViewById(R.id.layQr).setVisibility(View.GONE);
                findViewById(R.id.layPasos).setVisibility(View.VISIBLE);
                doMostrarPasos();
            } else {
                findViewById(R.id.layQr).setVisibility(View.VISIBLE);
                findViewById(R.id.layPasos).setVisibility(View.GONE);
                doMostrarPasos();
            }
        }
    }

    /**
     * Walks the sections in order, and each one opens only when all earlier ones are complete. A
     * section without rows counts as complete. Example: with 2 before photos still missing,
     * bHayQueMostrar is false and records, after photos, surveys and the finish button all stay
     * hidden. With all before photos taken and no other rows, the finish button shows.
     */
    private void doMostrarPasos() {
        boolean bHayQueMostrar = true;
        LinearLayout laySeccion;

        laySeccion = findViewById(R.id.layFotosAntes);
        if (bHayFotosAntes) {
            laySeccion.setVisibility(View.VISIBLE);
            layPasosLastView = laySeccion;

            int fotosFaltanAntes = db.fotosCuantasFalta(oAlbaran.idAlbaran, eCuando.AL_PRINCIPIO);
            fotosFaltanAntes = fotosFaltanAntes + db.fotosCuantasFalta(oAlbaran.idAlbaran, eCuando.INDIFERENTE);
            // True only when no before photo of either kind is missing; it stays true when there
            // are no before photos.
            bHayQueMostrar = fotosFaltanAntes == 0;

        }  else {
            laySeccion.setVisibility(View.GONE);
        }

        boolean bRegistroFinalizado;
        laySeccion = findViewById(R.id.layRegistro);
        // When shown, the rows are rebuilt so their follow-ups match the latest answers.
        if (bHayQueMostrar && bHayRegistrosFaena) {

            // db decides whether every record has its required answers.
            bRegistroFinalizado = db.registroFinalizado(idAlbaran);

            cargarRegistroFaena();
            laySeccion.setVisibility(View.VISIBLE);
            layPasosLastView = laySeccion;

        } else {
            // When the section is hidden only because an earlier step is unfinished, this is false
            // whenever records exist, which keeps every later step closed.
            bRegistroFinalizado = !bHayRegistrosFaena;
            laySeccion.setVisibility(View.GONE);
        }

        boolean bFotosDespuesFinalizadas;
        laySeccion = findViewById(R.id.layFotosDespues);
        // After photos need both the earlier gate and finished records.
        if (bHayQueMostrar && bRegistroFinalizado && bHayFotosDespues) {
            laySeccion.setVisibility(View.VISIBLE);
            layPasosLastView = laySeccion;

            bFotosDespuesFinalizadas = db.fotosCuantasFalta(oAlbaran.idAlbaran, eCuando.AL_FINAL) == 0;
        } else {
            // Hidden with no rows counts as finished; hidden for an unfinished earlier step counts
            // as not finished.
            bFotosDespuesFinalizadas = !bHayFotosDespues;
            laySeccion.setVisibility(View.GONE);
        }

        boolean bEncuestasFinalizadas;
        laySeccion = findViewById(R.id.layEncuestas);
        if (bHayQueMostrar && bRegistroFinalizado && bFotosDespuesFinalizadas && bHayEncuestas) {
            laySeccion.setVisibility(View.VISIBLE);
            layPasosLastView = laySeccion;

            bEncuestasFinalizadas = db.encuestasCuantasFalta(oAlbaran.idAlbaran) == 0;
        } else {
            bEncuestasFinalizadas = !bHayEncuestas;
            laySeccion.setVisibility(View.GONE);
        }

        laySeccion = findViewById(R.id.layFinalizado);
        // The finish button needs every earlier gate; its click handler was wired in onCreate.
        if (bHayQueMostrar && bRegistroFinalizado && bFotosDespuesFinalizadas && bEncuestasFinalizadas) {
            laySeccion.setVisibility(View.VISIBLE);
            layPasosLastView = laySeccion;
        } else {
            laySeccion.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the fused location client, asks once for the last known fix, and builds the 1-second
     * high-accuracy request and the callback that onStart registers. Exceptions are only printed.
     */
    private void doGPSController() {
        // Gps
        try {
            // Must be created before onStart, onPause or getLastLocation use it.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                setLastLocation(location);
                            }
                        }
                    });

            // A one-second interval with high accuracy keeps lastLocation fresh while the screen
            // is in front.
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Each batch is applied in order, so the last location of the batch is the one
                    // kept.
                    for (Location location : locationResult.getLocations()) {
                        setLastLocation(location);
                    }
                }
            };

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single place that replaces lastLocation; the newest fix always wins.
     */
    private void setLastLocation(Location location) {
        lastLocation = location;
    }




    // Controlar los permisos
    private boolean checkPermissions() {
        // Only coarse location is checked here, while startLocationUpdates accepts either fine or
        // coarse.
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Both branches send the same request; only the log message differs depending on whether
     * Android suggests showing a rationale.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            startLocationPermissionRequest();

        } else {
            Log.i(TAG, "Requesting permission");
            startLocationPermissionRequest();
        }
    }

    /**
     * grantResults[0] belongs to the single coarse-location permission that was requested. When
     * granted, a last known fix is fetched. When denied, a snackbar offers the app's settings
     * page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                getLastLocation();
            } else {
                // Permission denied: offer a shortcut to the app settings screen.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package URI of this app makes the settings screen open on
                                // its own details page.
                                Uri uri = Uri.fromParts("package",
                                        BuildConfig.APPLICATION_ID, null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * Asks the fused client for its cached fix. A null result, when no fix is known, or a failed
     * task is only logged, and lastLocation keeps its previous value.
     */
    private void getLastLocation() {
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // task.getResult() is only read after isSuccessful is true.
                        if (task.isSuccessful() && task.getResult() != null) {
                            lastLocation = task.getResult();
                            setLastLocation(lastLocation);
                        } else {
                            Log.w(TAG, "getLastLocation:exception", task.getException());
                        }
                    }
                });
    }

    /**
     * Removes the callback that startLocationUpdates registered.
     */
    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    private void startLocationUpdates() {
        // Only request updates when a location permission has been granted.

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null Looper delivers callbacks on the calling thread's looper, here the main thread,
        // so lastLocation is written from the UI thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
    }

    /**
     * Shows a long snackbar on the content view with one action button.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }

    // Fin Gps




    private void donePhotoAntes(long idFotoActual, String fotoCapturada) {
        // The parameter shadows the field of the same name but holds the same id, passed in from
        // onActivityResult. The stored path is the resized copy, or the original when the copy
        // could not be written.
        String rutaFoto = resizePhotoAndSave(fotoCapturada);

        imageToUploadUri =  Uri.fromFile( new File(rutaFoto) );
        db.setPhoto(idFotoActual, rutaFoto, imageToUploadUri);

        refreshFotosAntes();
        doMostrarPasos();

        int fotosFaltan = db.fotosCuantasFalta(oAlbaran.idAlbaran, eCuando.AL_PRINCIPIO);
        fotosFaltan = fotosFaltan + db.fotosCuantasFalta(oAlbaran.idAlbaran, eCuando.INDIFERENTE);
        if (fotosFaltan==0) {
            moverPasosAlUltimo();
        }
    }

    /**
     * Same flow as donePhotoAntes, but for AL_FINAL photos; it scrolls once none are left.
     */
    private void donePhotoDespues(long idFotoActual, String fotoCapturada) {
        String rutaFoto = resizePhotoAndSave(fotoCapturada);

        imageToUploadUri =  Uri.fromFile( new File(rutaFoto) );
        db.setPhoto(idFotoActual, rutaFoto, imageToUploadUri);

        refreshFotosDespues();
        doMostrarPasos();

        int fotosFaltan = db.fotosCuantasFalta(oAlbaran.idAlbaran, eCuando.AL_FINAL);
        if (fotosFaltan==0) {
            moverPasosAlUltimo();
        }
    }

    /**
     * Stores the photo on the work-record row and rebuilds the rows so the next follow-up
     * (question or observation) can appear.
     */
    private void donePhotoRegistro(long idFotoActual, String fotoCapturada) {
        String rutaFoto = resizePhotoAndSave(fotoCapturada);

        imageToUploadUri =  Uri.fromFile( new File(rutaFoto) );
        db.registroFoto(idFotoActual, rutaFoto, imageToUploadUri);

        cargarRegistroFaena();
        doMostrarPasos();
        scrollBottom();
    }

    /**
     * Writes a copy of the captured photo next to the original as PHOTOPREFIX + "-" + timestamp +
     * ".jpg". The copy is scaled so that its longer side is 1200 px, keeping the aspect ratio.
     * Photos with both sides under 1200 px keep their size. If the copy can't be written, the
     * captured photo's own path is returned.
     */
    private String resizePhotoAndSave(String fotoCapturada) {
        // The timestamp goes into the file name, so successive captures get distinct names.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmssms");
        Date date = new Date();
        String dateformat=formatter.format(date);

        String prefixPhoto = db.getConfiguracion("PHOTOPREFIX", "");
        prefixPhoto = prefixPhoto + "-" + dateformat;

        String ficheroFoto = prefixPhoto + ".jpg";

        // The copy goes in the same folder as the capture. When the path has no '/', lastIndexOf
        // gives -1, the prefix is empty and the bare file name is used.
        String newPhotoSaved = fotoCapturada.substring(0, fotoCapturada.lastIndexOf("/") + 1) + ficheroFoto;

        Bitmap bitmapCapturado = BitmapFactory.decodeFile(fotoCapturada);
        int tamanio = 1200;
        int imgWidth = tamanio;
        int imgHeight = tamanio;

        // Worked sizes: 800x600 keeps 800x600. 1200x800 is not below the limit on both sides and
        // becomes 1200x800. 1500x1500 becomes 1200x1200.
        if (bitmapCapturado.getWidth()<tamanio && bitmapCapturado.getHeight()<tamanio) {
            imgWidth = bitmapCapturado.getWidth();
            imgHeight = bitmapCapturado.getHeight();

        } else if (bitmapCapturado.getWidth() == bitmapCapturado.getHeight()) {
            imgWidth = tamanio;
            imgHeight = tamanio;

        } else if (bitmapCapturado.getWidth() > bitmapCapturado.getHeight()) {
            imgWidth = tamanio;
            // Example: 4000x3000 gives 1200 and (int)(1200 * 0.75) = 900.
            imgHeight = (int) (tamanio * ( (double) bitmapCapturado.getHeight() / bitmapCapturado.getWidth()));

        } else {
            // Example: 3000x4000 gives (int)(1200 * 0.75) = 900 and 1200.
            imgWidth = (int) (tamanio * ((double) bitmapCapturado.getWidth() / bitmapCapturado.getHeight()));
            imgHeight = tamanio;
        }

        try {
            // Parametros
            int compress = Integer.valueOf(db.getConfiguracion("IMAGE_QUALITY"));
            int rotate = Integer.valueOf(db.getConfiguracion("IMAGE_ROTATE"));

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // With filtering off, scaling uses nearest-neighbour sampling.
            Bitmap bitmap = Bitmap.createScaledBitmap(bitmapCapturado, imgWidth, imgHeight, false);


            // Rotation is in degrees around the bitmap's origin; with 90 or 270, the output swaps
            // width and height.
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);

                bitmap = Bitmap.createBitmap( bitmap, 0, 0, imgWidth, imgHeight, matrix, false );
            }

            // The JPEG quality comes from IMAGE_QUALITY, on the 0–100 scale that Bitmap.compress
            // uses, and the bytes are built in memory before any file is touched.
            bitmap.compress(Bitmap.CompressFormat.JPEG, compress, out);

            File file = new File(newPhotoSaved);
            // createNewFile returns false when the file already exists; the write below overwrites
            // it anyway.
            file.createNewFile();

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(out.toByteArray());
                fos.flush();
            }

            // Recycling frees the pixel memory of both bitmaps; neither may be used after this.
            bitmapCapturado.recycle();

            bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure, the caller stores the original capture path.
            return fotoCapturada;
        }

        return newPhotoSaved;
    }

    /**
     * Brings the section that just opened into view.
     */
    private void moverPasosAlUltimo() {
        scrollBottom();
    }

    /**
     * Stores "-" as the path and no URI for the photo row. It then refreshes both photo lists,
     * since the row may belong to either, and re-gates the steps so later sections close again.
     */
    public void fotoCancelada(int idFoto) {
        db.setPhoto(idFoto, "-", null);
        refreshFotosAntes();
        refreshFotosDespues();

        doMostrarPasos();
    }

    /**
     * Marks the albarán delivered, stamps the delivery time, saves it and closes with RESULT_OK.
     */
    private void doFinalizada() throws JSONException {
        oAlbaran.setEstado(eEstadoAlbaran.ENTREGADO);
        oAlbaran.setHoraEntregaStamp();
        db.albaranActualizar(oAlbaran);
        setResult(Activity.RESULT_OK);
        cerrarActualizando();
    }

    /**
     * Sets a ListView's height to the measured height of all its rows plus the dividers between
     * them, so it shows every row without scrolling internally. Example: 3 rows of 100 px with 2
     * px dividers give 300 + 2 * 2 = 304 px. It does nothing when the list has no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View view = null;
        // Uses the list's current width in UNSPECIFIED mode, so rows are not constrained by width
        // when measured.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Reuses the previous row view as convertView, so only one view is created for the
            // whole measurement.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count - 1.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
