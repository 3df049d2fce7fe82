/*
 * Shows two kinds of simple alert: an error with one OK button that only closes it, and a question
 * with OK and Cancel buttons that call the given listeners.
 */
package com.galtatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class AlertUtil {

    /**
     * Callers pass plain strings, so they resolve any string resources first; the call returns as
     * soon as the alert is shown.
     */
    public static void showError(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A null listener just closes the dialog.
     */
    public static void showQuestion(Activity activity, String title, String message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener) {
        // Both buttons take their text from the platform's own ok and cancel strings, not from the
        // app's resources.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .show();
    }
}
