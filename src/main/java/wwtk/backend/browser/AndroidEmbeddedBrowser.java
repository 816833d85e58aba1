package wwtk.backend.browser;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * @Brief  A central class to manage opening modal web pages on top of unity. A modal webpage can
 * close automatically after the url has finished loading.
 * <p>
 * For example, to open a modal webpage from Unity:<br/>
 * <code> AndroidEmbeddedBrowser.getInstance().showWebView("google.com", true);</code><br/>
 * To manually close the webview:<br/>
 * <code> AndroidEmbeddedBrowser.getInstance().closeWebView();</code><br/>
 */

public class AndroidEmbeddedBrowser {

    /**
     * A static reference to the Unity Activity used to spawn the modal webview
     */
    public static Activity mainActivity;

    /**
     * Singleton instance
     */
    private static final AndroidEmbeddedBrowser ourInstance = new AndroidEmbeddedBrowser();

    /**
     * Singleton getter
     *
     * @return the singleton instance
     */
    public static AndroidEmbeddedBrowser getInstance() {
        return ourInstance;
    }

    /**
     * if true, automatically close when the url is finished loading
     */
    private boolean autoCloseAfterLoading = false;

    /**
     * A reference to a webview used to render HTML
     */
    private WebView webView;

    /**
     * A reference to a layer over Unity to host the webview
     */
    private FrameLayout webLayout;

    /**
     * A callback that indicates when the webpage finishes loading
     */
    private Runnable onLoadCompleteCallback = new Runnable() {
        // Shared by every load, so it acts on whichever webView and webLayout are current when it
        // runs.
        @Override
        public void run() {
            // Run on the UI thread.  Finish loading and show webview.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is added at alpha 0 in showWebView; this reveals it once the first
                    // page has loaded.
                    webView.setAlpha(1);
                    webLayout.requestFocus();
                    webView.requestFocus();
                }
            });
            // auto close
            if (autoCloseAfterLoading) {
                closeWebView();
            }
        }
    };

    private AndroidEmbeddedBrowser() {
    }

    /**
     * Show a web view
     *
     * @param webURL               a URL to display in the webview
     * @param autoCloseAfterLoading close url after loading?
     */
    public void showWebView(final String webURL, boolean autoCloseAfterLoading) {
        // Stored before the UI work is posted, so a later call overwrites the flag for a page that
        // is still loading.
        this.autoCloseAfterLoading = autoCloseAfterLoading;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layer over Unity is created once and reused until closeWebView sets it back
                // to null.
                if (webLayout == null) {
                    webLayout = new FrameLayout(mainActivity);
                    mainActivity.addContentView(webLayout, new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    webLayout.setFocusable(true);
                    webLayout.setFocusableInTouchMode(true);
                }
                if (webView == null) {
                    webView = new WebView(mainActivity);
                    configureWebview(webView);
                }
                // A new client is made for each call, so its finishedLoading starts false again
                // and the callback can fire once more.
                WebViewClientWithCompletionEvents webViewClient =
                        new WebViewClientWithCompletionEvents(mainActivity, webView, onLoadCompleteCallback);
                webViewClient.loadUrl(webURL);

                //Forces webView hardware acceleration
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // add a view for the webview
                FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                // The view is added only once; a second call before closeWebView reuses it where
                // it already stands.
                if (webView.getParent() == null) webLayout.addView(webView, wvParams);

                // Kept invisible until onLoadCompleteCallback sets alpha back to 1, so the page is
                // not shown half-loaded.
                webView.setAlpha(0);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);

                // The layer takes focus first, then the webview, so key and touch input go to the
                // page.
                webLayout.requestFocus();
                webView.requestFocus();
            }
        });
    }

    /**
     * Configure the webview with some reasonable initial settings
     *
     * @param view the webviw to configure
     */
    private void configureWebview(WebView view) {
        // These flags apply to the webview only; ViewUtil is not called here.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        // With multiple windows enabled, the page's window-open requests go to the chrome client.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setGeolocationEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Removes the web views from their parents, hides the layer and removes it from the activity
     */
    public void closeWebView() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null webLayout means nothing is open, so repeated close calls do nothing.
                if (webLayout != null) {
                    // Views are detached before destroy so the webview is no longer in a window
                    // when it is torn down.
                    webLayout.removeAllViews();
                    webLayout.setVisibility(View.GONE);
                    ((ViewGroup) webLayout.getParent()).removeView(webLayout);
                    // Both fields are set to null so the next showWebView builds a fresh layer and
                    // webview.
                    webLayout = null;
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }

    /**
     * Clear cookies for all webviews. api 21 changed how cookies are
     * cleared, so older versions use CookieSyncManager
     */
    public void clearBrowsingData()
    {
        // Level 21 and above clear cookies through CookieManager and flush them to storage; older
        // levels sync by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mainActivity);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }
}
