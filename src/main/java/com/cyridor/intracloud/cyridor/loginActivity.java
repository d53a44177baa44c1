/*
 * Asks the server whether a driver's name and password are valid by sending them as Basic auth on
 * a GET to the login endpoint. Nothing is stored until the server answers with success, so a
 * failed attempt leaves any earlier saved credentials as they were.
 */
package com.cyridor.intracloud.cyridor;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Driver sign-in, checked by the server. Returns RESULT_OK only on a valid sign-in, whose
 * credentials are then kept for the later requests.
 */
public class loginActivity extends AppCompatActivity {

    private choferesDataSource db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        db = new choferesDataSource(this);
        db.open();

        findViewById(R.id.btnEntrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    private void doLogin() {
        final String usuario = ((EditText) findViewById(R.id.edtUsuario)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();

        // Blank fields are refused before any request; the name is trimmed but the password is
        // taken exactly as typed.
        if (usuario.equals("") || password.equals("")) {
            icDialogos.showSnackBarLargo(findViewById(android.R.id.content), "Introduzca el conductor y la contrase\u00f1a.");
            return;
        }

        // 20-second timeout and no retries; the stored credentials this client starts with are
        // replaced just below by the typed ones.
        AsyncHttpClient client = icHttp.doAsyncHttpClient(this, 20, 0);
        client.setBasicAuth(usuario, password, true);
        client.get(this, db.getApiBase() + "login", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // icHttp reads these two keys for every later client.
                db.setConfiguracion("USUARIO", usuario);
                db.setConfiguracion("PASSWORD", password);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // 401 means the server rejected the pair; any other failure is shown as a
                // connection problem, with the exception text.
                if (statusCode == 401) {
                    icDialogos.showSnackBarLargo(findViewById(android.R.id.content), "Conductor o contrase\u00f1a incorrectos.");
                } else {
                    icDialogos.showToastLargo(getApplicationContext(), "Revise su conexi\u00f3n a internet. \r" + e.toString());
                }
            }
        });
    }
}
