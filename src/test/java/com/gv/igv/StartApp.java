/*
 * Drives MainActivity under Robolectric from a script and prints what each step caused. run()
 * builds the launch intent from system properties, launches through AppHost, then reads the
 * -Dinput file one line at a time. Each line becomes a call on the web view's clients, the
 * Firebase service, the alarm, network, location or permission shadows, or AppHost.navigate.
 * RecordingWebView adds each evaluated script and each loaded URL to the static seen list, and
 * report() prints and empties that list after every step. report() prints only what is new since
 * its last call, using the counters, the identity set printed and the last values kept in state,
 * so the output reads as a diff per input line.
 */
package com.gv.igv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The start command, not a test: launches MainActivity as Android does (on the device and with the
 * intent that the switches in README.md set), then takes each line of the file -Dinput=... as a
 * navigation of the page, or as an event of the host or the user (see README.md), and prints what
 * came back: JavaScript sent to the page, URLs loaded, activities started, toasts, dialogs, alarms,
 * notifications, downloads and the device state that changed.
 */
@RunWith(IgvTestRunner.class)
@Config(shadows = StartApp.RecordingWebView.class)
public class StartApp {
    /**
     * Static so the shadow instances, which Robolectric creates apart from this test object, can
     * append to it; report() prints it and clears it after the launch and after every input line.
     */
    static final List<String> seen = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The WebView this shadow belongs to, read only for its view id to label the loaded URL.
         */
        @RealObject
        private WebView real;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            seen.add("javascript: " + script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadUrl(String url) {
            // Labels the view by id: R.id.webView1 is "overlay", R.id.webView is "page", and any
            // other id, such as a popup created at runtime, is "popup window".
            seen.add((real.getId() == R.id.webView1 ? "overlay" : real.getId() == R.id.webView ? "page" : "popup window") + " loads: " + url);
            super.loadUrl(url);
        }
    }

    /**
     * Launch settings come from the properties exactAlarms, offline, uri, action, actionData and
     * input; a missing input property makes Paths.get fail before any line is read.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Defaults to true, so exact alarms are refused only when -DexactAlarms=false is given.
        ShadowAlarmManager.setCanScheduleExactAlarms(Boolean.parseBoolean(System.getProperty("exactAlarms", "true")));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept before any offline switch so a later "online" line can put back the original
        // network info.
        NetworkInfo connected = network.getActiveNetworkInfo();
        boolean offline = Boolean.getBoolean("offline");
        if (offline) {
            shadowOf(network).setActiveNetworkInfo(null);
        }
        Intent intent = new Intent(app, MainActivity.class);
        String uri = System.getProperty("uri", "");
        if (!uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        for (String extra : new String[]{"action", "actionData"}) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        System.out.println("> launch " + uri + (intent.getExtras() == null ? "" : " " + intent.getExtras()) + (offline ? " (offline)" : ""));
        // Seeds the last printed values with the state before launch, so the first report() prints
        // only what the launch changed; -1f is the window default of no brightness override.
        state.put("screen brightness", -1f);
        state.put("notification channel igv.notification", "deleted");
        state.put("push topics", FirebaseMessaging.getInstance().getTopics());
        state.put("activity finishing", false);
        ActivityController<MainActivity> controller = AppHost.launch(intent);
        MainActivity activity = controller.get();
        WebView webView = AppHost.webView(activity);
        report(app, activity);
        // Blank lines and lines starting with # are skipped without being echoed.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The text after the first colon; with no colon indexOf gives -1 and arg is the whole
            // line, which the plain commands ignore. For "location:3.1,101.6" arg is "3.1,101.6".
            String arg = line.substring(line.indexOf(':') + 1);
            if (line.startsWith("token:")) {
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(arg);
            } else if (line.startsWith("push:")) {
                // Padding with three bars guarantees at least four parts: "Hi|Body" becomes
                // "Hi|Body|||", split into "Hi", "Body", "", "", "", so part[2] and part[3] exist
                // and are empty strings.
                String[] part = (arg + "|||").split("\\|", -1);
                RemoteMessage message = new RemoteMessage("/topics/igv-android", RemoteMessage.PRIORITY_HIGH,
                        Map.of("action", part[2], "actionData", part[3]), new RemoteMessage.Notification(part[0], part[1], "", ""));
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
            } else if (line.startsWith("request:")) {
                // A null response means the app let the request go to the network; otherwise its
                // MIME type and the bytes still readable from its stream are reported.
                WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, arg);
                seen.add(response == null ? "request left to the network" : "request answered by the app: " + response.getMimeType() + ", " + response.getData().available() + " bytes");
            } else if (line.equals("loaded")) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
            } else if (line.equals("resume")) {
                // The activity is paused, reported in that state, then resumed; "resumed" stays in
                // seen and is printed by the report after the command together with whatever the
                // resume did.
                controller.pause();
                seen.add("paused");
                report(app, activity);
                seen.add("resumed");
                controller.resume();
            } else if (line.startsWith("tap:")) {
                tap(arg);
            } else if (line.equals("offline") || line.equals("online")) {
                shadowOf(network).setActiveNetworkInfo(line.equals("online") ? connected : null);
            } else if (line.equals("ring")) {
                // Only the earliest scheduled alarm fires per "ring" line; its trigger time is
                // printed as a Date.
                ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
                if (next == null) {
                    seen.add("no alarm is set");
                } else {
                    shadowOf(alarms).fireAlarm(next);
                    seen.add("alarm rang: " + new Date(next.getTriggerAtMs()));
                }
            } else if (line.equals("allow") || line.equals("deny")) {
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                // Identity compare: both are null when nothing was ever requested, and equal when
                // the last request was already answered, so each request is answered at most once.
                if (asked == answered) {
                    seen.add("no permission request is pending");
                } else {
                    answered = asked;
                    // A new int array is all zeros, which is PERMISSION_GRANTED, so "allow" sends
                    // it unchanged and only "deny" fills it with PERMISSION_DENIED.
                    int[] results = new int[asked.requestedPermissions.length];
                    if (line.equals("allow")) {
                        shadowOf(app).grantPermissions(asked.requestedPermissions);
                    } else {
                        shadowOf(app).denyPermissions(asked.requestedPermissions);
                        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    }
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
            } else if (line.startsWith("location:")) {
                // Expects "latitude,longitude" in decimal degrees; a missing comma makes latLng[1]
                // throw.
                String[] latLng = arg.split(",");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(latLng[0]));
                fix.setLongitude(Double.parseDouble(latLng[1]));
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            } else if (line.equals("back")) {
                AppHost.pressBack(webView);
            } else if (line.startsWith("download:")) {
                shadowOf(webView).getDownloadListener().onDownloadStart(arg, "", "", "", 0);
            } else if (line.equals("downloaded")) {
                // The id is the index of the last download request printed by report(), so one
                // queued download gives id 0.
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads - 1L));
            } else if (line.startsWith("window:")) {
                WebView popup = AppHost.openWindow(webView);
                // false means the popup's client keeps the URL, so it is loaded there; true means
                // the app took it, and whether the popup has a parent view tells a modal from a
                // hand-off to the browser.
                if (!shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, arg)) {
                    popup.loadUrl(arg);
                    seen.add("window: stays in the popup");
                } else {
                    seen.add(popup.getParent() != null ? "window: shows as a modal" : "window: goes to the browser");
                }
            } else if (line.startsWith("error:")) {
                String[] codeUrl = arg.split("\\|", 2);
                shadowOf(webView).getWebViewClient().onReceivedError(webView, Integer.parseInt(codeUrl[0]), "", codeUrl[1]);
                AppHost.settle();
                // Moves the main looper six seconds ahead so work the error handler posts with a
                // delay within that time runs before the report.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            } else if (line.startsWith("choose:")) {
                ValueCallback<Uri[]> page = uris -> seen.add("page received: " + Arrays.toString(uris));
                // Only when the chrome client accepts the chooser is an activity for result
                // expected; the picked URI from arg is handed back as RESULT_OK and the page
                // callback records it in seen.
                if (shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null)) {
                    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
                    shadowOf(activity).receiveResult(chooser, MainActivity.RESULT_OK, new Intent().setData(Uri.parse(arg)));
                }
            } else if (line.equals("camera")) {
                // The request's origin is the page's current URL and it asks only for video
                // capture; grant and deny are recorded in seen.
                shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                    public Uri getOrigin() { return Uri.parse(webView.getUrl()); }
                    public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
                    public void grant(String[] resources) { seen.add("page granted: " + Arrays.toString(resources)); }
                    public void deny() { seen.add("page denied the camera"); }
                });
            } else if (AppHost.navigate(activity, line)) {
                seen.add("taken over by the app");
            }
            AppHost.settle();
            report(app, activity);
        }
    }

    /** The user taps the button with that label on the open dialog shown last that has one. */
    private void tap(String label) {
        for (int i = open.size() - 1; i >= 0; i--) {
            for (Button button : buttons(open.get(i))) {
                if (button.getText().toString().equals(label)) {
                    button.performClick();
                    return;
                }
            }
        }
        seen.add("no dialog shows a button " + label);
    }

    /**
     * Checks the positive, neutral and negative slots in that order and keeps only visible
     * buttons; every dialog passed in must be an AlertDialog or the cast throws.
     */
    private static List<Button> buttons(Dialog dialog) {
        List<Button> buttons = new ArrayList<>();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /**
     * Last value printed for each state name, used by state() to print only changes.
     */
    private final Map<String, Object> state = new HashMap<>();
    /**
     * Alarms and notifications already printed, compared by identity so two alike entries are each
     * printed once.
     */
    private final Set<Object> printed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Dialogs printed as shown and not yet seen closed, oldest first; tap() searches it from the
     * end.
     */
    private final List<Dialog> open = new ArrayList<>();
    /**
     * Counts of entries already printed from lists that only grow, so report() starts at the first
     * unprinted one.
     */
    private int toasts;
    private int dialogs;
    private int downloads;
    /**
     * The permission request last answered by an "allow" or "deny" line.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Prints the state when it differs from what was printed before. */
    private void state(String name, Object value) {
        // Map.put returns the previous value, null for a new name; Objects.equals handles nulls,
        // so a new name with a non-null value is always printed.
        if (!Objects.equals(state.put(name, value), value)) {
            System.out.println("  " + name + ": " + value);
        }
    }

    private void report(Application app, MainActivity activity) {
        // Output order per step: recorded events, started activities, toasts, closed dialogs, new
        // dialogs, alarms, notifications, downloads, then changed state.
        seen.forEach(s -> System.out.println("  " + s));
        seen.clear();
        Intent started;
        // Draining the started-activity queue prints each started activity once.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + started + (started.getExtras() == null ? "" : " " + started.getExtras()));
        }
        List<android.widget.Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            // The toast text is read from the shadow's text field by reflection.
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
        }
        // Iterates over a copy because closed dialogs are removed from open inside the loop.
        for (Dialog dialog : new ArrayList<>(open)) {
            if (!dialog.isShowing()) {
                System.out.println("  dialog closed: " + describe(dialog));
                open.remove(dialog);
            }
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++) {
            Dialog dialog = shownDialogs.get(dialogs);
            System.out.println("  dialog: " + describe(dialog) + " " + buttons(dialog).stream().map(Button::getText).toList());
            open.add(dialog);
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (printed.add(alarm)) {
                System.out.println("  alarm set: " + new Date(alarm.getTriggerAtMs()) + " " + shadowOf(alarm.operation).getSavedIntent().getExtras());
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (printed.add(n)) {
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        ShadowDownloadManager downloadManager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Requests are printed by index from the count already seen; that count is also the id
        // base used by the "downloaded" line.
        for (; downloads < downloadManager.getRequestCount(); downloads++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloadManager.getRequest(downloads));
            System.out.println("  download queued: " + request.getUri() + " (" + request.getTitle() + ") to " + request.getDestination());
        }
        state("screen brightness", activity.getWindow().getAttributes().screenBrightness);
        // Reported as "added" or "deleted" by looking the default channel id up; the seed in run()
        // makes "deleted" the starting value.
        state("notification channel igv.notification", notifications.getNotificationChannel(app.getString(R.string.default_notification_channel_id)) == null ? "deleted" : "added");
        state("push topics", FirebaseMessaging.getInstance().getTopics());
        state("activity finishing", activity.isFinishing());
    }

    /**
     * Joins title, message and "(a view)" when a custom view is set, with " / ", skipping null or
     * empty parts; a dialog with only a title gives just the title.
     */
    private static String describe(Dialog dialog) {
        ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
        List<CharSequence> parts = new ArrayList<>();
        for (CharSequence part : new CharSequence[]{shadow.getTitle(), shadow.getMessage(), shadow.getView() == null ? null : "(a view)"}) {
            if (part != null && part.length() > 0) {
                parts.add(part);
            }
        }
        return String.join(" / ", parts);
    }
}
