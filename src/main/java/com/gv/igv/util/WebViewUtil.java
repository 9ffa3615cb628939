/*
 * Returns the URL one step back in the WebView's history, or an empty string when the current page
 * is the first entry.
 */
package com.gv.igv.util;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;

public class WebViewUtil {
    public static String getPreviousUrl(WebView webView) {
        WebBackForwardList history = webView.copyBackForwardList();

        if (history.getCurrentIndex() > 0) {
            return history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
        }

        return "";
    }
}
