/*
 * Extends the GCM listener service without overriding any message method, and implements
 * ServiceConnection with two empty callbacks, so connecting or disconnecting has no effect.
 */
package com.dorvira.android.fcm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.gcm.GcmListenerService;

public class PushReceiverService extends GcmListenerService implements ServiceConnection{

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

}
