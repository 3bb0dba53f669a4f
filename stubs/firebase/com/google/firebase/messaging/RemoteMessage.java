/*
 * Stand-in for Firebase Cloud Messaging's message: a push message's extras, of which the
 * notification part is "tag", "title" and "body".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        if (extras != null && (extras.containsKey("tag") || extras.containsKey("title") || extras.containsKey("body"))) {
            notification = new Notification(extras.getString("tag"), extras.getString("title"), extras.getString("body"));
        } else {
            notification = null;
        }
    }

    /** The notification part, or null for a message without one. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String tag;
        private final String title;
        private final String body;

        Notification(String tag, String title, String body) {
            this.tag = tag;
            this.title = title;
            this.body = body;
        }

        public String getTag() {
            return tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
