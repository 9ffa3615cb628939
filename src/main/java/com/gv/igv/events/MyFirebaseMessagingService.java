/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the MainActivity registered
 * through addListener, which is held only through a weak reference. An incoming message is handed
 * to that activity and, when it carries a notification payload, is also posted as a system
 * notification. A new token is passed to the activity's saveToken. When no live activity is
 * registered, both callbacks do nothing beyond the token log line.
 */
package com.gv.igv.events;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gv.igv.MainActivity;
import com.gv.igv.R;

import java.lang.ref.WeakReference;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Static and volatile so that a registration written by addListener is seen by whatever thread
     * runs the callbacks; it stays null until addListener is first called.
     */
    private static volatile WeakReference<MainActivity> listener;

    public static void addListener(final MainActivity listener) {
        MyFirebaseMessagingService.listener = new WeakReference<>(listener);
    }

    public static void removeListener(){
        // Needs an earlier addListener call, because the field starts as null; clear empties the
        // existing wrapper, so later get calls return null.
        MyFirebaseMessagingService.listener.clear();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Read once into a local so the null check and every later use act on the same activity,
        // even if the reference is cleared meanwhile.
        MainActivity activity = listener != null ? listener.get() : null;
        if(activity != null) {
            activity.onMessageReceived(remoteMessage);
            String notificationBody = "";
            String notificationTitle = "";
            String notificationIcon = "";
            String notificationClickAction = "";
            if (remoteMessage.getNotification() != null) {
                notificationTitle = remoteMessage.getNotification().getTitle();
                notificationBody = remoteMessage.getNotification().getBody();
                notificationIcon = remoteMessage.getNotification().getIcon();
                notificationClickAction = remoteMessage.getNotification().getClickAction();
                // Only messages with a notification payload are shown; title and body are passed
                // as they come and may be null.
                sendNotification(notificationTitle, notificationBody);
            }
            Log.d(TAG, "Inside onMessageReceived...");
            Log.d(TAG, "getBody = " + notificationBody);
            Log.d(TAG, "getTitle = " + notificationTitle);
            Log.d(TAG, "getIcon = " + notificationIcon);
            Log.d(TAG, "getClickAction = " + notificationClickAction);
            Log.d(TAG, "getPriority = " + remoteMessage.getPriority());
            Log.d(TAG, "getTo = " + remoteMessage.getTo());
            Log.d(TAG, "getData = " + remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Firebase new token" + token);
        MainActivity activity = listener != null ? listener.get() : null;
        if (activity != null) {
            activity.saveToken(token);
        }
    }

    private void sendNotification(final String notificationTitle, final String notificationBody ) {
        Notification notification =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id)).setSmallIcon(R.drawable.ic_stat_ic_notification).setContentTitle(notificationTitle).setContentText(notificationBody).setDefaults(
                Notification.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_HIGH).build();
        ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).notify(R.string.default_notification_channel_id, notification);
    }
}
