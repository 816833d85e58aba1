/*
 * A WebChromeClient that controls one WebView. It installs itself and a WebViewClient on that
 * view, and it detects the end of the first page load (from onPageFinished or from progress
 * reaching 100) to clear history, expose itself to JavaScript as "wkbridge" and run the
 * load-complete callback once. Pages that open a window get a second, popup WebView; the popup's
 * navigations to the Google sign-in host are stopped and reported through the sign-in callback.
 * Sign-in results go back to the page by calling window functions with evaluateJavascript, and
 * links with schemes other than http(s) are handed to another app when one can handle them.
 */
package com.renvoria.kahootfamily.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class WebClientDetectingGoogleSignin extends WebChromeClient {
    public static final String GOOGLE_SIGNIN_HOST = "accounts.google.com";
    private Activity mainActivity;
    private Runnable onContinueWithGoogleButtonClicked;
    private Runnable onLoadComplete;
    private WebView popupWebView;
    private long loadStartTime;
    private WebView webView;
    /**
     * Makes the first-page work run once per client, even though both onPageFinished and progress
     * 100 lead to it; the owner builds a new client for each show, so the flag starts false on
     * every load.
     */
    private Boolean wkBridgeInitialized = false;

    public WebClientDetectingGoogleSignin(Activity activity, WebView webView, Runnable onLoadComplete, Runnable onContinueWithGoogleButtonClicked) {
        this.mainActivity = activity;
        this.webView = webView;
        this.onLoadComplete = onLoadComplete;
        this.onContinueWithGoogleButtonClicked = onContinueWithGoogleButtonClicked;
        this.webView.setWebChromeClient(this);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // loadStartTime is set in loadUrl; the elapsed time is only logged.
                long timeElapsed = System.currentTimeMillis() - loadStartTime;
                System.out.println("Finished loading page --timeElapsed:" + timeElapsed + "   url:" + view.getUrl() + "\n");
                if (!wkBridgeInitialized) {
                    finishLoadingFirstPage();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For example, a "tel:" link opens in a matching app when any activity resolves
                // it; if none does, returning false lets the WebView try to load it.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (mainActivity.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                        mainActivity.startActivity(i);
                        return true;
                    }
                }

                return false;
            }
        });
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        if (popupWebView != null) {
            WebViewHelper.destroyWebView(popupWebView);
        }
        popupWebView = new WebView(mainActivity);
        popupWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();

                if (host != null && host.equals(GOOGLE_SIGNIN_HOST)) {
                    onContinueWithGoogleButtonClicked.run();
                    return true;
                }

                return false;
            }
        });

        popupWebView.getSettings().setSupportMultipleWindows(true);
        popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupWebView);
        resultMsg.sendToTarget();

        return true;
    }

    private void finishLoadingFirstPage() {
        // The new page is current now, so clearing history leaves nothing of an earlier session
        // to go back to.
        webView.clearHistory();
        // An object added this way becomes visible to JavaScript only from the next page load on,
        // not on the page that just finished.
        webView.addJavascriptInterface(this, "wkbridge");
        wkBridgeInitialized = true;
        onLoadComplete.run();
    }

    public void loadUrl(String url) {
        loadStartTime = System.currentTimeMillis();
        // Stops any current load; history is cleared once the new page has loaded, as clearing
        // keeps the current entry.
        webView.stopLoading();
        // History is cleared in finishLoadingFirstPage, after this load has completed.
        webView.loadUrl(url);
    }

    /**
     * The bridge is removed before the views are destroyed. Nulling both references makes the
     * later notify and escape calls return without doing anything.
     */
    public void closeWebView() {
        if (webView != null) {
            webView.removeJavascriptInterface("wkbridge");
        }
        if (popupWebView != null) {
            WebViewHelper.destroyWebView(popupWebView);
        }

        popupWebView = null;
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
        }

        webView = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Either this or onPageFinished may come first; whichever does runs the first-page work,
        // and the flag stops the other.
        if (newProgress == 100) {
            long timeElapsed = System.currentTimeMillis() - loadStartTime;
            System.out.println("Finished loading 100% --timeElapsed:" + timeElapsed + "   url:" + view.getUrl() + "\n");
            if (!wkBridgeInitialized) {
                finishLoadingFirstPage();
            }
        }
    }

    public void notifyGoogleAuthToken(String token, String email) {
        if (webView == null) {
            return;
        }

        // JSONObject.quote wraps the value in double quotes and escapes it; for example, ab"c
        // becomes "ab\"c", so quotes and backslashes stay inside the string literal. The page must
        // define mobileAppGoogleAuthCompleted on window.
        String js = "window.mobileAppGoogleAuthCompleted(" + JSONObject.quote(token) + ", " + JSONObject.quote(email) + ");";
        webView.evaluateJavascript(js, null);
    }

    public void notifyGoogleAuthError(String error) {
        if (webView == null) {
            return;
        }

        System.out.println("notifyGoogleAuthError:" + error);
        String js = "window.mobileAppGoogleAuthFailed(" + JSONObject.quote(error) + ");";
        webView.evaluateJavascript(js, null);
    }

    /**
     * With a popup open, Escape only closes the popup. Otherwise, a history length of 4 gives
     * go(-3), back to the first entry; a length of 1 gives a delta of 0, which reloads the current
     * page.
     */
    public void escapeKeyPressed() {
        if (popupWebView != null) {
            WebViewHelper.destroyWebView(popupWebView);
            popupWebView = null;
        } else if (webView != null) {
            String code = "window.history.go(-(window.history.length - 1));";
            webView.evaluateJavascript(code, null);
        }
    }
}
