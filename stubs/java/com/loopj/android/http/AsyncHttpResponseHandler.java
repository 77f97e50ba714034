// Stand-in for loopj android-async-http 1.4.9 AsyncHttpResponseHandler: callbacks run on the Looper of the
// thread that built the handler, or inline in synchronous mode (no Looper, or SyncHttpClient).
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import cz.msebera.a.a.b.k;
import cz.msebera.a.a.e_2;

/**
 * Only start, response or failure, and finish are sent; loopj's handler also has progress, retry
 * and cancel messages.
 */
public abstract class AsyncHttpResponseHandler implements h {
    private final Looper looper = Looper.myLooper();
    private Handler handler;
    private boolean useSynchronousMode;

    public AsyncHttpResponseHandler() {
        setUseSynchronousMode(false);
    }

    public void setUseSynchronousMode(boolean sync) {
        if (!sync && looper == null) sync = true;
        handler = sync ? null : new Handler(looper);
        useSynchronousMode = sync;
    }

    protected void postRunnable(Runnable r) {
        if (useSynchronousMode || handler == null) r.run();
        else handler.post(r);
    }

    public void onStart() { }

    public void onFinish() { }

    public final void sendStartMessage() {
        postRunnable(this::onStart);
    }

    public final void sendFinishMessage() {
        postRunnable(this::onFinish);
    }

    public void sendResponseMessage(int statusCode, String reasonPhrase, e_2[] headers, byte[] body) {
        if (statusCode >= 300) sendFailureMessage(statusCode, headers, body, new k(statusCode, reasonPhrase));
        else sendSuccessMessage(statusCode, headers, body);
    }

    public final void sendSuccessMessage(int statusCode, e_2[] headers, byte[] body) {
        postRunnable(() -> deliverSuccess(statusCode, headers, body));
    }

    public final void sendFailureMessage(int statusCode, e_2[] headers, byte[] body, Throwable error) {
        postRunnable(() -> deliverFailure(statusCode, headers, body, error));
    }

    abstract void deliverSuccess(int statusCode, e_2[] headers, byte[] body);

    abstract void deliverFailure(int statusCode, e_2[] headers, byte[] body, Throwable error);
}
