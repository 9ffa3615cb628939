/*
 * Runs the app against SiteServer, which answers a fixed body for each path at the site's local
 * address. The tests check what the app fetches from the site: the accepted external links, single
 * intercepted images, push token registration and the list feeds whose images are cached on
 * resume. Each server is closed by try-with-resources at the end of its test. Its requestsTo lists
 * the requests one path received, so tests can count fetches. One test runs with no server and
 * checks the toast that the failed site call leaves.
 */
package com.gv.igv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;
import com.gv.igv.events.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(IgvTestRunner.class)
public class SiteApiTest {
    /**
     * The site's image folder, whose requests on the site's own host the client intercepts.
     */
    private static final String IMAGES = "/resources/templating-kit/themes/igv/images/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void acceptedLinksStayInTheAppAndOtherLinksFromTheSiteGoToTheBrowser() throws Exception {
        // The accepted-links call answers success with a single allowed URL.
        try (SiteServer site = new SiteServer(Map.of("/.gv-api/getacceptedexternallinks",
                "{\"success\":\"true\",\"data\":[\"https://partner.example.org/offer\"]}"))) {
            ActivityController<MainActivity> controller = AppHost.launch(new Intent());
            MainActivity activity = controller.get();
            WebView webView = AppHost.webView(activity);
            // A link on the accepted list is not taken over, so the WebView loads it.
            assertFalse(AppHost.navigate(activity, "https://partner.example.org/offer"));

            webView.loadUrl("http://localhost:8089/#!/home");
            // From a site page, any other outside link is taken over and opened in an outside
            // activity.
            assertTrue(AppHost.navigate(activity, "https://other.example.org/news"));
            assertEquals(Uri.parse("https://other.example.org/news"), shadowOf(app).getNextStartedActivity().getData());

            // On resume a page at an accepted link is kept, while any other off-site page is
            // replaced by the site root.
            webView.loadUrl("https://partner.example.org/offer");
            controller.pause().resume();
            assertEquals("https://partner.example.org/offer", shadowOf(webView).getLastLoadedUrl());
            webView.loadUrl("https://elsewhere.example.org/");
            controller.pause().resume();
            assertEquals("http://localhost:8089", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void launchWithoutTheSiteApiShowsNetworkProblem() {
        // With no server, the launch's site call fails and the app shows a toast.
        AppHost.launch(new Intent());
        assertEquals("Network Problem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siteImageIsFetchedOnceThenServedFromTheCache() throws Exception {
        try (SiteServer site = new SiteServer(Map.of(IMAGES + "seat.png", "PNGDATA"))) {
            MainActivity activity = AppHost.launch(new Intent()).get();
            WebView webView = AppHost.webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String url = "http://localhost:8089" + IMAGES + "seat.png";
            // The first request misses and returns null, so the WebView would fetch the image
            // itself. Settle waits for the app's background download of it.
            assertNull(client.shouldInterceptRequest(webView, url));
            AppHost.settle();
            // The second request is answered from the cache with type image/png and the stored
            // bytes.
            WebResourceResponse cached = client.shouldInterceptRequest(webView, url);
            assertEquals("image/png", cached.getMimeType());
            assertArrayEquals("PNGDATA".getBytes(), cached.getData().readAllBytes());
            // the same folder on another host is not the site's
            assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1:8089" + IMAGES + "seat.png"));
            AppHost.settle();
            // Only one fetch reaches the server, because the cached copy served the repeat and the
            // other host was never fetched.
            assertEquals(1, site.requestsTo(IMAGES + "seat.png").size());
        }
    }

    @Test
    public void newPushTokenIsRegisteredWithTheSiteAndTopicsWaitForIt() throws Exception {
        try (SiteServer site = new SiteServer(Map.of("/.gv-api/registerdevice", "{\"success\":true}"))) {
            MainActivity activity = AppHost.launch(new Intent()).get();
            // Subscribing to a topic works while no token exists yet, and no registration is sent.
            AppHost.navigate(activity, "device:subscribe_to_topic:t:" + Uri.encode("{\"topicStr\":\"igv-deals\"}"));
            assertTrue(FirebaseMessaging.getInstance().getTopics().contains("igv-deals"));
            assertTrue(site.requestsTo("/.gv-api/registerdevice").isEmpty());

            // A new token makes the app post a registration. The recorded request keeps its body
            // after the first space, and the body's JSON carries the token, the platform and the
            // app version.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-1");
            AppHost.settle();
            JSONObject posted = new JSONObject(site.requestsTo("/.gv-api/registerdevice").get(0).split(" ", 2)[1]);
            assertEquals("tok-1", posted.getString("deviceToken"));
            assertEquals("ANDROID", posted.getString("platformType"));
            assertEquals("6.5.4", posted.getString("appVersion"));

            // Unsubscribing sends a second registration.
            AppHost.navigate(activity, "device:unsubscribe_from_topic:t:" + Uri.encode("{\"topicStr\":\"igv-deals\"}"));
            assertFalse(FirebaseMessaging.getInstance().getTopics().contains("igv-deals"));
            assertEquals(2, site.requestsTo("/.gv-api/registerdevice").size());
        }
    }

    @Test
    public void resumeCachesTheImagesOfTheSiteListsAndDropsExpiredOnes() throws Exception {
        String poster = "http://localhost:8089" + IMAGES + "poster.jpg";
        String banner = "http://localhost:8089" + IMAGES + "banner.png";
        // The poster link comes from nowshowing's imageLink and the banner from getcmshighlights'
        // image field. The empty comingsoon body and promotion's "null" text add no image.
        try (SiteServer site = new SiteServer(Map.of(
                "/.gv-api/nowshowing", "{\"data\":[{\"imageLink\":\"" + poster + "\"}]}",
                "/.gv-api/comingsoon", "",
                "/.gv-api/getcmspromotion", "{\"data\":[{\"imageLink\":\"null\"}]}",
                "/.gv-api/getcmshighlights", "{\"data\":[{\"image\":\"" + banner + "\"}]}",
                IMAGES + "poster.jpg", "JPG", IMAGES + "banner.png", "PNG"))) {
            ActivityController<MainActivity> controller = AppHost.launch(new Intent());
            // DBHelper is an inner class of MainActivity, so it is built on the running activity.
            // It reaches the same Images table that the client serves from.
            SQLiteDatabase cache = controller.get().new DBHelper(app).getWritableDatabase();
            // This row's download timestamp lies well in the past, so it counts as expired on the
            // next resume.
            cache.execSQL("INSERT INTO Images (url, data, downloadTimestamp) VALUES (?, ?, ?)",
                    new Object[]{"http://localhost:8089" + IMAGES + "old.png", new byte[]{1}, "2020-01-01 00:00:00.0"});
            // Resume fetches the feeds and deletes the expired row, and settle waits for the
            // downloads.
            controller.pause().resume();
            AppHost.settle();
            try (Cursor rows = cache.rawQuery("SELECT url, data FROM Images ORDER BY url", null)) {
                // Ordered by url, banner comes before poster, and the old row is gone.
                assertEquals(2, rows.getCount());
                rows.moveToFirst();
                assertEquals(banner, rows.getString(0));
                rows.moveToNext();
                assertEquals(poster, rows.getString(0));
                assertArrayEquals("JPG".getBytes(), rows.getBlob(1));
            }
            // The poster was downloaded only once across launch and resume.
            assertEquals(1, site.requestsTo(IMAGES + "poster.jpg").size());
            WebView webView = AppHost.webView(controller.get());
            // The poster cached on resume is served by the client without another fetch.
            WebResourceResponse cached = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, poster);
            assertArrayEquals("JPG".getBytes(), cached.getData().readAllBytes());
        }
    }
}
