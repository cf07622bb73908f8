/* Stand-in for Firebase's RemoteMessage (see FirebaseMessagingService). */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String NOTIFICATION_BODY_KEY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Gives every extra, "gcm.notification.body" included, while Firebase's getData leaves out
     * keys that start with "gcm." or "google.".
     */
    public Map<String, String> getData() {
        return data;
    }

    /** Null unless the push carried a notification body. */
    public Notification getNotification() {
        String body = data.get(NOTIFICATION_BODY_KEY);
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, data);
        }
    }
}
