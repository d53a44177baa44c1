/*
 * Lists albaranes from the local choferesDataSource, filtered by estadoActual, and offers a side
 * drawer to switch the filter, load data, synchronise, close the day, open settings or open the
 * store page. Loading is a chain: login activity, then a date picker, then an HTTP GET whose JSON
 * goes to db.procesarDatos before the list and count are rebuilt. Opening an albarán, by tapping a
 * row or scanning a QR code, starts albaranActivity. When that activity returns RESULT_OK, the
 * list and count refresh and db.enviarAlbaranes is called. The db opened in onCreate is shared
 * with the drawer adapter and supplies the list cursors.
 */
package com.cyridor.intracloud.cyridor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Request codes for startActivityForResult, routed in onActivityResult. They must stay
     * distinct from each other and from IntentIntegrator.REQUEST_CODE, the scan's request code.
     */
    private static final int ACTIVITY_ALBARAN = 2;
    private static final int ACTIVITY_CONFIGURACION = 1;
    private static final int ACTIVITY_LOGIN = 3;
    private static final int ACTIVITY_LOGIN_SINCRONIZAR = 4;
    private static final String CERO = "0";
    private ProgressDialog progressDialog;
    /**
     * The list's row adapter, replaced by each showAlbaranes call and swapped to a new cursor by
     * refreshAlbaranes.
     */
    private adapterAlbaranesList adAlbaranes = null;
    menuItemAdapter mAdapter;
    /**
     * The filter that the list query, the window title and the count in lblCantidad all use; it is
     * assigned only inside setEstadoActual.
     */
    private eEstadoAlbaran estadoActual;
    private choferesDataSource db;
    /**
     * Today's date, taken when the activity object is built. mes is kept 1-based while
     * Calendar.MONTH is 0-based. The date picker overwrites all three values, so the next picker
     * opens on the last chosen day.
     */
    public final Calendar c = Calendar.getInstance();
    private int mes = c.get(Calendar.MONTH) + 1;
    private int dia = c.get(Calendar.DAY_OF_MONTH);
    private int anio = c.get(Calendar.YEAR);
    private IntentIntegrator qrScan;
    /**
     * Set by doAlbaran to the id most recently opened.
     */
    private String idAlbaranActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_albaranes);

        // The scanner is configured once here, and every tap on imgQrCode reuses it.
        qrScan = new IntentIntegrator(this);
        qrScan.setPrompt("Leer c\u00f3digo QR del Albar\u00e1n");
        qrScan.setBarcodeImageEnabled(true);

        // pInfo supplies the version label shown in the drawer header.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The data source is opened before anything below reads configuration or albaranes.
        db = new choferesDataSource(this);
        db.open();

        // A photo prefix is created only once. When the stored PHOTOPREFIX is empty, the result of
        // azureBlob.randomString(15) is saved, so later launches read the same prefix.
        String PhotosPrefix = db.getConfiguracion("PHOTOPREFIX", "");
        if (PhotosPrefix.equals("")) {
            PhotosPrefix = azureBlob.randomString(15);
            db.setConfiguracion("PHOTOPREFIX", PhotosPrefix);
        }

        // Shared by loadAlbaranes. It is not cancellable, so neither the back key nor a touch
        // outside dismisses it while a request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The order here fixes the drawer positions handled in the click switch below, so
        // reordering items needs the same change there.
        menuItem itemCells[] = {
                new menuItem(R.drawable.ic_albaran_pendiente, "Pendiente"),
                new menuItem(R.drawable.ic_albaran_entregado, "Entregados"),
                new menuItem(R.drawable.ic_albara_entrega_fallida, "No entregado"),
                new menuItem(R.drawable.ic_albaran_pendiente_sincronizar, "Pendiente sincronizar"),
                new menuItem(R.drawable.ic_refresh_dark, "Cargar datos"),
                new menuItem(R.drawable.ic_finalizar_dia, "Finalizar d\u00eda"),
                new menuItem(R.drawable.ic_config_dark, "Configuraci\u00f3n"),
                new menuItem(R.drawable.ic_action_googleplay, "Actualizar app GooglePlay")
        };

        mAdapter = new menuItemAdapter(this, R.layout.menu_lateral_row, itemCells);
        // The drawer adapter gets the same open data source.
        mAdapter.db = this.db;

        mDrawerList = findViewById(R.id.navList);

        LayoutInflater mInflater = getLayoutInflater();
        View listHeaderView = mInflater.inflate(R.layout.menu_lateral_header, null);

        TextView txtVersion = listHeaderView.findViewById(R.id.txtVersion);
        txtVersion.setText("Versi\u00f3n " + pInfo.versionName);

        // The header takes list position 0, so the first menu item arrives as position 1. A tap on
        // the header matches no case and only closes the drawer.
        mDrawerList.addHeaderView(listHeaderView);

        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mDrawerLayout.closeDrawer(Gravity.START);

                switch (position) {
                    case 1:
                        albaranesPendientes();
                        break;
                    case 2:
                        albaranesEntregados();
                        break;
                    case 3:
                        albaranesFallidos();
                        break;
                    case 4:
                        albaranesSincronizar();
                        break;
                    case 5:
                        cargarDatos();
                        break;
                    case 6:
                        finalizarDia();
                        break;
                    case 7:
                        configuracion();
                        break;
                    case 8:
                        cargarGooglePlay();
                        break;
                }
            }
        });

        ImageView imgQR = findViewById(R.id.imgQrCode);
        imgQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
                qrScan.initiateScan();
            }
        });

        // The home/up button becomes the drawer toggle handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

        // estadoActual must be set before showAlbaranes, which queries by it. The pending filter
        // is the starting view.
        setEstadoActual(eEstadoAlbaran.PENDIENTE_ENTREGAR);

        showAlbaranes();
    }

    public void sendPicking(final int id) {

    }

    @Override
    public void onStart() {

        // Runs on every start. The missing permissions are requested together in one call, under
        // request code 14, since a request made while another is pending is dropped.
        checkPermisos();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onStart();
    }

    /**
     * Collects only the permissions that are currently denied, so nothing is requested when all
     * are already granted.
     */
    private void checkPermisos() {
        List<String> permisos = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            permisos.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
            permisos.add(Manifest.permission.INTERNET);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            permisos.add(Manifest.permission.CALL_PHONE);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            permisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            permisos.add(Manifest.permission.CAMERA);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            permisos.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permisos.isEmpty()) {
            ActivityCompat.requestPermissions(this, permisos.toArray(new String[0]), 14);
        }
    }

    private void parseAlbaranes(JSONObject alb) {

    }

    private void cargarGooglePlay() {
        Intent appMarket = new Intent(Intent.ACTION_VIEW);
        appMarket.setData(Uri.parse("market://details?id=com.cyridor.intracloud.cyridor"));
        startActivity(appMarket);
    }

    private boolean checkPermiso(String strPermission){
        int result = ActivityCompat.checkSelfPermission(this, strPermission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationPermissionRequest(String strPermission){
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{strPermission}, 14);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The checks are independent ifs, but because the request codes differ, at most one
        // matches a given call. Results under ACTIVITY_CONFIGURACION are not acted on.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A scan that is cancelled yields null contents and is ignored.
            if (scanResult != null) {
                String scanContent = scanResult.getContents();
                if (scanContent != null) {
                    doAlbaranQr(codigoQrIdAlbaran(scanContent));
                }
            }
        }

        if (requestCode == ACTIVITY_ALBARAN) {
            //Si se ha entregado o fallado el albaran, refrescamos la lista de albaranes.
            if (resultCode == RESULT_OK) {
                // The list and count are reread before db.enviarAlbaranes is called.
                refreshAlbaranes();
                actualizarTotales();

                db.enviarAlbaranes();
            }
        }

        if (requestCode == ACTIVITY_LOGIN) {
            if (resultCode == RESULT_OK) {
                // A valid login continues the load chain: the date picker first, then
                // loadAlbaranes.
                pedirFechaAlbaranes();
            } else {
                icDialogos.showSnackBarLargoTOP(findViewById(android.R.id.content), "No se van a cargar los datos debido a que no ha habido una identificaci\u00f3n valida.");
            }
        }

        if (requestCode == ACTIVITY_LOGIN_SINCRONIZAR) {
            if (resultCode == RESULT_OK) {
                icDialogos.showSnackBarLargo(findViewById(android.R.id.content), "Sincronizando albaranes...");
                db.enviarAlbaranes();
            } else {
                icDialogos.showSnackBarLargoTOP(findViewById(android.R.id.content), "No se van a sincronizar los datos debido a que no ha habido una identificaci\u00f3n valida.");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Before opening, notifyDataSetChanged makes the drawer redraw its rows each time
                // it is shown.
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mAdapter.notifyDataSetChanged();
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Assigns the filter first, because actualizarTotales reads estadoActual. For example,
     * ENTREGADO gives the title "Albaranes - Entregados". A state not listed in the switch leaves
     * the title as the bare prefix.
     */
    private void setEstadoActual(eEstadoAlbaran estado) {
        String strEstadoActual = "Albaranes - ";

        estadoActual = estado;

        switch (estadoActual) {
            case PENDIENTE_ENTREGAR:
                strEstadoActual += "Pendientes";
                break;
            case ENTREGADO:
                strEstadoActual += "Entregados";
                break;
            case ENTREGA_FALLIDA:
                strEstadoActual += "Entrega fallida";
                break;
        }

        setTitle(strEstadoActual);

        actualizarTotales();
    }

    private void actualizarTotales() {

        // The count comes from its own db query and does not depend on the list's cursor.
        int TotalEstado = db.albaranesCuantosEstado(estadoActual);
        TextView lblCantidad = findViewById(R.id.lblCantidad);
        lblCantidad.setText(String.valueOf(TotalEstado));
    }

    private void albaranesPendientes() {
        setEstadoActual(eEstadoAlbaran.PENDIENTE_ENTREGAR);
        refreshAlbaranes();
    }

    private void albaranesFallidos() {
        setEstadoActual(eEstadoAlbaran.ENTREGA_FALLIDA);
        refreshAlbaranes();
    }

    /**
     * Skips the login when nothing is waiting to be synchronised. Otherwise syncing continues in
     * onActivityResult under ACTIVITY_LOGIN_SINCRONIZAR.
     */
    private void albaranesSincronizar() {
        if (db.albaranesNoSincronizados() == 0) {
            icDialogos.showInformacion(this, "No hay albaranes pendientes de sincronizar.");
            return;
        }

        Intent loginActivity = new Intent(this, loginActivity.class);
        startActivityForResult(loginActivity, ACTIVITY_LOGIN_SINCRONIZAR);
    }

    private void albaranesEntregados() {
        setEstadoActual(eEstadoAlbaran.ENTREGADO);
        refreshAlbaranes();
    }

    private void configuracion() {
        Intent configActivity = new Intent(this, configuracionActivity.class);
        startActivityForResult(configActivity, ACTIVITY_CONFIGURACION);
    }

    /**
     * Loading always starts with a login; the date picker appears only after the login returns
     * RESULT_OK.
     */
    private void cargarDatos() {
        Intent loginActivity = new Intent(this, loginActivity.class);
        startActivityForResult(loginActivity, ACTIVITY_LOGIN);
    }

    private void loadAlbaranes() {

        AsyncHttpClient client = icHttp.doAsyncHttpClient(MainActivity.this, 20, 0);

        // mes is 1-based, so it is set back to Calendar's 0-based month. For example, mes 3 and
        // dia 5 give a Calendar on the third month, which "MM" and "dd" format as 03 and 05 at the
        // end of the yyyyMMdd path segment.
        Calendar calendar = Calendar.getInstance();
        calendar.set(anio, (mes - 1), dia);

        String DateForParams = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());

        // The request path is db.getApiBase() followed by "albaranesDia/" and the chosen day.
        client.get(this, db.getApiBase() + "albaranesDia/" + DateForParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // onStart runs before the request is sent, so the dialog stays up for the whole
                // download.
                progressDialog.setMessage("Descargando albaranes...");
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                // The body is decoded with the platform default charset.
                String response = new String(responseBody);

                JSONObject jsonResponse = null;

                // A body that is not a JSON object stops here: the dialog is hidden and nothing is
                // imported.
                try {
                    jsonResponse = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.hide();
                    icDialogos.showToastLargo(getApplicationContext(), "Los datos recibidos no son v\u00e1lidos. \r" + e.toString());
                    return;
                }

                progressDialog.setMessage("Procesando albaranes...");

                try {
                    // procesarDatos returns how many albaranes were new. The list is then rebuilt
                    // with showAlbaranes, which creates a fresh adapter.
                    int CountNewAlbaranes = db.procesarDatos(jsonResponse);
                    icDialogos.showSnackBarLargo(findViewById(android.R.id.content), "Se ha importado informaci\u00f3n de " + CountNewAlbaranes + " albaranes nuevos.");
                    showAlbaranes();
                    actualizarTotales();
                } catch (JSONException e) {
                    e.printStackTrace();
                    icDialogos.showToastLargo(getApplicationContext(), "Los datos recibidos no son v\u00e1lidos. \r" + e.toString());
                }

                // Reached after both the success path and the processing-error path, so the dialog
                // is hidden in either case.
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.hide();
                icDialogos.showToastLargo(getApplicationContext(), "Revise su conexi\u00f3n a internet. \r" + e.toString());
            }
        });
    }

    /**
     * The picker opens on anio/mes/dia, which is today on first use and the last chosen day
     * afterwards; mes - 1 converts to the picker's 0-based month.
     */
    private void pedirFechaAlbaranes() {
        OnDateSetListener DateListener = new OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The load runs only if the picker view is still shown when the callback fires.
                if (view.isShown()) {
                    // monthOfYear is 0-based, so the third month arrives as 2 and is stored as mes
                    // 3.
                    mes = (monthOfYear + 1);
                    dia = dayOfMonth;
                    anio = year;

                    loadAlbaranes();
                }
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.this, DateListener, anio, (mes - 1), dia);
        datePickerDialog.show();
    }

    private void showAlbaranes() {

        // Rows for the current state. This cursor is closed by a later changeCursor on the
        // adapter.
        Cursor cursor = db.selectAlbaranes(estadoActual);

        // fields and viewsIds pair by index: idalbaran fills lblIdAlbaran, orden fills lblOrden,
        // and so on. Both arrays must keep the same length and order.
        String[] fields = new String[]{"idalbaran", "orden", "beneficiario", "direccion", "familiar"};

        int[] viewsIds = new int[]{R.id.lblIdAlbaran, R.id.lblOrden, R.id.lblBeneficiario, R.id.lblDireccion, R.id.lblFamiliar};

        // changeCursor(null) closes the previous adapter's cursor.
        if (adAlbaranes != null) {
            adAlbaranes.changeCursor(null);
        }

        try {
            adAlbaranes = new adapterAlbaranesList(this, R.layout.row_albaran, cursor, fields, viewsIds, CursorAdapter.FLAG_AUTO_REQUERY);
            adAlbaranes.oMain = this;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ListView lstListado = findViewById(R.id.lvAlbaranes);
        // The listener is set again on each rebuild. The id passed on is the row id, which
        // CursorAdapter takes from the cursor's _id column.
        lstListado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                doAlbaran(String.valueOf(id));
            }
        });

        lstListado.setAdapter(adAlbaranes);
    }

    /**
     * Row taps and QR scans both end here. The id travels to albaranActivity under the "idalbaran"
     * extra, and the result comes back under ACTIVITY_ALBARAN.
     */
    private void doAlbaran(String idAlbaran) {

        Bundle bundle = new Bundle();
        idAlbaranActual = idAlbaran;
        bundle.putString("idalbaran", idAlbaran);

        Intent intent = new Intent(this, albaranActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_ALBARAN);
    }

    /**
     * Closing the day is refused while any albarán is unsynchronised. In that case
     * db.albaranesNoSincronizadosResetEnviando runs, the user gets a ringtone, vibration and a
     * message, and no confirmation dialog appears.
     */
    private void finalizarDia() {

        if (db.albaranesNoSincronizados() > 0) {
            db.albaranesNoSincronizadosResetEnviando();
            icDialogos.playRingToneVibrate(this);
            icDialogos.showInformacion(this, "Hay albaranes pendientes de sincronizar.\nSincronize antes de finalizar el dia.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Este proceso hace limpieza de los albaranes del d\u00eda actual. \u00bfDesea finalizar el d\u00eda?");

        // Only the "Si" button runs db.finalizarDia. Afterwards the view switches to the pending
        // filter, so the list and count are reread.
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                db.finalizarDia();
                icDialogos.showSnackBar(findViewById(android.R.id.content), "Proceso finalizado correctamente.");
                albaranesPendientes();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * A code must start with 'A', and the id is the 13 characters at indexes 1 to 13. For example,
     * "A" plus 13 digits plus any trailing text yields only those 13 digits. Codes shorter than 14
     * characters make substring throw and are reported as malformed. An id that db does not know
     * is also reported, each case with ringtone and vibration.
     */
    private void doAlbaranQr(String BarCode) {

        String idAlbaran;
        char albaranLocalizacion = BarCode.charAt(0);

        if (albaranLocalizacion !=  'A') {
            icDialogos.playRingToneVibrate(this);
            icDialogos.showInformacion(this, "El c\u00f3digo leido NO TIENE FORMATO de ALbar\u00e1n. -" + albaranLocalizacion + "-" + BarCode);
            return;
        }

        try {
            idAlbaran = BarCode.substring(1, 14);
        } catch (Exception e) {
            icDialogos.playRingToneVibrate(this);
            icDialogos.showInformacion(this, "El c\u00f3digo leido NO TIENE FORMATO de Albar\u00e1n. " + BarCode);
            return;
        }

        boolean ExisteAlbaran = db.albaranExiste(idAlbaran);
        if (!ExisteAlbaran) {
            icDialogos.playRingToneVibrate(this);
            icDialogos.showInformacion(this, "El albar\u00e1n " + idAlbaran + " no existe.");
            return;
        }

        doAlbaran(idAlbaran);
    }

    /**
     * Relies on adAlbaranes having been created by showAlbaranes. changeCursor closes the previous
     * cursor.
     */
    private void refreshAlbaranes() {
        Cursor myCursor = db.selectAlbaranes(estadoActual);
        adAlbaranes.changeCursor(myCursor);
        adAlbaranes.notifyDataSetChanged();
    }

    /**
     * Returns the scanned text unchanged, so doAlbaranQr parses the raw QR contents.
     */
    private String codigoQrIdAlbaran(String codigoQr) {
        return codigoQr;
    }

}
