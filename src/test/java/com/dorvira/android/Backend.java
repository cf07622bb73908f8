package com.dorvira.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dorvira.backend.BackendStandIn;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The backend stand-in for one test, on the port surefire's argLine points the app at. */
public final class Backend {
    public static final int PORT = 18080;

    public static BackendStandIn start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        backend.start(PORT, false);
        return backend;
    }

    /** Runs the main looper until the condition holds (Retrofit answers there), for at most 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE, …) of the dialog shown last. */
    public static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
