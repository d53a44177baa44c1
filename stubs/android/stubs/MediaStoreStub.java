// Stand-in for the device's MediaStore (the "media" content provider), for running the app under
// Robolectric, which has none. insert() reserves a JPEG path in the app's files folder and query()
// answers that path in the DATA column, as the device's provider does for the camera's output.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStub extends ContentProvider {

    private final List<String> rutas = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File carpeta = new File(getContext().getFilesDir(), "DCIM");
        carpeta.mkdirs();
        rutas.add(new File(carpeta, "IMG_" + (rutas.size() + 1) + ".jpg").getPath());
        return ContentUris.withAppendedId(uri, rutas.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{rutas.get((int) ContentUris.parseId(uri) - 1)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
