package com.cyridor.intracloud.cyridor;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

class icHttp {

    /**
     * The client every request goes through, carrying the signed-in driver's credentials as
     * preemptive Basic auth. timeout is in seconds.
     */
    public static AsyncHttpClient doAsyncHttpClient(Context context, int timeout, int reintentos) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeout * 1000);
        client.setMaxRetriesAndTimeout(reintentos, timeout * 1000);

        choferesDataSource db = new choferesDataSource(context);
        db.open();
        client.setBasicAuth(db.getConfiguracion("USUARIO", ""), db.getConfiguracion("PASSWORD", ""), true);
        db.close();

        return client;
    }
}
