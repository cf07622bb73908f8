package com.dorvira.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvira.android.activity.signin.SigninActivity;
import com.dorvira.android.application.DorviRaApplication;

import com.dorvira.backend.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the list the dialog shown last offers. */
    public static void chooseDialogItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView())
                .performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No call is on: the call flags that DorviRaApplication keeps for the whole process are cleared. */
    public static void noCallOn() {
        DorviRaApplication.incomingCall = false;
        DorviRaApplication.outgoingCall = false;
        DorviRaApplication.incomingCallIDs.clear();
        DorviRaApplication.CallId = "";
    }

    public static DorviRaApplication app() {
        return (DorviRaApplication) RuntimeEnvironment.getApplication();
    }

    /** Signs in on the sign-in screen, as a user does, and gives the intent that opens Home. */
    public static Intent signIn(String profile, String password) throws InterruptedException {
        Settings.Secure.putString(app().getContentResolver(), "android_id", "a1b2c3d4e5f6a7b8");
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.txt_emailphone)).setText(profile);
        ((EditText) signin.findViewById(R.id.txt_password)).setText(password);
        signin.findViewById(R.id.btn_signin).performClick();
        until(() -> shadowOf(signin).peekNextStartedActivity() != null);
        return shadowOf(signin).getNextStartedActivity();
    }

    /** A message sent by one user to another through the app's API, as another device sends it; the server's copy. */
    public static com.google.gson.JsonObject send(int from, int to, String text) throws java.io.IOException {
        return app().apiService.getMsgSendCall(from, to, text, 0, null, com.dorvira.android.Utility.TimeUtility.getCurrentTimeString())
                .execute().body().data.getAsJsonObject();
    }

    /** Lays a list out on a tall screen so that each of its rows is bound and can be looked at. */
    public static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Taps the one friend's row on Home (below its section header) and opens the chat it starts. */
    public static org.robolectric.android.controller.ActivityController<com.dorvira.android.activity.main.ChatActivity> openChat(
            com.dorvira.android.activity.main.HomeActivity home) throws InterruptedException {
        RecyclerView list = home.findViewById(R.id.recycler_msg_members);
        until(() -> list.getAdapter().getItemCount() == 2);
        layout(list).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linear_item_msg_friend).performClick();
        return Robolectric.buildActivity(com.dorvira.android.activity.main.ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** What the pull gesture does to a SwipeRefreshLayout: its refresh listener runs. */
    public static void pullToRefresh(View layout) throws ReflectiveOperationException {
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A content provider of the device (media store, contacts) that a test fills by answering queries. */
    public abstract static class DeviceProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }
}
