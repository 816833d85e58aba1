package com.renvoria.kahootfamily.browser;

import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Tears down a WebView: it is detached from its parent first, so it is no longer in a window when
 * it is destroyed.
 */
public class WebViewHelper {
    public static void destroyWebView(WebView webView) {
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }
}
