/*
 * A singleton that lays a full-screen WebView over the host activity, loads a URL into it and
 * keeps the page invisible (alpha 0) until the first page has loaded. Each show builds a new
 * WebClientDetectingGoogleSignin, which calls back here in two cases: when loading finishes, the
 * page is revealed and optionally closed; when a popup heads for the sign-in host, Unity is told
 * and the overlay is made visible. The native sign-in result then comes back through
 * notifyGoogleAuthToken or notifyGoogleAuthError and is passed on to the page. Each view change is
 * posted with runOnUiThread on the static mainActivity, which must be set before the first call.
 */
package com.renvoria.kahootfamily.browser;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class AndroidBrowserWithGoogleSignIn {
    /**
     * Every method dereferences this, so it must hold the running activity before any call,
     * including getInstance().showWebView.
     */
    public static Activity mainActivity;
    private static final AndroidBrowserWithGoogleSignIn ourInstance = new AndroidBrowserWithGoogleSignIn();
    /**
     * Set by each showWebView call and read when the first page finishes; when true, the overlay
     * is torn down as soon as it has been revealed.
     */
    private boolean autoCloseAfterLoading;
    private final String renvoriaPurpleColor;
    /**
     * The full-screen container added over the activity's content; null means no overlay exists,
     * and closeWebView resets it to null so the next show builds a new one.
     */
    private FrameLayout webLayout;
    private Runnable onContinueWithGoogleButtonClickedCallback;
    private Runnable onLoadCompleteCallback;
    /**
     * Replaced on every show, so the notify and escape calls always reach the client of the latest
     * load.
     */
    private WebClientDetectingGoogleSignin webClientDetectingGoogleSignin;
    private WebView webView;

    public static AndroidBrowserWithGoogleSignIn getInstance() {
        return ourInstance;
    }

    private AndroidBrowserWithGoogleSignIn() {
        this.renvoriaPurpleColor = "#46178F";
        this.autoCloseAfterLoading = false;
        // Run by the client once the first page has loaded: it undoes the alpha 0 set in
        // showWebView and then closes the overlay when auto-close was requested.
        this.onLoadCompleteCallback = new Runnable() {
            @Override
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.setAlpha(1.0f);
                    }
                });
                if (autoCloseAfterLoading) {
                    closeWebView();
                }
            }
        };
        // Run when the page's popup navigates to the sign-in host: the Unity side is told to start
        // the native sign-in, and the overlay container is set visible.
        this.onContinueWithGoogleButtonClickedCallback = new Runnable() {
            @Override
            public void run() {
                System.out.println("onContinueWithGoogleButtonClickedCallback");
                // Calls the method UserClickedSignInButton on the Unity object named
                // GoogleSignInBridge, with an empty argument.
                UnityPlayer.UnitySendMessage("GoogleSignInBridge", "UserClickedSignInButton", "");
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
    }

    /**
     * A first call creates and attaches the layout and WebView. A later call made before
     * closeWebView reuses both, builds a new client and loads the new URL into the same view.
     */
    public void showWebView(final String webURL, boolean autoCloseAfterLoading) {
        this.autoCloseAfterLoading = autoCloseAfterLoading;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the data URI from the activity's current intent and stores that intent
                // back on the activity.
                mainActivity.getIntent().setData(null);
                mainActivity.setIntent(mainActivity.getIntent());
                if (webLayout == null) {
                    webLayout = new FrameLayout(mainActivity);
                    // The layout fills the activity and is focusable so it can take key focus from
                    // the content beneath it.
                    mainActivity.addContentView(webLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    webLayout.setFocusable(true);
                    webLayout.setFocusableInTouchMode(true);
                }
                // The WebView outlives single loads and is configured only when it is created;
                // closeWebView destroys it and nulls it, so settings are applied again after a
                // close.
                if (webView == null) {
                    webView = new WebView(mainActivity);
                    configureWebview(webView);
                }
                // The client's constructor installs itself and a WebViewClient on this view, so
                // any earlier client stops receiving callbacks from it.
                webClientDetectingGoogleSignin = new WebClientDetectingGoogleSignin(mainActivity, webView, onLoadCompleteCallback, onContinueWithGoogleButtonClickedCallback);
                webClientDetectingGoogleSignin.loadUrl(webURL);
                // A hardware layer keeps the alpha change from the load callback cheap.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Attaching only when the view has no parent avoids the IllegalStateException that
                // addView throws for a view that is already attached.
                if (webView.getParent() == null) webLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webLayout.requestFocus();
                webView.requestFocus();
                // The view stays attached and keeps loading while transparent; the load-complete
                // callback sets alpha back to 1.
                webView.setAlpha(0.0f);
            }
        });
    }

    /**
     * The call does nothing if no show has happened yet.
     */
    public void notifyGoogleAuthToken(final String token, final String email) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webClientDetectingGoogleSignin != null) {
                    webClientDetectingGoogleSignin.notifyGoogleAuthToken(token, email);
                }
            }
        });
    }

    public void notifyGoogleAuthError(final String authError) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown again so the page can display the failure, when the overlay is still
                // open.
                if (webLayout != null) {
                    webLayout.setVisibility(View.VISIBLE);
                }
                if (webClientDetectingGoogleSignin != null) {
                    webClientDetectingGoogleSignin.notifyGoogleAuthError(authError);
                }
            }
        });
    }

    /**
     * Multiple windows and automatic window opening let the page's window.open reach the client's
     * onCreateWindow, where the sign-in popup is caught. The wide viewport together with overview
     * mode fits the page to the screen width.
     */
    private void configureWebview(WebView webView) {
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Each show fetches the page from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setGeolocationEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setBackgroundColor(Color.parseColor(renvoriaPurpleColor));
    }

    /**
     * Does nothing when no overlay exists. Otherwise it empties, hides and detaches the layout,
     * lets the client drop its bridge and popup, and destroys the WebView, so the next show starts
     * from new views.
     */
    public void closeWebView() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webLayout != null) {
                    webLayout.removeAllViews();
                    webLayout.setVisibility(View.GONE);
                    ((ViewGroup) webLayout.getParent()).removeView(webLayout);
                    webLayout = null;
                    if (webClientDetectingGoogleSignin != null) {
                        webClientDetectingGoogleSignin.closeWebView();
                    }
                    if (webView != null) {
                        webView.destroy();
                    }
                    webView = null;
                }
            }
        });
    }

    /**
     * Clears cookies for every WebView in the app, not only this overlay; flush writes the now
     * empty store to disk.
     */
    public void clearBrowsingData() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * The client either closes an open popup or steps the page back to its first history entry.
     */
    public void escapeKeyPressed() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webClientDetectingGoogleSignin != null) {
                    webClientDetectingGoogleSignin.escapeKeyPressed();
                }
            }
        });
    }
}
