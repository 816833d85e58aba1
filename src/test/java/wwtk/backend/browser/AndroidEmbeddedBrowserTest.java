/*
 * Tests that drive one shared AndroidEmbeddedBrowser against a fresh Robolectric activity per
 * test, and the sign-in page's clients beside it. Page events are fed by calling the WebViewClient
 * and WebChromeClient that each class installs, fetched through Robolectric shadows. The browser's
 * views are found by position: the layer is the newest child of the activity's content view, and
 * the WebView is the layer's first child. Each test depends on setUp pointing the static
 * mainActivity at the new activity, and on tearDown closing whatever view the test left open.
 */
package wwtk.backend.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvoria.kahootfamily.browser.AndroidBrowserWithGoogleSignIn;
import com.renvoria.kahootfamily.browser.WebClientDetectingGoogleSignin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The modal page, its close, cookie clearing and non-web links through AndroidEmbeddedBrowser, as
 * Unity calls it, with the page's events played through the clients that it installs; cookie
 * clearing, the links and the load rule also through the sign-in page's classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidEmbeddedBrowserTest {
    /**
     * The singleton outlives each test, so a WebView left open would carry into the next test
     * unless tearDown closed it.
     */
    private final AndroidEmbeddedBrowser browser = AndroidEmbeddedBrowser.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must be set before showWebView, since the browser attaches its layer to this activity's
        // content view, where layer() looks for it.
        AndroidEmbeddedBrowser.mainActivity = activity;
    }

    @After
    public void tearDown() {
        // Runs even when a test never opened a view; closeWebViewRemovesTheLayerOnce shows that a
        // close with nothing open returns without failing.
        browser.closeWebView();
    }

    private ViewGroup layer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the browser's layer was the last view added to the content view.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private WebView webView() {
        return (WebView) layer().getChildAt(0);
    }

    @Test
    public void showWebViewLoadsHiddenShowsOnLoadAndAutoCloses() {
        browser.showWebView("https://example.com/a", false);
        WebView webView = webView();
        // Loading starts hidden (alpha 0) and becomes visible only on a load event.
        assertEquals(0f, webView.getAlpha(), 0f);
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/a");
        assertEquals(1f, webView.getAlpha(), 0f);

        browser.showWebView("https://example.com/b", true);
        // A second show reuses the open WebView and hides it again for the new load.
        assertSame(webView, webView());
        assertEquals(0f, webView.getAlpha(), 0f);
        assertEquals("https://example.com/b", shadowOf(webView).getLastLoadedUrl());
        // Progress 100 counts as a finished load just as onPageFinished does; with autoClose true
        // it also detaches and destroys the view.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(1f, webView.getAlpha(), 0f);
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void closeWebViewRemovesTheLayerOnce() {
        browser.showWebView("https://example.com/a", false);
        ViewGroup layer = layer();
        WebView webView = webView();
        browser.closeWebView();
        assertEquals(0, layer.getChildCount());
        assertEquals(View.GONE, layer.getVisibility());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Passing here with no exception is the check that a second close is harmless.
        browser.closeWebView();
    }

    @Test
    public void clearBrowsingDataRemovesCookiesInBothBrowsers() {
        for (Runnable clear : new Runnable[]{browser::clearBrowsingData,
                AndroidBrowserWithGoogleSignIn.getInstance()::clearBrowsingData}) {
            // The cookie is set again in each pass, so the second browser's check cannot pass on
            // the first one's clearing.
            CookieManager.getInstance().setCookie("https://example.com", "session=1");
            clear.run();
            assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        }
    }

    @Test
    public void linksThatAreNotWebLinksGoToAnAppThatHandlesThem() {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@example.com")), mailApp);
        WebView embedded = new WebView(activity);
        // Constructing the client installs it on the WebView, which is why the result is not kept.
        new WebViewClientWithCompletionEvents(activity, embedded, () -> { });
        WebView signIn = new WebView(activity);
        new WebClientDetectingGoogleSignin(activity, signIn, () -> { }, () -> { });

        for (WebView webView : new WebView[]{embedded, signIn}) {
            WebViewClient client = shadowOf(webView).getWebViewClient();
            assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.com"));
            // getNextStartedActivity removes the intent it returns, so the null at the end of the
            // loop means none of the other three links started anything.
            assertEquals(Uri.parse("mailto:a@example.com"), shadowOf(activity).getNextStartedActivity().getData());
            assertFalse(client.shouldOverrideUrlLoading(webView, "intent://nothing#Intent;end"));
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
            assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/page"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void loadCallbackFiresOnceAClientWhicheverEventComesFirst() {
        WebView embedded = new WebView(activity);
        WebView signIn = new WebView(activity);
        // An array, because the lambdas cannot assign a local counter.
        int[] fired = {0};
        Runnable[] newClients = {
                () -> new WebViewClientWithCompletionEvents(activity, embedded, () -> fired[0]++),
                () -> new WebClientDetectingGoogleSignin(activity, signIn, () -> fired[0]++, () -> { })};
        WebView[] webViews = {embedded, signIn};
        for (int i = 0; i < 2; i++) {
            WebView webView = webViews[i];
            fired[0] = 0;
            newClients[i].run();
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
            // Progress below 100, for example 60, is not a finished load.
            assertEquals(0, fired[0]);
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com");
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
            // Three completion events give one callback: the first, progress 100, fires it and the
            // rest are ignored.
            assertEquals(1, fired[0]);

            // A new client starts its own once-only count, and here onPageFinished arrives first,
            // so the count reaches 2, not 3.
            newClients[i].run();
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com");
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
            assertEquals(2, fired[0]);
        }
    }
}
