package com.gv.igv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What Android does around the app, for the tests and the start class: launches MainActivity,
 * hands the page's navigations to its WebView client and lets background work finish.
 */
public class AppHost {
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    public static ActivityController<MainActivity> launch(Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        // As on a device, the public Download folder lies under the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Waits for the app's background threads, then runs what they posted to the main thread. */
    public static void settle() {
        try {
            for (int i = 0; i < 3; i++) {
                BACKGROUND.submit(() -> { }).get();
                MainActivity.esThread.submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The page navigates to url: the client may take it over, else the WebView loads it. */
    public static boolean navigate(MainActivity activity, String url) {
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        boolean overridden = client.shouldOverrideUrlLoading(webView, url);
        if (!overridden) {
            webView.loadUrl(url);
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
        }
        settle();
        return overridden;
    }

    /** The JavaScript last sent to the page after the page navigates to url. */
    public static String answer(MainActivity activity, String url) {
        navigate(activity, url);
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** The page opens a new window: the WebChromeClient makes it, and the WebView that it hands back is returned. */
    public static WebView openWindow(WebView webView) {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return transport.getWebView();
    }

    /** The back key pressed and released on the page, as its key listener gets it. */
    public static void pressBack(WebView webView) {
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }
}
