package com.gv.igv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.gv.igv.events.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The start command, not a test: launches MainActivity as Android does (with -Duri=... as the
 * intent's data), then takes each line of the file -Dinput=... as a navigation of the page and
 * prints what came back. "token:T" hands the push service's new token T to the app's service,
 * "push:title|body|action|actionData" delivers a push message, "request:URL" is the page's request
 * of a resource such as an image, and "resume" pauses and resumes the activity.
 */
@RunWith(IgvTestRunner.class)
@Config(shadows = StartApp.RecordingWebView.class)
public class StartApp {
    private static final List<String> seen = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            seen.add("javascript: " + script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadUrl(String url) {
            seen.add((real.getId() == R.id.webView1 ? "overlay loads: " : "page loads: ") + url);
            super.loadUrl(url);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Intent intent = new Intent(app, MainActivity.class);
        String uri = System.getProperty("uri", "");
        if (!uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        System.out.println("> launch " + uri);
        ActivityController<MainActivity> controller = AppHost.launch(intent);
        report(app);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("token:")) {
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(line.substring(6));
            } else if (line.startsWith("push:")) {
                String[] part = (line.substring(5) + "|||").split("\\|", -1);
                RemoteMessage message = new RemoteMessage("/topics/igv-android", RemoteMessage.PRIORITY_HIGH,
                        Map.of("action", part[2], "actionData", part[3]), new RemoteMessage.Notification(part[0], part[1], "", ""));
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
            } else if (line.startsWith("request:")) {
                WebView webView = AppHost.webView(controller.get());
                WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, line.substring(8));
                seen.add(response == null ? "request left to the network" : "request answered by the app: " + response.getMimeType() + ", " + response.getData().available() + " bytes");
            } else if (line.equals("resume")) {
                controller.pause().resume();
            } else if (AppHost.navigate(controller.get(), line)) {
                seen.add("taken over by the app");
            }
            AppHost.settle();
            report(app);
        }
    }

    private int toasts;
    private int dialogs;
    private int alarms;
    private int notifications;

    private void report(Application app) {
        seen.forEach(s -> System.out.println("  " + s));
        seen.clear();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + started + (started.getExtras() == null ? "" : " " + started.getExtras()));
        }
        List<android.widget.Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++) {
            Dialog dialog = shownDialogs.get(dialogs);
            ShadowAlertDialog shadow = shadowOf((android.app.AlertDialog) dialog);
            System.out.println("  dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
        }
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (; alarms < set.size(); alarms++) {
            Intent fired = shadowOf(set.get(alarms).operation).getSavedIntent();
            System.out.println("  alarm set: " + new Date(set.get(alarms).getTriggerAtMs()) + " " + fired.getExtras());
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Notification n = posted.get(notifications);
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
