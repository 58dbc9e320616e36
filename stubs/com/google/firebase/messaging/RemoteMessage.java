// Stand-in for Firebase's push message, built by the host from a Bundle: the keys
// "notification.title" and "notification.body" make its notification, every other string is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String title = bundle.getString("notification.title");
        String body = bundle.getString("notification.body");
        if (title != null || body != null) {
            notification = new Notification(title, body);
        }
        // Copies every string entry not prefixed "notification.", so keys such as "from" or
        // "google."-prefixed ones reach getData here, unlike Firebase, which leaves them out.
        for (String key : bundle.keySet()) {
            if (!key.startsWith("notification.") && bundle.get(key) instanceof String) {
                data.put(key, bundle.getString(key));
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
