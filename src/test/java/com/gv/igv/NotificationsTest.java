/*
 * Covers the notifications the app raises from push messages received by
 * MyFirebaseMessagingService and from alarms that AlarmReceiver turns into posted notifications.
 * It also covers the alarms the page schedules through device: URLs. Posted notifications and
 * scheduled alarms are read from the shadows of NotificationManager and AlarmManager. A firing
 * alarm is imitated by unwrapping its PendingIntent's saved intent and handing that to
 * AlarmReceiver by hand. Exact-alarm permission is switched on through ShadowAlarmManager before
 * scheduling is expected to work.
 */
package com.gv.igv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.gv.igv.events.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(IgvTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The tests read index 0 when checking title and text.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void pushMessageWhileOpenShowsADialogAndANotification() {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent());
        // A message on the app's Android topic, carrying a browser action and a notification with
        // a title and a body.
        RemoteMessage message = new RemoteMessage("/topics/igv-android", RemoteMessage.PRIORITY_HIGH,
                Map.of("action", "browser", "actionData", "https://example.org/deal"),
                new RemoteMessage.Notification("New deal", "1-for-1 tickets", "", ""));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message);
        AppHost.settle();
        // While the activity is open, the body is shown in a dialog whose positive button opens
        // actionData outside the app. A notification with the title is posted as well.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1-for-1 tickets", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(Uri.parse("https://example.org/deal"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("New deal", posted().get(0).extras.getString(Notification.EXTRA_TITLE));

        // After the activity stops, a second message leaves the posted count at one.
        controller.pause().stop();
        service.onMessageReceived(message);
        assertEquals(1, posted().size());
    }

    @Test
    public void alarmWithoutContentPostsNothing() {
        // An intent with no title or message extras makes the receiver post nothing.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void testNotificationRingsInFiveSecondsOnlyWithExactAlarmPermission() {
        MainActivity activity = AppHost.launch(new Intent()).get();
        // Without exact-alarm permission, the test action schedules nothing and shows a dialog.
        // The dialog's positive button opens the system screen that grants the permission.
        AppHost.navigate(activity, "device:test_local_notification:t");
        assertTrue(alarms().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alarm permission is not granted yet.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The trigger must lie 5000 ms after some moment between the two clock reads, which shows
        // the alarm is set five seconds after the action ran.
        long now = System.currentTimeMillis();
        AppHost.navigate(activity, "device:test_local_notification:t");
        long at = alarms().get(0).getTriggerAtMs();
        assertTrue(at >= now + 5000 && at <= System.currentTimeMillis() + 5000);
        assertEquals("iGV title", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("title"));
    }

    @Test
    public void localNotificationRingsAtThePagesTimeAndIsPosted() {
        MainActivity activity = AppHost.launch(new Intent()).get();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // This is tomorrow at 12:30:00.000, local time. Seconds and milliseconds are zeroed
        // because the page's yyyyMMddHHmmss text can't carry milliseconds, and the trigger must
        // equal the parsed time exactly.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 12);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        AppHost.navigate(activity, "device:set_local_notification:n:" + Uri.encode("{\"notification_title\":\"Dune\",\"notification_message\":\"Starts at 12:45\","
                + "\"notification_datetime\":\"" + new SimpleDateFormat("yyyyMMddHHmmss").format(at.getTime()) + "\"}"));
        assertEquals(1, alarms().size());
        assertEquals(at.getTimeInMillis(), alarms().get(0).getTriggerAtMs());

        // The saved intent is what the system would deliver when the alarm fires. Handing it to
        // the receiver posts the page's title and message.
        Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        assertEquals("Dune", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts at 12:45", posted().get(0).extras.getString(Notification.EXTRA_TEXT));

        // A later notification replaces the alarm with its own time and text.
        AppHost.navigate(activity, "device:set_local_notification:n:" + Uri.encode(
                "{\"notification_title\":\"Wicked\",\"notification_message\":\"At 7pm\",\"notification_datetime\":\"20991231190000\"}"));
        // There is still one alarm, and its intent now carries the newer title.
        assertEquals(1, alarms().size());
        assertEquals("Wicked", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("title"));
    }

    @Test
    public void localNotificationIsRefusedWhilePushIsOff() {
        MainActivity activity = AppHost.launch(new Intent()).get();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Push is switched off through the page's settings action. After that, a local
        // notification is refused with a toast and no alarm is set.
        AppHost.navigate(activity, "device:update_settings_push:p:" + Uri.encode("{\"push_notifications\":\"0\"}"));
        AppHost.navigate(activity, "device:set_local_notification:n:" + Uri.encode(
                "{\"notification_title\":\"Dune\",\"notification_message\":\"Soon\",\"notification_datetime\":\"20991231123000\"}"));
        assertTrue(alarms().isEmpty());
        assertEquals("Unable to set notification. Please turn it on in the Settings page.", ShadowToast.getTextOfLatestToast());
    }
}
