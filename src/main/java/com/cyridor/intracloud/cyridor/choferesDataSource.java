/*
 * Keeps the driver app's local data in one SQLite file and moves it to and from the server.
 * procesarDatos loads a downloaded day inside one transaction. Screens then read albaranes,
 * photos, work-record questions and survey rows through cursors, and record answers with small
 * updates. enviarAlbaranes posts each finished albaran and tracks its upload in the enviado
 * column: 0 to send, -1 in flight, 1 taken. Child rows in fotos, registro and encuesta point at
 * their albaran through idalbaran, which equals the albaran's _id, and open must run before any
 * other call.
 */
package com.cyridor.intracloud.cyridor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's SQLite database: settings, the day's albaranes with their photos, work record and
 * surveys, the failed-delivery reasons, and the upload of finished albaranes.
 */
public class choferesDataSource {

    /** Albaran cursors are told of a change through this URI, so the lists requery by themselves. */
    private static final Uri URI_ALBARANES = Uri.parse("content://" + BuildConfig.APPLICATION_ID + "/albaranes");

    /**
     * Runs in order when the database file is first created; the two configuracion rows give the
     * photo settings their starting values. estadoEntrega holds an eEstadoAlbaran ordinal, enviado
     * the upload state, and in registro respuesta stays -1 until answered.
     */
    private static final String[] ESQUEMA = {
            "CREATE TABLE configuracion (clave TEXT PRIMARY KEY, valor TEXT)",
            "INSERT INTO configuracion VALUES ('IMAGE_QUALITY', '80'), ('IMAGE_ROTATE', '0')",
            "CREATE TABLE albaranes (_id INTEGER PRIMARY KEY, idalbaran TEXT, orden INTEGER, idbeneficiario INTEGER,"
                    + " comidas INTEGER, beneficiario TEXT, direccion TEXT, codigopostal TEXT, poblacion TEXT,"
                    + " telefono1 TEXT DEFAULT '', telefono2 TEXT DEFAULT '', movil TEXT DEFAULT '', familiar TEXT DEFAULT '',"
                    + " idalbaranfamiliar TEXT DEFAULT '', nacimiento TEXT DEFAULT '', estadoEntrega INTEGER DEFAULT 0,"
                    + " motivonoentrega TEXT DEFAULT '', codigoqr INTEGER DEFAULT 0, comidaentregada INTEGER DEFAULT 0,"
                    + " horainicio TEXT DEFAULT '', horaentrega TEXT DEFAULT '', latitud REAL DEFAULT 0,"
                    + " longitud REAL DEFAULT 0, enviado INTEGER DEFAULT 0)",
            "CREATE TABLE fotos (_id INTEGER PRIMARY KEY AUTOINCREMENT, idalbaran TEXT, descripcion TEXT, cuando TEXT,"
                    + " foto TEXT DEFAULT '', uri TEXT DEFAULT '')",
            "CREATE TABLE registro (_id INTEGER PRIMARY KEY AUTOINCREMENT, idalbaran TEXT, idpregunta INTEGER,"
                    + " pregunta TEXT, respuesta INTEGER DEFAULT -1, foto_si INTEGER DEFAULT 0, foto_no INTEGER DEFAULT 0,"
                    + " foto_respuesta TEXT DEFAULT '', pregunta_si TEXT DEFAULT '', pregunta_no TEXT DEFAULT '',"
                    + " pregunta_si_opciones TEXT DEFAULT '', pregunta_no_opciones TEXT DEFAULT '',"
                    + " pregunta_respuesta TEXT DEFAULT '', observacion_si INTEGER DEFAULT 0,"
                    + " observacion_no INTEGER DEFAULT 0, observacion_respuesta TEXT DEFAULT '')",
            "CREATE TABLE encuesta (_id INTEGER PRIMARY KEY AUTOINCREMENT, idalbaran TEXT, idalbaranrespuestas INTEGER,"
                    + " idpregunta INTEGER DEFAULT 0, idrespuesta INTEGER DEFAULT 0, nivel INTEGER,"
                    + " seleccionada INTEGER DEFAULT 0, orden INTEGER, texto TEXT)",
            "CREATE TABLE motivos (_id INTEGER PRIMARY KEY, motivo TEXT)"
    };

    /** The albaran with its relative's state, 0 (pending) when the relative has no albaran today. */
    private static final String SELECT_ALBARAN = "SELECT a.*, IFNULL(f.estadoEntrega, 0) AS estadofamiliar"
            + " FROM albaranes a LEFT JOIN albaranes f ON f._id = a.idalbaranfamiliar";

    private final Context context;
    private final SQLiteOpenHelper dbHelper;
    /**
     * Null until open is called; every query method reads it.
     */
    private SQLiteDatabase database;

    public choferesDataSource(Context context) {
        this.context = context;
        // onCreate runs ESQUEMA only when choferes.db does not exist yet.
        dbHelper = new SQLiteOpenHelper(context, "choferes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : ESQUEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    // Configuracion

    public String getConfiguracion(String clave, String porDefecto) {
        // IFNULL over a subquery returns porDefecto both when the key has no row and when its
        // valor is NULL; for example, an unset API_BASE read through the one-argument overload
        // gives "".
        return DatabaseUtils.stringForQuery(database,
                "SELECT IFNULL((SELECT valor FROM configuracion WHERE clave = ?), ?)", new String[]{clave, porDefecto});
    }

    public String getConfiguracion(String clave) {
        return getConfiguracion(clave, "");
    }

    public void setConfiguracion(String clave, String valor) {
        ContentValues values = new ContentValues();
        values.put("clave", clave);
        values.put("valor", valor);
        // clave is the primary key, so REPLACE overwrites an existing setting instead of failing:
        // saving IMAGE_QUALITY as 90 swaps out the stored 80.
        database.insertWithOnConflict("configuracion", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The server address, ending in '/'. */
    public String getApiBase() {
        // Read on every call, so an address saved in the settings screen applies to the next
        // request.
        return getConfiguracion("API_BASE");
    }

    // Albaranes

    public Cursor selectAlbaranes(eEstadoAlbaran estado) {
        // Filters on the state's ordinal and sorts by the route order; the notification URI lets
        // marcarEnviado and albaranesNoSincronizadosResetEnviando refresh open lists.
        Cursor c = database.rawQuery(SELECT_ALBARAN + " WHERE a.estadoEntrega = ? ORDER BY a.orden", new String[]{estado(estado)});
        c.setNotificationUri(context.getContentResolver(), URI_ALBARANES);
        return c;
    }

    public int albaranesCuantosEstado(eEstadoAlbaran estado) {
        return contar("SELECT COUNT(*) FROM albaranes WHERE estadoEntrega = ?", estado(estado));
    }

    public boolean albaranExiste(String idAlbaran) {
        // Matches _id, which procesarDatos sets to the albaran's idalbaran.
        return contar("SELECT COUNT(*) FROM albaranes WHERE _id = ?", idAlbaran) > 0;
    }

    public cAlbaran albaranDatos(String idAlbaran) {
        Cursor c = database.rawQuery(SELECT_ALBARAN + " WHERE a._id = ?", new String[]{idAlbaran});
        // The id must exist: with no row the cursor has no current position and the first column
        // read throws.
        c.moveToFirst();

        cAlbaran oAlbaran = new cAlbaran();
        oAlbaran.idAlbaran = texto(c, "idalbaran");
        oAlbaran.idBeneficiario = entero(c, "idbeneficiario");
        oAlbaran.Comidas = entero(c, "comidas");
        oAlbaran.Beneficiario = texto(c, "beneficiario");
        oAlbaran.Direccion = texto(c, "direccion");
        oAlbaran.CodigoPostal = texto(c, "codigopostal");
        oAlbaran.Poblacion = texto(c, "poblacion");
        oAlbaran.Telefono1 = texto(c, "telefono1");
        oAlbaran.Telefono2 = texto(c, "telefono2");
        oAlbaran.Movil = texto(c, "movil");
        oAlbaran.Familiar = texto(c, "familiar");
        oAlbaran.estadoFamiliar = entero(c, "estadofamiliar");
        oAlbaran.sNacimiento = texto(c, "nacimiento");
        // When parsing fails, the birth date is treated as unknown: sNacimiento becomes "" and
        // dNacimiento stays null.
        try {
            if (!oAlbaran.sNacimiento.equals("")) {
                oAlbaran.dNacimiento = new SimpleDateFormat("yyyy-MM-dd").parse(oAlbaran.sNacimiento);
            }
        } catch (java.text.ParseException e) {
            oAlbaran.sNacimiento = "";
        }
        // The stored ordinal indexes the enum directly, so 2 gives ENTREGA_FALLIDA; a value
        // outside 0 to 2 throws.
        oAlbaran.EstadoEntrega = eEstadoAlbaran.values()[entero(c, "estadoEntrega")];
        oAlbaran.motivoNoEntrega = texto(c, "motivonoentrega");
        oAlbaran.codigoQrClienteLeido = entero(c, "codigoqr");
        // Only 1 counts as delivered.
        oAlbaran.comidaEntregada = entero(c, "comidaentregada") == 1;
        oAlbaran.horaInicio = texto(c, "horainicio");
        oAlbaran.horaEntrega = texto(c, "horaentrega");
        c.close();

        return oAlbaran;
    }

    /** Stores the albaran's changes, which then have to be synced again. */
    public void albaranActualizar(cAlbaran oAlbaran) {
        // Only the delivery fields are written; the beneficiary data from the download stays as
        // loaded.
        ContentValues values = new ContentValues();
        values.put("estadoEntrega", oAlbaran.EstadoEntrega.ordinal());
        values.put("motivonoentrega", oAlbaran.motivoNoEntrega);
        values.put("codigoqr", oAlbaran.codigoQrClienteLeido);
        values.put("comidaentregada", oAlbaran.comidaEntregada ? 1 : 0);
        values.put("horainicio", oAlbaran.horaInicio);
        values.put("horaentrega", oAlbaran.horaEntrega);
        // Resetting enviado to 0 puts the albaran back in enviarAlbaranes' queue, even if it had
        // been sent already.
        values.put("enviado", 0);
        database.update("albaranes", values, "_id = ?", new String[]{oAlbaran.idAlbaran});
    }

    /**
     * Stores where the delivery was made; enviarAlbaranes sends these columns with the rest of the
     * row. enviado is not touched here.
     */
    public void albaranGPS(String idAlbaran, double latitud, double longitud) {
        ContentValues values = new ContentValues();
        values.put("latitud", latitud);
        values.put("longitud", longitud);
        database.update("albaranes", values, "_id = ?", new String[]{idAlbaran});
    }

    /** Finished albaranes that the server has not taken yet. */
    public int albaranesNoSincronizados() {
        // enviado <> 1 also counts rows at -1 that are still being posted, so the number drops
        // only once the server has answered with success.
        return contar("SELECT COUNT(*) FROM albaranes WHERE estadoEntrega > 0 AND enviado <> 1");
    }

    public void albaranesNoSincronizadosResetEnviando() {
        // Turns in-flight marks back to 0 so enviarAlbaranes picks those albaranes again, such as
        // rows left at -1 when no answer ever arrived.
        database.execSQL("UPDATE albaranes SET enviado = 0 WHERE enviado = -1");
        context.getContentResolver().notifyChange(URI_ALBARANES, null);
    }

    /**
     * Sends each finished, unsent albaran with its answers and photo files. It is marked -1 while
     * sending, then 1 when the server took it or 0 when it failed.
     */
    public void enviarAlbaranes() {
        // 60-second timeout and one retry, with the stored driver credentials.
        AsyncHttpClient client = icHttp.doAsyncHttpClient(context, 60, 1);
        // Only rows at enviado 0: rows at -1 are already being posted and are not sent twice.
        Cursor c = database.rawQuery("SELECT * FROM albaranes WHERE estadoEntrega > 0 AND enviado = 0", null);
        while (c.moveToNext()) {
            final String idAlbaran = texto(c, "idalbaran");
            RequestParams params = new RequestParams();
            // Forced multipart keeps the request the same shape whether or not any photo file is
            // attached.
            params.setForceMultipartEntityContentType(true);
            params.put("idalbaran", idAlbaran);
            try {
                JSONObject datos = new JSONObject();
                // filaJson reads every column as text, so numbers such as latitud reach the server
                // as strings.
                datos.put("albaran", filaJson(c));
                datos.put("fotos", filasJson("SELECT descripcion, cuando, foto FROM fotos WHERE idalbaran = ?", idAlbaran));
                datos.put("registro", filasJson("SELECT idpregunta, respuesta, foto_respuesta, pregunta_respuesta,"
                        + " observacion_respuesta FROM registro WHERE idalbaran = ?", idAlbaran));
                // Only the selected survey answers are sent.
                datos.put("encuesta", filasJson("SELECT idalbaranrespuestas, idpregunta, idrespuesta FROM encuesta"
                        + " WHERE idalbaran = ? AND seleccionada = 1", idAlbaran));
                params.put("datos", datos.toString());

                // Photo paths come from both fotos and the work-record answers, skipping empty and
                // cancelled ("-") entries. Each file is attached as foto0, foto1 and so on, by
                // cursor position.
                Cursor f = database.rawQuery("SELECT foto FROM fotos WHERE idalbaran = ? AND foto NOT IN ('', '-')"
                        + " UNION ALL SELECT foto_respuesta FROM registro WHERE idalbaran = ? AND foto_respuesta <> ''",
                        new String[]{idAlbaran, idAlbaran});
                while (f.moveToNext()) {
                    params.put("foto" + f.getPosition(), new File(f.getString(0)));
                }
                f.close();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            // Marked before the post goes out, so a second call made while this one is pending
            // does not select it.
            marcarEnviado(idAlbaran, -1);
            // The callbacks run later, after the loop and c.close(); they use only the captured
            // idAlbaran.
            client.post(context, getApiBase() + "albaran", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    marcarEnviado(idAlbaran, 1);
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failure returns the row to 0, so the next call retries it.
                    marcarEnviado(idAlbaran, 0);
                }
            });
        }
        c.close();
    }

    private void marcarEnviado(String idAlbaran, int enviado) {
        ContentValues values = new ContentValues();
        values.put("enviado", enviado);
        database.update("albaranes", values, "_id = ?", new String[]{idAlbaran});
        // Lists that show the upload state requery on this notification.
        context.getContentResolver().notifyChange(URI_ALBARANES, null);
    }

    /** Clears the day's albaranes with their photos, work record and surveys. */
    public void finalizarDia() {
        // configuracion and motivos are kept; only the day's four tables are emptied.
        for (String tabla : new String[]{"albaranes", "fotos", "registro", "encuesta"}) {
            database.delete(tabla, null, null);
        }
    }

    /**
     * Stores a downloaded day: the failed-delivery reasons replace the old ones, and each albaran
     * not stored yet is added with its photos, work record and survey rows. Returns how many
     * albaranes were new.
     */
    public int procesarDatos(JSONObject datos) throws JSONException {
        int nuevos = 0;
        // One transaction: if a key is missing or any insert fails, the exception leaves
        // setTransactionSuccessful uncalled and everything is rolled back, including the deletion
        // of the old motivos.
        database.beginTransaction();
        try {
            JSONArray motivos = datos.getJSONArray("motivos");
            // The reasons are replaced as a whole on each download.
            database.delete("motivos", null, null);
            for (int i = 0; i < motivos.length(); i++) {
                insertar("motivos", motivos.getJSONObject(i), null);
            }

            JSONArray albaranes = datos.getJSONArray("albaranes");
            for (int i = 0; i < albaranes.length(); i++) {
                JSONObject albaran = albaranes.getJSONObject(i);
                String idAlbaran = albaran.getString("idalbaran");
                // Albaranes already stored are left as the driver changed them, and their child
                // rows are not loaded again. The check runs on the same connection, so a repeated
                // id later in the same download is skipped too.
                if (albaranExiste(idAlbaran)) continue;

                // The albaran's id becomes its _id, which the familiar join and every child lookup
                // match on; as an INTEGER PRIMARY KEY column it takes only integer values.
                albaran.put("_id", idAlbaran);
                // insertar leaves out the nested fotos, registro and encuesta arrays, which are
                // loaded just below.
                insertar("albaranes", albaran, null);
                for (String tabla : new String[]{"fotos", "registro", "encuesta"}) {
                    JSONArray filas = albaran.optJSONArray(tabla);
                    // optJSONArray gives null for a missing array, and then no rows are inserted.
                    for (int j = 0; filas != null && j < filas.length(); j++) {
                        insertar(tabla, filas.getJSONObject(j), idAlbaran);
                    }
                }
                nuevos++;
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // With 5 albaranes in the download and 2 already stored, this returns 3.
        return nuevos;
    }

    /** Inserts the object's plain values as columns of the same names; arrays are left out. */
    private void insertar(String tabla, JSONObject fila, String idAlbaran) throws JSONException {
        // Every key must name a column of tabla, or insertOrThrow throws and, inside
        // procesarDatos, rolls back the whole download. Values go in as text; SQLite's column
        // affinity turns numeric text into numbers for INTEGER and REAL columns.
        ContentValues values = new ContentValues();
        Iterator<String> claves = fila.keys();
        while (claves.hasNext()) {
            String clave = claves.next();
            Object valor = fila.get(clave);
            if (!(valor instanceof JSONArray)) {
                values.put(clave, valor.toString());
            }
        }
        if (idAlbaran != null) {
            // Child rows are linked to their albaran here, overriding any idalbaran key in the
            // object.
            values.put("idalbaran", idAlbaran);
        }
        database.insertOrThrow(tabla, null, values);
    }

    public Cursor motivosNoEntrega() {
        // Includes _id, which a CursorAdapter needs to back a list with this cursor.
        return database.rawQuery("SELECT _id, motivo FROM motivos ORDER BY _id", null);
    }

    // Familiar

    /** The relative's albaran id once that albaran is delivered, else "". */
    public String familiarFinalizado(String idAlbaran) {
        // The inner query yields no row when there is no relative or when the relative's albaran
        // is not ENTREGADO, and IFNULL turns that into "".
        return DatabaseUtils.stringForQuery(database, "SELECT IFNULL((SELECT f.idalbaran FROM albaranes a"
                + " JOIN albaranes f ON f._id = a.idalbaranfamiliar WHERE a._id = ? AND f.estadoEntrega = ?), '')",
                new String[]{idAlbaran, estado(eEstadoAlbaran.ENTREGADO)});
    }

    /** Copies the relative's photos and work-record answers onto this albaran's matching rows. */
    public void albaranClonar(String idAlbaran, String idAlbaranFamiliar) {
        // Photos match on descripcion and cuando and take foto and uri. Work-record rows match on
        // idpregunta and take the answer with its photo, follow-up answer and observation.
        clonar("SELECT descripcion, cuando, foto, uri FROM fotos", 2, "fotos", idAlbaran, idAlbaranFamiliar);
        clonar("SELECT idpregunta, respuesta, foto_respuesta, pregunta_respuesta, observacion_respuesta FROM registro",
                1, "registro", idAlbaran, idAlbaranFamiliar);
    }

    /**
     * For each of the relative's rows, the columns after the first claves ones are written to this
     * albaran's rows that have the same values in those first columns.
     */
    private void clonar(String select, int claves, String tabla, String idAlbaran, String idAlbaranFamiliar) {
        // Column names are known before the first moveToNext, so the WHERE clause is built once;
        // for fotos it reads "idalbaran = ? AND descripcion = ? AND cuando = ?".
        Cursor c = database.rawQuery(select + " WHERE idalbaran = ?", new String[]{idAlbaranFamiliar});
        StringBuilder donde = new StringBuilder("idalbaran = ?");
        for (int i = 0; i < claves; i++) {
            donde.append(" AND ").append(c.getColumnName(i)).append(" = ?");
        }
        // Updates only: a relative's row with no matching row on this albaran is dropped, and no
        // rows are added.
        while (c.moveToNext()) {
            String[] args = new String[claves + 1];
            args[0] = idAlbaran;
            ContentValues values = new ContentValues();
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (i < claves) {
                    // args[0] is this albaran, then come the key values in select order.
                    args[i + 1] = c.getString(i);
                } else {
                    values.put(c.getColumnName(i), c.getString(i));
                }
            }
            database.update(tabla, values, donde.toString(), args);
        }
        c.close();
    }

    // Fotos

    public int fotosCuantas(String idAlbaran, eCuando cuando) {
        // cuando is stored as the eCuando name, not its ordinal.
        return contar("SELECT COUNT(*) FROM fotos WHERE idalbaran = ? AND cuando = ?", idAlbaran, cuando.name());
    }

    /** Photos still to take: a cancelled one ("-") counts as done. */
    public int fotosCuantasFalta(String idAlbaran, eCuando cuando) {
        // foto = '' marks a photo not taken yet.
        return contar("SELECT COUNT(*) FROM fotos WHERE idalbaran = ? AND cuando = ? AND foto = ''", idAlbaran, cuando.name());
    }

    public Cursor selectFotosAntes(String idAlbaran) {
        // Everything not AL_FINAL, so INDIFERENTE photos are listed with the start-of-visit ones.
        return database.rawQuery("SELECT _id, descripcion, foto FROM fotos WHERE idalbaran = ? AND cuando <> ? ORDER BY _id",
                new String[]{idAlbaran, eCuando.AL_FINAL.name()});
    }

    public Cursor selectFotosDespues(String idAlbaran) {
        return database.rawQuery("SELECT _id, descripcion, foto FROM fotos WHERE idalbaran = ? AND cuando = ? ORDER BY _id",
                new String[]{idAlbaran, eCuando.AL_FINAL.name()});
    }

    public void setPhoto(long idFoto, String foto, Uri uri) {
        ContentValues values = new ContentValues();
        values.put("foto", foto);
        // A null uri is stored as "", in keeping with the column's '' default.
        values.put("uri", uri == null ? "" : uri.toString());
        database.update("fotos", values, "_id = ?", new String[]{String.valueOf(idFoto)});
    }

    // Registro de faena

    public Cursor registroPreguntasVivas(String idAlbaran) {
        return database.rawQuery("SELECT * FROM registro WHERE idalbaran = ? ORDER BY _id", new String[]{idAlbaran});
    }

    public int respuestaEstadoActual(int idRegistro) {
        // contar returns the first column of the first row, here the answer itself: -1 unanswered,
        // 1 yes, 0 no.
        return contar("SELECT respuesta FROM registro WHERE _id = ?", String.valueOf(idRegistro));
    }

    public void registroRespuestaSi(int idRegistro) {
        // YES is 1; registroFinalizado reads 1 through the *_si columns.
        registroRespuesta(idRegistro, 1);
    }

    public void registroRespuestaNo(int idRegistro) {
        // NO is 0, which registroFinalizado reads through the *_no columns.
        registroRespuesta(idRegistro, 0);
    }

    /** A new YES/NO answer clears the photo, follow-up answer and observation of the old one. */
    private void registroRespuesta(int idRegistro, int respuesta) {
        ContentValues values = new ContentValues();
        values.put("respuesta", respuesta);
        values.put("foto_respuesta", "");
        values.put("pregunta_respuesta", "");
        values.put("observacion_respuesta", "");
        registroActualizar(idRegistro, values);
    }

    public void registroFoto(long idRegistro, String foto, Uri uri) {
        registroActualizar(idRegistro, "foto_respuesta", foto);
    }

    public void registroPreguntaRespuesta(int idRegistro, String respuesta) {
        registroActualizar(idRegistro, "pregunta_respuesta", respuesta);
    }

    public void registroObservacionRespuesta(int idRegistro, String observacion) {
        registroActualizar(idRegistro, "observacion_respuesta", observacion);
    }

    private void registroActualizar(long idRegistro, String columna, String valor) {
        ContentValues values = new ContentValues();
        values.put(columna, valor);
        registroActualizar(idRegistro, values);
    }

    private void registroActualizar(long idRegistro, ContentValues values) {
        database.update("registro", values, "_id = ?", new String[]{String.valueOf(idRegistro)});
    }

    /**
     * Every row is answered, with the photo, follow-up answer and observation that its answer
     * asks for (respuesta 1 reads the *_si columns, any other the *_no ones).
     */
    public boolean registroFinalizado(String idAlbaran) {
        // Counts the rows still missing something and is true when there are none. AND binds
        // tighter than OR, so each check pairs a required flag with its empty answer. For example,
        // respuesta 0 with foto_no 1 and foto_respuesta '' is counted, and respuesta -1 is always
        // counted.
        return contar("SELECT COUNT(*) FROM registro WHERE idalbaran = ? AND (respuesta = -1"
                + " OR (CASE respuesta WHEN 1 THEN foto_si ELSE foto_no END) = 1 AND foto_respuesta = ''"
                + " OR IFNULL(CASE respuesta WHEN 1 THEN pregunta_si ELSE pregunta_no END, '') <> '' AND pregunta_respuesta = ''"
                + " OR (CASE respuesta WHEN 1 THEN observacion_si ELSE observacion_no END) = 1 AND observacion_respuesta = '')",
                idAlbaran) == 0;
    }

    // Encuestas

    public int preguntaCuantas(String idAlbaran) {
        // nivel 2 rows are the questions; their answers are the nivel 3 rows.
        return contar("SELECT COUNT(*) FROM encuesta WHERE idalbaran = ? AND nivel = 2", idAlbaran);
    }

    public Cursor selectPreguntasLayout(String idAlbaran) {
        // Sorted by idalbaranrespuestas, then orden, the order in which the screen lays the rows
        // out.
        return database.rawQuery("SELECT _id, idalbaranrespuestas, idpregunta, idrespuesta, nivel, seleccionada, orden, texto"
                + " FROM encuesta WHERE idalbaran = ? ORDER BY idalbaranrespuestas, orden", new String[]{idAlbaran});
    }

    /**
     * The tapped answer (nivel 3) becomes its question's one selected answer. A tap on a title or
     * question row changes nothing.
     */
    public void encuestaRespuesta(long idFila, long idAlbaranRespuestas, long idRespuesta) {
        // (idrespuesta = ?) evaluates to 1 or 0, so one statement selects the tapped answer and
        // clears the other answers of its question. With answers 7, 8 and 9, tapping 8 gives row 8
        // a 1 and rows 7 and 9 a 0. The subquery is NULL for a row that is not nivel 3, and
        // idpregunta = NULL matches nothing.
        database.execSQL("UPDATE encuesta SET seleccionada = (idrespuesta = ?) WHERE nivel = 3 AND idalbaranrespuestas = ?"
                + " AND idpregunta = (SELECT idpregunta FROM encuesta WHERE _id = ? AND nivel = 3)",
                new Object[]{idRespuesta, idAlbaranRespuestas, idFila});
    }

    /** Survey questions with no answer selected. */
    public int encuestasCuantasFalta(String idAlbaran) {
        // A question counts when no nivel 3 row with the same idalbaranrespuestas and idpregunta
        // is selected.
        return contar("SELECT COUNT(*) FROM encuesta p WHERE p.idalbaran = ? AND p.nivel = 2 AND NOT EXISTS"
                + " (SELECT 1 FROM encuesta r WHERE r.idalbaranrespuestas = p.idalbaranrespuestas"
                + " AND r.idpregunta = p.idpregunta AND r.nivel = 3 AND r.seleccionada = 1)", idAlbaran);
    }

    // Ayudas

    private int contar(String sql, String... args) {
        // Reads the first column of the first row as a long and narrows it to int.
        return (int) DatabaseUtils.longForQuery(database, sql, args);
    }

    private static String estado(eEstadoAlbaran estado) {
        // ENTREGADO becomes "1".
        return String.valueOf(estado.ordinal());
    }

    private static String texto(Cursor c, String columna) {
        // getColumnIndexOrThrow makes a misspelled column name throw instead of reading a missing
        // index.
        return c.getString(c.getColumnIndexOrThrow(columna));
    }

    private static int entero(Cursor c, String columna) {
        return c.getInt(c.getColumnIndexOrThrow(columna));
    }

    private static JSONObject filaJson(Cursor c) throws JSONException {
        JSONObject fila = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Every value is read with getString, so numbers go out as strings.
            fila.put(c.getColumnName(i), c.getString(i));
        }
        return fila;
    }

    private JSONArray filasJson(String sql, String idAlbaran) throws JSONException {
        JSONArray filas = new JSONArray();
        // Each query must have exactly one ? for the albaran id.
        Cursor c = database.rawQuery(sql, new String[]{idAlbaran});
        while (c.moveToNext()) {
            filas.put(filaJson(c));
        }
        c.close();
        return filas;
    }
}
