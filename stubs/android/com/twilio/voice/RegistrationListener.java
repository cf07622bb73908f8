/* Stand-in for Twilio Voice's RegistrationListener (see Voice). */
package com.twilio.voice;

public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);
    void onError(RegistrationException error, String accessToken, String fcmToken);
}
