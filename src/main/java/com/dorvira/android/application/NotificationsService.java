/*
 * Handles intents one at a time on the worker thread that IntentService provides, routing each by
 * its action string. A message action checks the shared DorviRaApplication.CallId to choose
 * between the call display step and opening HomeActivity.
 */
package com.dorvira.android.application;

import android.app.IntentService;
import android.content.Intent;

import com.dorvira.android.activity.main.HomeActivity;

public class NotificationsService extends IntentService {
    public static final String ACTION_MESSAGE = "ACTION_MESSAGE";
    public static final String ACTION_CALL = "ACTION_CALL";

    public NotificationsService() {
        super("NotificationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action matching neither constant, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_MESSAGE.equals(action)) {
                handleIncomingMessage();
            } else if (ACTION_CALL.equals(action)) {
                handleIncomingCall();
            }
        }
    }


    private void handleIncomingMessage() {

        // A non-null, non-empty CallId sends the message down the call path instead of opening the
        // home screen.
        if (DorviRaApplication.CallId != null && !DorviRaApplication.CallId.isEmpty()) {
            displayIncomingCall();
        } else {
            Intent resultIntent = new Intent(NotificationsService.this, HomeActivity.class);
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
            // existing HomeActivity forward and removes the activities above it in its task.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(resultIntent);
        }
    }

    private void displayIncomingCall() {
    }

    private void handleIncomingCall() {
    }
}
