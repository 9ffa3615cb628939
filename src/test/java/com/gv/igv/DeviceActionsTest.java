/*
 * Exercises the bridge between page and app: each test has the WebView navigate to a
 * "device:<action>:<handler>" URL, sometimes with a URL-encoded data part, through AppHost. It
 * then reads the answer back as the last JavaScript evaluated, which is a call to
 * igvNative.execute with the handler name and a result string. A fresh MainActivity is launched
 * before each test and the current Facebook token is cleared after it. Stored settings are checked
 * either by asking the page again or by reading Dao directly. Location and permission answers
 * arrive later, so those tests call the activity's callbacks or AppHost.settle themselves before
 * reading the answer.
 */
package com.gv.igv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;

import com.facebook.AccessToken;
import com.gv.igv.util.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * IgvTestRunner lets httpclient's own classes load, so the app's HTTP code runs under Robolectric.
 */
@RunWith(IgvTestRunner.class)
public class DeviceActionsTest {
    /**
     * Permissions, installed packages and started activities are all read from this application's
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // AppHost.launch takes the activity through setup and waits for background work, so the
        // page has loaded before any test navigates.
        controller = AppHost.launch(new Intent());
        activity = controller.get();
        // Anything the launch itself started is dropped, so getNextStartedActivity in a test
        // returns only what the action under test opened.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void signOut() {
        // The SDK keeps the current token statically, and the cancelled-login test expects nobody
        // to be signed in.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * If an action sends nothing back, this still returns whatever was evaluated before; the
     * location and Facebook tests use that to show that no new answer came.
     */
    private String answer(String url) {
        return AppHost.answer(activity, url);
    }

    /**
     * Builds the exact string the app is expected to evaluate. For handler "q" and result "[]" it
     * is a javascript: URL running igvNative.execute('q', '[]') inside a function that is called
     * at once. The result is placed between single quotes as it is, without escaping.
     */
    private static String execute(String handler, String result) {
        return "javascript:(function(){igvNative.execute('" + handler + "', '" + result + "');})();";
    }

    @Test
    public void deviceDetailsAnswersMakerModelScreenAndVersion() {
        // The expected result joins platform, maker, model, device and OS name with "|", then adds
        // "10.0+", screen size and app version with "::", all inside the single "data" field.
        assertEquals(execute("cb", "{\"data\":\"ANDROID|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE
                + "|Android|10.0+::" + Device.getScreenSize() + "::6.5.4\"}"), answer("device:devicedetails:cb"));
    }

    @Test
    public void bookingsAreSavedAndQueriedUnderBothNames() {
        // Saving an empty data part before any bookings exist leaves the query answering an empty
        // JSON array.
        answer("device:savebookings:s:");
        assertEquals(execute("q", "[]"), answer("device:querybookings:q"));
        // The data is URL-encoded so that its quotes, braces and colons survive inside a URL whose
        // fields are split on colons.
        answer("device:savebookings:s:" + Uri.encode("{\"bookings\":[{\"bookingId\":\"B1\",\"filmTitle\":\"Dune\",\"email\":\"ann@example.org\",\"bookingDetails\":[{\"qty\":2}]}]}"));
        // Standard output is redirected only while the query runs, and the finally block restores
        // it even if the query throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        String saved;
        try {
            saved = answer("device:querybookings:q");
        } finally {
            System.setOut(out);
        }
        // The nested quantity 2 comes back as 2.0, so the saved details keep their numbers as
        // doubles.
        assertTrue(saved, saved.contains("\"bookingId\":\"B1\"") && saved.contains("\"filmTitle\":\"Dune\"") && saved.contains("\"qty\":2.0"));
        // The page gets the customer's details, the log doesn't.
        assertTrue(saved.contains("ann@example.org") && !log.toString().contains("ann@example.org"));

        // These are the second names for save and query. The second save replaces the earlier list
        // instead of adding to it, so the first booking no longer appears.
        answer("device:save_booking:s:" + Uri.encode("{\"bookings\":[{\"bookingId\":\"B2\"}]}"));
        String checked = answer("device:check_booking:c");
        assertTrue(checked, checked.contains("\"bookingId\":\"B2\"") && !checked.contains("B1"));
    }

    @Test
    public void settingsAreShownAndUpdated() {
        // With nothing stored, the settings read push on, location off and touch ID off, answered
        // as a one-element array in this exact spaced format.
        assertEquals(execute("d", "[{\"push_notifications\" : \"1\", \"location\" : \"0\", \"touch_id\" : \"0\"}]"),
                answer("device:display_settings_data:d"));
        // This update sends no touch_id, and touch_id keeps its earlier "0".
        answer("device:update_settings_data:u:" + Uri.encode("{\"push_notifications\":\"0\",\"location\":\"1\"}"));
        assertEquals(execute("d", "[{\"push_notifications\" : \"0\", \"location\" : \"1\", \"touch_id\" : \"0\"}]"),
                answer("device:display_settings_data:d"));
    }

    @Test
    public void pushSettingDeletesAndAddsTheChannel() {
        // Turning push off deletes the notification channel and stores "0". Turning it on again
        // recreates the channel.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        answer("device:update_settings_push:p:" + Uri.encode("{\"push_notifications\":\"0\"}"));
        assertNull(manager.getNotificationChannel("igv.notification"));
        assertEquals("0", new Dao(app).getIgvSettings().getPush_notifications());
        answer("device:update_settings_push:p:" + Uri.encode("{\"push_notifications\":\"1\"}"));
        assertNotNull(manager.getNotificationChannel("igv.notification"));
    }

    @Test
    public void locationSettingAsksPermissionAndAnswersAfterTheResult() {
        // This last answer is kept so the next line can show that the location update sends
        // nothing yet.
        String before = answer("device:display_settings_data:d");
        // Without the permission, turning location on asks for it with request code 200 and holds
        // back the answer.
        assertEquals(before, answer("device:update_settings_location:loc:" + Uri.encode("{\"location\":\"1\"}")));
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A granted result stores location "1" and answers the held handler "loc" with the full
        // settings.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(execute("loc", "[{\"push_notifications\" : \"1\", \"location\" : \"1\", \"touch_id\" : \"0\"}]"),
                shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript());

        // A denied result shows a toast and stores "0", even though the grant just before had
        // stored "1".
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to turn on location, please check your Privacy Permission for iGV.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", new Dao(app).getIgvSettings().getLocation());
    }

    @Test
    public void currentGpsLocationIsAnsweredFromLocationUpdates() {
        // The permission is granted up front, so the action can listen for location updates
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer("device:get_current_gps_location:gps");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.3);
        location.setLongitude(103.8);
        // The simulated fix reaches the app's listener. Settle runs what it posts, and the answer
        // is one latitude and longitude pair inside an array.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        AppHost.settle();
        assertEquals(execute("gps", "[{\"latitude\":1.3,\"longitude\":103.8}]"), shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void sharingStoreAndPopupOpenOtherApps() {
        // Sharing opens a chooser that wraps a send intent whose text extra is the decoded data.
        answer("device:text_sharing:t:" + Uri.encode("Dune at 7pm"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Dune at 7pm", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The rate-the-app action opens the store page for the app's own package id.
        answer("device:loveigv:l");
        assertEquals(Uri.parse("market://details?id=com.gv.igv"), shadowOf(app).getNextStartedActivity().getData());

        // Everything after "popup:" is taken as the URL, colons included, and opened outside the
        // app.
        answer("device:popup:https://example.org/terms");
        assertEquals(Uri.parse("https://example.org/terms"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void payLahIsDetectedAndItsLinksOpenOnlyWhereInstalled() {
        // With nothing installed, the check answers "0". A link with that app's scheme is then
        // taken over, so navigate returns true, and the string-resource toast appears instead of a
        // page load.
        assertEquals(execute("p", "0"), answer("device:ispaylahappinstalled:p"));
        assertTrue(AppHost.navigate(activity, "dbspaylah://pay?id=1"));
        assertEquals(app.getString(R.string.dbspaylah_activity_found), ShadowToast.getTextOfLatestToast());

        // The test both installs the package and registers an activity for VIEW on the link, so it
        // doesn't settle which of the two the check relies on.
        PackageInfo payLah = new PackageInfo();
        payLah.packageName = "com.dbs.dbspaylah";
        shadowOf(app.getPackageManager()).installPackage(payLah);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.dbs.dbspaylah";
        handler.activityInfo.name = "PayActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dbspaylah://pay?id=1")), handler);
        assertEquals(execute("p", "1"), answer("device:ispaylahappinstalled:p"));
        // Once a handler exists, the link starts that activity with the link as its data.
        AppHost.navigate(activity, "dbspaylah://pay?id=1");
        assertEquals(Uri.parse("dbspaylah://pay?id=1"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void qrCodeBrightensTheScreenAcrossResumeUntilTurnedOff() {
        // "1" sets full brightness. Pausing and resuming checks that it is applied again after
        // resume, and "0" sets -1, the window's no-override value.
        answer("device:qrcode:q:1");
        controller.pause().resume();
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        answer("device:qrcode:q:0");
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void facebookLoginIsCancelledWhileNobodyIsSignedIn() {
        // With no current token, login sends nothing, so the last answer is still the device
        // details sent just before.
        String before = answer("device:devicedetails:x");
        assertEquals(before, answer("device:facebook_login:fb"));
    }

    @Test
    public void facebookLoginProfileAndLogoutAnswerFromTheCurrentToken() {
        // 86,400,000 ms is one day, so the token stays valid for the whole test.
        Date expires = new Date(System.currentTimeMillis() + 86_400_000L);
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "u1", expires, expires));
        // Login answers with a connected status and an authResponse that carries the token. The
        // profile gives the token's user id and leaves name and email fields empty.
        assertTrue(answer("device:facebook_login:fb").contains("{\"status\":\"connected\",\"authResponse\":{\"accessToken\":\"tok\","));
        assertEquals(execute("me", "{\"id\":\"u1\",\"name\":\"\",\"first_name\":\"\",\"last_name\":\"\",\"email\":\"\"}"),
                answer("device:facebook_getuser:me"));
        // Logout still answers with the token it held, then clears the current token.
        assertTrue(answer("device:facebook_logout:out").contains("\"accessToken\":\"tok\",") );
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
