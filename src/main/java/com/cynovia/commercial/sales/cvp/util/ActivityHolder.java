package com.cynovia.commercial.sales.cvp.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the activity that registered itself last, without keeping it alive.
 */
public final class ActivityHolder {

    private static WeakReference<Activity> activity = new WeakReference<>(null);

    public static void setActivity(Activity current) {
        activity = new WeakReference<>(current);
    }
}
