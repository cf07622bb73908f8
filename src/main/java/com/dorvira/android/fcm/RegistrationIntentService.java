package com.dorvira.android.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvira.android.application.DorviRaApplication;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Takes the push token, sends it to the server for this device, and tells the app through
 * "RegistrationSuccess" (with "token") or "RegistrationError".
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = FirebaseInstanceId.getInstance().getToken();
        Intent result;
        if (token != null) {
            ((DorviRaApplication) getApplication()).updateFCMToken(token);
            result = new Intent("RegistrationSuccess").putExtra("token", token);
        } else {
            result = new Intent("RegistrationError");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
