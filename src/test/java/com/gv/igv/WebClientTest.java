/*
 * Exercises the web view's clients in MainActivity, each test starting from a fresh launch through
 * AppHost. Tests call client, chrome client and download listener hooks directly with chosen URLs
 * and error codes, call AppHost.settle() to let posted work run, and then check the overlay's last
 * URL and visibility, the latest toast, evaluated JavaScript, download requests, dialogs and
 * started activities through Robolectric shadows.
 */
package com.gv.igv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(IgvTestRunner.class)
public class WebClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;
    private WebView overlay;
    private WebViewClient client;

    /**
     * Clears activities started during launch, so getNextStartedActivity in a test returns only
     * what that test caused.
     */
    @Before
    public void launch() {
        activity = AppHost.launch(new Intent()).get();
        webView = AppHost.webView(activity);
        overlay = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void paymentPageShowsTheLoadingOverlayAndFinishedPagesHideIt() {
        // A payment host at page start should make the overlay load the payment loading page; a
        // later finished page of the site should hide the overlay.
        client.onPageStarted(webView, "https://upayment.cinema.example/pay", null);
        AppHost.settle();
        assertEquals("file:///android_asset/www/html/payment_loading.html", shadowOf(overlay).getLastLoadedUrl());
        client.onPageFinished(webView, "http://localhost:8089/#!/home");
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void failingPaymentLoadShowsTheErrorPageAfterFiveSeconds() {
        client.onReceivedError(webView, -6, "refused", "https://upayment.cinema.example/pay");
        // Idles the main looper six seconds so any step the error handler delays within that time
        // has run before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("file:///android_asset/www/html/payment_error.html", shadowOf(overlay).getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void connectivityAndUnknownLinkErrorsToastAndReloadTheSite() {
        // Loading a deeper URL first makes the later assertion on the site root prove that the
        // error caused a reload; -2 is the WebViewClient host-lookup error.
        webView.loadUrl("http://localhost:8089/#!/movies");
        client.onReceivedError(webView, -2, "lookup", "http://localhost:8089/#!/movies");
        AppHost.settle();
        assertEquals("Error with internet connectivity. Please check your network and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:8089", shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("http://localhost:8089/#!/movies");
        client.onReceivedError(webView, -10, "scheme", "intent://x");
        AppHost.settle();
        assertEquals("Error opening unknown link.", ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:8089", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageHooksHandTheAppVersionAndAskForDeviceDetails() {
        client.onPageFinished(webView, "http://localhost:8089/#!/login");
        AppHost.settle();
        // settle() runs before reading the last evaluated script, because the hook's JavaScript is
        // checked only after posted work has run.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(".appVersion=6.5;"));
        client.onPageFinished(webView, "http://localhost:8089/igvweb#/home");
        AppHost.settle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("iGV.getDeviceDetailsAndroid();"));
    }

    @Test
    public void ticketDownloadsGoToDownloadManagerAndOthersAreRefused() {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8089/downloadTicketPasskit?id=1", "", "", "", 0);
        AppHost.settle();
        assertEquals("Downloading iGV QUICK TIX Passbook", ShadowToast.getTextOfLatestToast());
        // The completion broadcast carries no download id; the test expects the wallet-file
        // failure toast for it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.settle();
        assertEquals("Unable to open Pass Wallet file.", ShadowToast.getTextOfLatestToast());

        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8089/downloadTicketCalendar?id=1", "", "", "", 0);
        AppHost.settle();
        assertEquals("Downloading iGV QUICK TIX Calendar", ShadowToast.getTextOfLatestToast());
        // Two ticket downloads give two queued requests; the zip download below must leave the
        // count at two.
        assertEquals(2, shadowOf(downloads).getRequestCount());

        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8089/file.zip", "", "", "", 0);
        AppHost.settle();
        assertEquals("Error. Unknown file download.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void popupWindowsKeepLoginAndPayInAModalAndSendOthersToTheBrowser() {
        WebView popup = AppHost.openWindow(webView);
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();

        // false keeps the sign-in page in the popup; the Apple sign-in URL is taken by the app and
        // shown in a modal dialog, and an unknown site goes to the browser as a view intent.
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, "https://accounts.google.com/signin"));
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://appleid.apple.com/auth/authorize?client_id=igv"));
        Dialog modal = ShadowDialog.getLatestDialog();
        assertTrue(modal.isShowing());
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://example.org/partner"));
        assertEquals(Uri.parse("https://example.org/partner"), shadowOf(app).getNextStartedActivity().getData());

        // The payment-success device URL should close the modal that the popup opened.
        AppHost.navigate(activity, "device:onpaymentsuccess:done");
        assertFalse(modal.isShowing());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        Uri[][] picked = new Uri[1][];
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // Request code 1 is the one this test expects the chooser to have been started with; the
        // result's data URI should reach the page callback as a one-element array.
        activity.onActivityResult(1, MainActivity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, picked[0]);
    }

    @Test
    public void cameraRequestOfThePageIsGrantedFromTheDialog() {
        String[][] granted = new String[1][];
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://localhost:8089"); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        };
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The page's camera request should raise a dialog; clicking its positive button should
        // grant exactly the requested video-capture resource.
        chrome.onPermissionRequest(request);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow Permission to camera", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);
    }
}
