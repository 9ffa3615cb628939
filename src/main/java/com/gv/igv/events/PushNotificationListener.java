/*
 * Callback contract for code that receives an incoming push message.
 */
package com.gv.igv.events;

import com.google.firebase.messaging.RemoteMessage;

public interface PushNotificationListener {
    void onMessageReceived(RemoteMessage remoteMessage);
}
