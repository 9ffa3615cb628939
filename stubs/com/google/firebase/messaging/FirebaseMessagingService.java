/*
 * Stand-in for Firebase Cloud Messaging's service base class: the push service is not served
 * here. The host (here Robolectric) hands push messages and new tokens to the app's service by
 * calling onMessageReceived and onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
