/*
 * Shows toasts through the application context, so callers need no Context of their own.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.widget.Toast;

import com.cynovia.commercial.sales.cvp.CvpApplication;

/**
 *
 * ToastUtils is a class to show the respective messages to user
 *
 */
public final class ToastUtils {

    public static void showShortToast(String message) {
        // Requires CvpApplication.onCreate to have stored the context, since before that
        // getAppContext() returns null.
        Toast.makeText(CvpApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String message) {
        Toast.makeText(CvpApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
    /**
     * message is a string resource id, which is resolved before the long toast is shown.
     */
    public static void showLongToast(int message) {
        showLongToast(CvpApplication.getAppContext().getString(message));
    }

}
