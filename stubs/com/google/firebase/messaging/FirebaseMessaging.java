/*
 * Stand-in for Firebase Cloud Messaging's client: the push service is not served here. It keeps
 * the device's topic subscriptions in memory; deleting the token drops the subscriptions that were
 * made under it.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    public synchronized Set<String> getTopics() {
        return new LinkedHashSet<>(topics);
    }

    /** No token is made here (the host hands tokens to the service), so there is nothing to start. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    public synchronized void deleteToken() {
        topics.clear();
    }
}
