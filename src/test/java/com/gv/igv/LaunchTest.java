/*
 * Launches MainActivity under different conditions and checks what the WebView loads or evaluates
 * and which other activities start. The conditions are online, offline, push turned off,
 * notification extras and deep links. Each test calls AppHost.launch with its own intent and
 * stored settings. Loaded URLs are read from the WebView's shadow. The launch-token tests fire
 * onPageFinished by hand, because the token call runs only once the page has loaded.
 */
package com.gv.igv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.gv.igv.model.IgvSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(IgvTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This is the URL the WebView was last asked to load, which is not necessarily the page on
     * show.
     */
    private String loaded(MainActivity activity) {
        return shadowOf(AppHost.webView(activity)).getLastLoadedUrl();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void launchOnlineLoadsTheSiteUnderTheSplashWithChannelAndTopics() {
        MainActivity activity = AppHost.launch(new Intent()).get();
        // Online, the launch loads the site root, keeps the splash view visible, creates the
        // channel and subscribes to all three topics.
        assertEquals("http://localhost:8089", loaded(activity));
        // A file page can't read other files or origins.
        assertFalse(AppHost.webView(activity).getSettings().getAllowFileAccessFromFileURLs());
        // Universal access is checked separately from file access, because either one alone would
        // let a file page reach other content.
        assertFalse(AppHost.webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView1).getVisibility());
        assertNotNull(notifications().getNotificationChannel("igv.notification"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(
                java.util.List.of("igv-android", "igv-android-testing", "igv-notification")));
    }

    @Test
    public void launchWithPushOffDeletesTheChannel() {
        // Settings stored before launch are read at startup, so push "0" makes the launch delete
        // the channel.
        IgvSettings settings = new IgvSettings();
        settings.setPush_notifications("0");
        new Dao(app).addIgvSettings(settings);
        AppHost.launch(new Intent());
        assertNull(notifications().getNotificationChannel("igv.notification"));
    }

    @Test
    public void launchOfflineShowsTheOfflinePageAgainOnResume() {
        // With no active network the app treats itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = AppHost.launch(new Intent());
        assertEquals("file:///android_asset/www/offline-home.html", loaded(controller.get()));
        // A site page is loaded directly and the activity is then resumed, which shows that the
        // offline check runs again on resume and puts the offline page back.
        AppHost.webView(controller.get()).loadUrl("http://localhost:8089/#!/movies");
        controller.pause().resume();
        assertEquals("file:///android_asset/www/offline-home.html", loaded(controller.get()));
    }

    @Test
    public void launchExtrasRunTheirAction() {
        // The "browser" action opens actionData outside the app.
        Intent browser = new Intent().putExtra("action", "browser").putExtra("actionData", "https://example.org/promo");
        AppHost.launch(browser);
        assertEquals(Uri.parse("https://example.org/promo"), shadowOf(app).getNextStartedActivity().getData());

        // The "goto" action loads a URL on the site inside the WebView.
        Intent gotoPage = new Intent().putExtra("action", "goto").putExtra("actionData", "http://localhost:8089/#!/movies");
        assertEquals("http://localhost:8089/#!/movies", loaded(AppHost.launch(gotoPage).get()));

        // A page off the site only opens in the browser.
        shadowOf(app).clearNextStartedActivities();
        // For an off-site goto, the WebView stays on the site root and the URL is opened by an
        // outside activity.
        Intent gotoVideo = new Intent().putExtra("action", "goto").putExtra("actionData", "https://www.youtube.com/watch?v=1");
        assertEquals("http://localhost:8089", loaded(AppHost.launch(gotoVideo).get()));
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=1"), shadowOf(app).getNextStartedActivity().getData());

        // The "js" action evaluates actionData in the page as it is.
        Intent js = new Intent().putExtra("action", "js").putExtra("actionData", "igv.openMovie(7);");
        MainActivity activity = AppHost.launch(js).get();
        assertEquals("igv.openMovie(7);", shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void shareRedirectDeepLinkLoadsTheSitePathAtLaunchAndOnNewIntent() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("igv://shareRedirect/movies/12"));
        ActivityController<MainActivity> controller = AppHost.launch(link);
        assertEquals("http://localhost:8089/#!/shareRedirect/movies/12", loaded(controller.get()));

        // A link that already holds "#!" keeps its host and rest as they are. A link delivered to
        // the running activity is handled the same way as at launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("igv://shareRedirect/#!/cinemas")));
        assertEquals("http://localhost:8089/shareRedirect/#!/cinemas", loaded(controller.get()));
    }

    @Test
    public void launchTokenDeepLinkRunsInThePageOnceLoaded() {
        // The quote inside the token comes out escaped as \' in the call, so it can't close the
        // JavaScript string early.
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("igv://launch?launchToken=ab'c"))).get();
        WebView webView = AppHost.webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8089");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("igvNative.launchUsingToken('ab\\'c');"));
    }

    @Test
    @Config(shadows = StartApp.RecordingWebView.class)
    public void launchTokenWithTheDebugFlagShowsTheCallAsText() {
        // The "=debug=1" suffix is removed from the token. The call is then shown instead of run,
        // as the text of a paragraph prepended to #mainView, so the token's markup appears as
        // plain text.
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("igv://launch?launchToken=<b>t</b>=debug=1"))).get();
        WebView webView = AppHost.webView(activity);
        // This is cleared so it holds only what follows the page-finished callback.
        StartApp.seen.clear();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8089");
        assertTrue(StartApp.seen.toString(), StartApp.seen.contains(
                "javascript: $(\"#mainView\").prepend($(\"<p>\").text(\"igvNative.launchUsingToken('<b>t</b>');\"))"));
    }

    @Test
    public void backKeyAsksBeforeExit() {
        MainActivity activity = AppHost.launch(new Intent()).get();
        // Down and up are both sent to the WebView's key listener. Confirming the dialog then
        // finishes the activity.
        AppHost.pressBack(AppHost.webView(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit iGV application?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(activity.isFinishing());
    }
}
