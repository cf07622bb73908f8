/*
 * Handles each delivered intent on the IntentService worker thread by logging the key set of its
 * extras, or null when there are none. It also acts as a ServiceConnection whose connect and
 * disconnect callbacks only log.
 */
package com.dorvira.android.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class GcmIntentService extends IntentService implements ServiceConnection {

    public static final int NOTIFICATION_BG_ID = 10001;
    public static final int NOTIFICATION_FR_ID = 10002;

    private NotificationManager mNotificationManager;

    public static final String TAG = "GCM";

    NotificationCompat.Builder builder;

    Intent mintent;

    public GcmIntentService() {
        // The name passed to the superclass names the worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The ternary avoids calling keySet on null extras; the output is logged at error level.
        Log.e("Notification:  ", String.valueOf(intent.getExtras() == null ? null : intent.getExtras().keySet()));
    }

    /**
     * Service Connection
     * @param componentName     componentName
     * @param iBinder           iBinder
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        Log.e("sinch", "Service connected");

        // Returns early when no intent is stored, after logging that case.
        if (mintent == null) {
            Log.e("sinch", "intent null");
            return;
        }
    }

    /**
     * on disconnected.
     * @param componentName
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Logs the component that disconnected.
        Log.e("Sinch disconnected: ", String.valueOf(componentName));
    }

    private void connectService() {
    }
}
