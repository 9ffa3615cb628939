/*
 * Stand-in for Firebase Cloud Messaging's push message: the push service is not served here.
 * Holds what the sender gave: the addressee, the priority, the data pairs and, unless the message
 * is data-only, its notification part.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final String to;
    private final int priority;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String to, int priority, Map<String, String> data, Notification notification) {
        this.to = to;
        this.priority = priority;
        this.data = data;
        this.notification = notification;
    }

    public String getTo() {
        return to;
    }

    public int getPriority() {
        return priority;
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
        private final String icon;
        private final String clickAction;

        public Notification(String title, String body, String icon, String clickAction) {
            this.title = title;
            this.body = body;
            this.icon = icon;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getIcon() {
            return icon;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
