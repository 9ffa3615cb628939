/*
 * Turns an alarm broadcast into a status-bar notification whose title and text come from the
 * intent's "title" and "msg" extras, and whose tap opens MainActivity on top of its declared
 * parent stack. On Android O and later the channel is registered on every receipt before posting,
 * because a notification sent to a channel that does not exist is not shown.
 */
package com.gv.igv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "igv.localnotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String notificationTitle = "";
        String notificationText = "";
        // A missing or empty extras bundle posts nothing, while a bundle lacking one of the two
        // keys yields an empty string for that field rather than null.
        if (bundle != null && !bundle.isEmpty()) {
            notificationTitle = bundle.getString("title", "");
            notificationText = bundle.getString("msg", "");
        } else {
            return; // There is no content to display;
        }


        Intent iMain = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(iMain);
        // Request code 0 with the same stack gives one shared PendingIntent; Android S and later
        // require an explicit mutability flag, so the immutable one is chosen there.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);


        Notification.Builder builder = new Notification.Builder(context);
        // The channel must be set before building, otherwise the notification has no channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        Notification notification = builder.setContentTitle(notificationTitle)
                .setContentText(notificationText).setTicker("New Message Alert!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent).build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "LocalNotification", NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 0 makes each new alarm replace the notification already shown instead of
        // adding another one.
        notificationManager.notify(0, notification);

    }
}
