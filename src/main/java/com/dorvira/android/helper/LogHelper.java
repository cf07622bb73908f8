/*
 * Debug output helpers that send text to logcat, a short toast or an alert dialog. Every method
 * checks the shared static debug_mode flag first, so setting it to false silences all of them at
 * once. Logcat entries always use the debug_name tag.
 */
package com.dorvira.android.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogHelper {
    public static String debug_name = "my_debug";
    public static boolean debug_mode = true;

    /**
     * Joins name and message with one space, so "Net" and "ok" are logged as "Net ok".
     */
    public static void log(String name, String message) {
        if (debug_mode) {
            Log.d(debug_name, name + " " + message);
        }
    }

    public static void log(String message) {
        if (debug_mode) {
            Log.d(debug_name, message);
        }
    }

    public static void toast(Context context, String message) {
        if (debug_mode) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void alert(Context context, String message) {
        if (debug_mode) {
            // A null listener on the OK button means tapping it only closes the dialog.
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
        }
    }
}
