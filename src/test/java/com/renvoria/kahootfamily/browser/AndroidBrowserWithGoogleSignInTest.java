/*
 * Tests AndroidBrowserWithGoogleSignIn on a Robolectric activity that is set as its static main
 * activity. The page is reached through the layer the browser adds last to the content frame. Page
 * loads, load progress and window.open are played by calling the clients the browser installs on
 * the WebView, which are fetched through shadows. tearDown closes the browser after each test, so
 * no page is left over for the next test that gets the instance.
 */
package com.renvoria.kahootfamily.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The sign-in page, its result, its back key and its close through AndroidBrowserWithGoogleSignIn,
 * as Unity calls it, with the page's events and its window.open played through the clients that
 * it installs.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidBrowserWithGoogleSignInTest {
    private final AndroidBrowserWithGoogleSignIn browser = AndroidBrowserWithGoogleSignIn.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh activity; the browser reads it from the static field, so the
        // field is set before any showWebView.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidBrowserWithGoogleSignIn.mainActivity = activity;
    }

    @After
    public void tearDown() {
        browser.closeWebView();
    }

    /**
     * The layer is the content frame's last child; the tests expect the WebView to be its first
     * child.
     */
    private ViewGroup layer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /** Shows a page and plays its first load; returns the page's WebView. */
    private WebView showLoadedPage() {
        browser.showWebView("https://example.com/login", false);
        WebView webView = (WebView) layer().getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/login");
        return webView;
    }

    /** Plays the page's window.open and returns the popup that the client hands back. */
    private WebView openPopup(WebView webView) {
        // The transport must be an inner object of the page, because onCreateWindow's message
        // carries one. The client returning true means it created a popup and handed it to the
        // transport.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, resultMsg));
        return transport.getWebView();
    }

    @Test
    public void showWebViewLoadsHiddenAndShowsOnFirstLoad() {
        browser.showWebView("https://example.com/a", false);
        WebView webView = (WebView) layer().getChildAt(0);
        // The page starts at alpha 0. It is shown only when progress reaches 100, which is also
        // expected to clear its history.
        assertEquals(0f, webView.getAlpha(), 0f);
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(1f, webView.getAlpha(), 0f);
        assertNotNull(shadowOf(webView).getJavascriptInterface("wkbridge"));

        // A second show reuses the same WebView. With autoClose true, the end of the load detaches
        // the page and destroys it.
        browser.showWebView("https://example.com/b", true);
        assertSame(webView, layer().getChildAt(0));
        assertEquals("https://example.com/b", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/b");
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void popupToGoogleIsCancelledAndTellsUnity() {
        WebView popup = openPopup(showLoadedPage());
        // Hidden first, so the check below shows that a cancelled Google popup makes the layer
        // visible again.
        layer().setVisibility(View.INVISIBLE);
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The Unity message is checked through what is printed, so System.out is captured; finally
        // puts it back even when the assert fails.
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://accounts.google.com/o/oauth2/auth?x=1"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("UnitySendMessage GoogleSignInBridge.UserClickedSignInButton()"));
        assertEquals(View.VISIBLE, layer().getVisibility());
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, "https://example.com/next"));
    }

    @Test
    public void signInResultReachesThePageQuoted() {
        WebView webView = showLoadedPage();
        // The quote in the token must come out escaped with a backslash inside the JavaScript
        // string literal.
        browser.notifyGoogleAuthToken("to\"ken", "a@example.com");
        assertEquals("window.mobileAppGoogleAuthCompleted(\"to\\\"ken\", \"a@example.com\");",
                shadowOf(webView).getLastEvaluatedJavascript());
        // The error path is expected to make a hidden layer visible again.
        layer().setVisibility(View.GONE);
        browser.notifyGoogleAuthError("it's \"bad\"");
        assertEquals("window.mobileAppGoogleAuthFailed(\"it's \\\"bad\\\"\");",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, layer().getVisibility());
        // A result after close must not throw, although no page is left to receive it.
        browser.closeWebView();
        browser.notifyGoogleAuthError("too late");
    }

    @Test
    public void escapeKeyClosesThePopupElseGoesBackToTheFirstPage() {
        WebView webView = showLoadedPage();
        WebView popup = openPopup(webView);
        // With a popup open, the back key destroys the popup and sends no JavaScript to the page.
        browser.escapeKeyPressed();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // Without a popup, the back key sends the page to its first history entry by going back
        // length - 1 steps; for example, 3 entries give go(-2).
        browser.escapeKeyPressed();
        assertEquals("window.history.go(-(window.history.length - 1));",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void closeWebViewRemovesBridgePopupAndPage() {
        WebView webView = showLoadedPage();
        WebView popup = openPopup(webView);
        ViewGroup layer = layer();
        // Close is expected to empty and hide the layer, remove the bridge, and destroy both the
        // popup and the page.
        browser.closeWebView();
        assertEquals(0, layer.getChildCount());
        assertEquals(View.GONE, layer.getVisibility());
        assertNull(shadowOf(webView).getJavascriptInterface("wkbridge"));
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // A second close, and a client closed twice, must not throw, so closing is expected to be
        // repeatable.
        browser.closeWebView();
        WebClientDetectingGoogleSignin client = new WebClientDetectingGoogleSignin(activity, new WebView(activity), null, null);
        client.closeWebView();
        client.closeWebView();
    }
}
