// Stand-in for loopj android-async-http 1.4.9 SyncHttpClient: the request and all callbacks run on the calling thread.
package com.loopj.android.http;

import cz.msebera.a.a.e_2;
import cz.msebera.a.a.k_2;

public class SyncHttpClient extends AsyncHttpClient {
    public SyncHttpClient() {
        super();
    }

    @Override
    protected void sendRequest(String method, String url, e_2[] headers, k_2 entity, String contentType, h responseHandler) {
        responseHandler.setUseSynchronousMode(true);
        execute(method, url, headers, entity, contentType, responseHandler);
    }
}
