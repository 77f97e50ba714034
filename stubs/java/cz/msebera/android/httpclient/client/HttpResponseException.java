// Stand-in for cz.msebera httpclient 4.3 (client.HttpResponseException), real name.
package cz.msebera.android.httpclient.client;

import java.io.IOException;

/**
 * Direct IOException subclass; the library's extends ClientProtocolException.
 */
public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
