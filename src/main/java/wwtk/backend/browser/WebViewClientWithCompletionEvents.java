package wwtk.backend.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 *
 * When loading a url in a Webview, WebViewClientWithCompletionEvents can run a callback when the
 * url has finished loading
 *
 */

public class WebViewClientWithCompletionEvents extends WebChromeClient {

    /**
     * The WebView used to render HTML
     */
    private WebView webView;

    /**
     * Used to reach the package manager and to start activities for links that are not web links.
     */
    private Context context;

    /**
     * A callback that runs when the html page stops loading
     */
    private Runnable onLoadComplete;

    /**
     * Did the webpage finish loading
     */
    private Boolean finishedLoading = false;

    /**
     * Used for timing how long the url take to load
     */
    private long loadStartTime;

    /**
     * Set by loadUrl when the history is to be cleared once the new page has loaded
     */
    private boolean clearHistoryOnLoad = false;

    /**
     * Attaches itself and a WebViewClient to the given WebView
     *
     * @param context A reference to the Activity used to spawn this class.
     * @param webView A reference to the WebView to host the url
     * @param onLoadComplete A callback to be executed upon finishing loading the HTML page.
     */
    public WebViewClientWithCompletionEvents(Context context, WebView webView, Runnable onLoadComplete) {
        this.context = context;
        this.webView = webView;
        this.onLoadComplete = onLoadComplete;

        webView.setWebChromeClient(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Measured from the last loadUrl call, not from the start of this particular
                // navigation.
                long timeElapsed = System.currentTimeMillis() - loadStartTime;
                System.out.println("Finished loading page --" +
                        "timeElapsed:" + timeElapsed +
                        "   url:" + view.getUrl() +
                        "\n");
                // onProgressChanged may also report the end; whichever event comes first runs the
                // callback.
                if (!finishedLoading) finishLoadingFirstPage();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links stay in the webview; other schemes are offered to the system.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
                // If no activity can handle the scheme, returning false leaves the webview to load
                // the url itself.
                if (resolveInfos.size() > 0) {
                    context.startActivity(intent);
                    return true;
                }
                return false;
            }
        });
    }


    public void loadUrl(String url) {
        // Stops any load in progress before the next one starts.
        webView.stopLoading();
        // History is cleared only when a non-empty url is given, and only once that page has
        // loaded, as clearing keeps the current entry; the load still goes ahead when it is empty.
        if (!TextUtils.isEmpty(url)) {
            clearHistoryOnLoad = true;
        }
        loadStartTime = System.currentTimeMillis();
        webView.loadUrl(url);
    }

    /**
     * Called when the load progress for the webView has changed. If progress is 100,
     * the first completed load runs the callback.
     */
    @Override
    public void onProgressChanged(WebView webView, int progress) {
        // Progress 100 can arrive before onPageFinished, and both events can fire more than once
        // per page.
        if (progress == 100) {
            long timeElapsed = System.currentTimeMillis() - loadStartTime;
            System.out.println("Finished loading 100% --" +
                    "timeElapsed:" + timeElapsed +
                    "   url:" + webView.getUrl() +
                    "\n");

            if (!finishedLoading) {
                finishLoadingFirstPage();
            }
        }
    }

    private void finishLoadingFirstPage() {
        finishedLoading = true;
        if (clearHistoryOnLoad) {
            webView.clearHistory();
        }
        onLoadComplete.run();
    }
}
