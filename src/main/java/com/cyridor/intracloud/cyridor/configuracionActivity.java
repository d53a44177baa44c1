/*
 * Lets the driver edit three settings kept in configuracion: the server base that every request
 * URL is built on, and the photo quality and rotation values. The fields start from the stored
 * values. Saving writes all three at once and returns RESULT_OK, so the caller can act on the new
 * settings.
 */
package com.cyridor.intracloud.cyridor;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings the app reads: the server address, and the quality and rotation of the photos.
 */
public class configuracionActivity extends AppCompatActivity {

    private choferesDataSource db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);

        db = new choferesDataSource(this);
        db.open();

        final EditText edtApiBase = findViewById(R.id.edtApiBase);
        final EditText edtCalidad = findViewById(R.id.edtCalidad);
        final EditText edtRotacion = findViewById(R.id.edtRotacion);
        edtApiBase.setText(db.getApiBase());
        edtCalidad.setText(db.getConfiguracion("IMAGE_QUALITY"));
        edtRotacion.setText(db.getConfiguracion("IMAGE_ROTATE"));

        findViewById(R.id.btnGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the address is trimmed, so stray spaces cannot break the URLs built by
                // appending endpoint names.
                db.setConfiguracion("API_BASE", edtApiBase.getText().toString().trim());
                db.setConfiguracion("IMAGE_QUALITY", edtCalidad.getText().toString());
                db.setConfiguracion("IMAGE_ROTATE", edtRotacion.getText().toString());
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
