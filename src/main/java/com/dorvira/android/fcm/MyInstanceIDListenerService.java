/*
 * When the token refreshes, starts RegistrationIntentService with a plain intent carrying no
 * extras, leaving the registration work to that service.
 */
package com.dorvira.android.fcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
