/*
 * Stand-in for Firebase's messaging service (Google's push service): a plain Service. A push is
 * delivered by starting it with the push's data as extras; handleIntent turns them into a
 * RemoteMessage ("gcm.notification.body" becomes the notification's body).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void handleIntent(Intent intent) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder(intent.getStringExtra("from"));
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                if (value != null) builder.addData(key, value.toString());
            }
        }
        onMessageReceived(builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
