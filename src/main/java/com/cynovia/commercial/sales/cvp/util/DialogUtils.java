/*
 * Builds simple one-button alert dialogs, shows them at once and returns them to the caller.
 */
package com.cynovia.commercial.sales.cvp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cynovia.sitibv.distributor.sales.cvp.R;

/**
 * DialogUtils shows different types of dialogs
 *
 */
public final class DialogUtils {

    /**
     * title, text and okButton are string resource ids. The dialog cannot be dismissed by the back
     * key or an outside touch, only by the button, which cancels it.
     */
    public static AlertDialog showAlertDialog(int title, int text, int okButton, Context context) {

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(okButton, (dialog, which) -> dialog.cancel())
                .show();
    }


    /**
     * Behaves the same way, with a fixed message, a fixed OK label and no title.
     */
    public static AlertDialog showUpdateDialog(Context context) {

        return new AlertDialog.Builder(context)
                .setMessage(R.string.update_popup_info)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Takes ready-made text rather than resource ids, and the title is fixed to the app name.
     */
    public static AlertDialog showMessageDialog(CharSequence text, CharSequence okButtonText,
            Context context) {

        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(okButtonText, (dialog, which) -> dialog.cancel())
                .show();
    }
}
