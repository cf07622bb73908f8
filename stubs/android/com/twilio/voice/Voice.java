/*
 * Stand-in for Twilio Voice (com.twilio.voice), the calling service, which can't be had here.
 * Only the members the app calls. A call "connects" on the main looper and its listener hears
 * onConnected; Call.disconnect() ends it and the listener hears onDisconnected. Registration
 * succeeds at once; handleMessage builds a CallInvite from the push data.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Voice {

    public enum RegistrationChannel { FCM, GCM }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static Call call(Context context, String accessToken, Map<String, String> params, final Call.Listener listener) {
        final Call call = new Call(listener);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                call.connect();
            }
        });
        return call;
    }

    public static void register(Context context, final String accessToken, RegistrationChannel channel,
                                final String registrationToken, final RegistrationListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken.isEmpty()) {
                    listener.onError(new RegistrationException(20101, "Invalid access token"), accessToken, registrationToken);
                } else {
                    listener.onRegistered(accessToken, registrationToken);
                }
            }
        });
    }

    /** True when the data was a Twilio voice message. */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        if (!"twilio.voice.call".equals(data.get("twi_message_type"))) {
            listener.onError(new MessageException("Not a Twilio voice message"));
            return false;
        }
        listener.onCallInvite(new CallInvite(data));
        return true;
    }
}
