// Stand-in for cz.msebera httpclient's HttpResponseException under its obfuscated name; the HTTP client stand-in always throws this type.
package cz.msebera.a.a.b;

import cz.msebera.android.httpclient.client.HttpResponseException;

public class k extends HttpResponseException {
    public k(int statusCode, String message) {
        super(statusCode, message);
    }

    /** The status code. */
    public int a() {
        return getStatusCode();
    }
}
