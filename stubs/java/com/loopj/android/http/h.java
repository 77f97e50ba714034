// Stand-in for loopj android-async-http's ResponseHandlerInterface (obfuscated name h): what the client calls on a handler.
package com.loopj.android.http;

import cz.msebera.a.a.e_2;

public interface h {
    void sendStartMessage();
    void sendFinishMessage();
    /** A complete HTTP response; the handler decides between success and failure. */
    void sendResponseMessage(int statusCode, String reasonPhrase, e_2[] headers, byte[] body);
    void sendFailureMessage(int statusCode, e_2[] headers, byte[] body, Throwable error);
    void setUseSynchronousMode(boolean sync);
}
