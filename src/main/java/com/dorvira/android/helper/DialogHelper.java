/*
 * Shows one-button alert dialogs and falls back to a log line when no live activity can host them.
 */
package com.dorvira.android.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Alerts shown over an activity. Application-level calls pass a null or finishing activity; the
 * message is then only logged.
 */
public class DialogHelper {

    public static void showErrorAlertDialog(String msg, Activity activity) {
        showAlertDialog("Rap Chat", msg, activity, null);
    }

    public static void showServerConnectError(Activity activity) {
        showErrorAlertDialog("Cannot connect to the server. Please try again later.", activity);
    }

    public static void showAlertDialog(String title, String msg, Activity activity, DialogInterface.OnClickListener listener) {
        // Showing a dialog over a finishing activity can fail with a bad window token, so the
        // message is logged instead.
        if (activity == null || activity.isFinishing()) {
            LogHelper.log("DialogHelper", title + ": " + msg);
            return;
        }
        // A null listener still lets OK close the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", listener)
                .show();
    }
}
