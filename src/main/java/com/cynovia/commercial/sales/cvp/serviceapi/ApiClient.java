package com.cynovia.commercial.sales.cvp.serviceapi;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.cynovia.commercial.sales.cvp.AppConfig;

import java.security.KeyStore;

/**
 * Holds the shared HTTP clients, one for looper threads and one for
 * background threads, both using certificate pinning once initialized.
 */
public final class ApiClient {

    private static AsyncHttpClient mainClient = new AsyncHttpClient();
    private static SyncHttpClient backgroundClient = new SyncHttpClient();

    static {
        mainClient.a();
        backgroundClient.a();
    }

    /**
     * Until this runs, or if it fails, both clients keep their previous socket factory. Failures
     * are swallowed and printed only in debug mode. The key store starts empty, so the bundled
     * certificate is its only entry.
     */
    public static void initialize(Context context) {
        // Sets the pinned socket factory on both clients.
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            PinnedSocketFactory socketFactory = new PinnedSocketFactory(context, keyStore);
            mainClient.a(socketFactory);
            backgroundClient.a(socketFactory);
        } catch (Exception e) {
            if (AppConfig.debugMode) {
                e.printStackTrace();
            }
        }
    }

    public static AsyncHttpClient getClient() {
        // Threads without a Looper get the synchronous client, because the async client delivers
        // its callbacks through the calling thread's Looper.
        return Looper.myLooper() == null ? backgroundClient : mainClient;
    }

}
