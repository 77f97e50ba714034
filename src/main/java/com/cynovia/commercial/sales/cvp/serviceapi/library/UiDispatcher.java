/*
 * Posts the onPrimary or onSecondary callback to run later on the Handler's thread. The
 * no-argument Handler binds to the Looper of the thread that constructs the dispatcher, so it must
 * be created on the thread meant to run these callbacks.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.library;

import android.os.Handler;

public abstract class UiDispatcher {
    private Handler handler = new Handler();

    protected abstract void onSecondary();

    protected abstract void onPrimary();

    public final void postPrimary() {

        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                UiDispatcher.this.onPrimary();
            }
        });
    }

    public final void postSecondary() {

        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                UiDispatcher.this.onSecondary();
            }
        });
    }
}
