/*
 * Calls the browser, shared-login and immersive-mode entry points once on a Robolectric activity,
 * and prints what each returns instead of asserting. The same activity is set as the static main
 * activity of both WebView browsers. Page events are played by calling the WebViewClient and
 * WebChromeClient that each browser installs, which are fetched back through Robolectric shadows.
 * The sign-in steps depend on order: the page must be shown before its popup is opened, and the
 * result calls and back keys act on that page. The custom-tab step builds the activity that
 * showWebView started from the recorded intent, so closeWebView has an activity to finish.
 */
package com.renvoria.algebra5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obraro.util.ViewUtil;
import com.renvoria.kahootfamily.browser.AndroidBrowserWithGoogleSignIn;
import com.renvoria.kahootfamily.browser.AndroidChromeCustomTabs;
import com.renvoria.sharedlogin.RenvoriaSharedLoginStorage;
import com.renvoria.sharedlogin.SharedLoginTest.SiblingProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import wwtk.backend.browser.AndroidEmbeddedBrowser;

/**
 * The example: does the Unity scripts' part on an activity that stands for the game's own, calls
 * each entry point and prints what came back. It asserts nothing; run it with
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set once in run() and read by page(), so page() can only be used after that.
     */
    private Activity game;

    /**
     * Returns the WebView inside the last child of the content frame, which is the layer a browser
     * adds, or null when the frame has no children; it assumes the WebView is that layer's first
     * child.
     */
    private WebView page() {
        ViewGroup content = game.findViewById(android.R.id.content);
        return content.getChildCount() == 0 ? null
                : (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    /**
     * Alpha shows whether the browser has revealed the page: the sign-in tests expect 0 before the
     * first load ends and 1 after it. The url is the last one passed to loadUrl, as Robolectric
     * records it.
     */
    private void printPage(String label) {
        WebView page = page();
        System.out.println(label + ": " + (page == null ? "no page shown"
                : "alpha " + page.getAlpha() + ", url " + shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void run() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Both browsers read the activity from these static fields, so the fields must be set
        // before any showWebView below.
        AndroidEmbeddedBrowser.mainActivity = game;
        AndroidBrowserWithGoogleSignIn.mainActivity = game;

        // A modal page, shown once loaded, then one that closes itself.
        AndroidEmbeddedBrowser browser = AndroidEmbeddedBrowser.getInstance();
        browser.showWebView("https://example.com/news", false);
        printPage("embedded page before load");
        // Robolectric never loads the page, so the client's onPageFinished is called by hand to
        // make the browser reveal it.
        shadowOf(page()).getWebViewClient().onPageFinished(page(), "https://example.com/news");
        printPage("embedded page after load");
        // With autoClose true, the page is meant to go away once loaded; progress 100 plays that
        // load here.
        browser.showWebView("https://example.com/set-cookie", true);
        shadowOf(page()).getWebChromeClient().onProgressChanged(page(), 100);
        printPage("embedded page with autoClose after load");
        // A cookie is set first, so the next print shows whether clearBrowsingData removed it.
        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        browser.clearBrowsingData();
        System.out.println("cookies after clearBrowsingData: " + CookieManager.getInstance().getCookie("https://example.com"));

        // The sign-in page, its links, its Google popup, the result and the back key.
        AndroidBrowserWithGoogleSignIn signIn = AndroidBrowserWithGoogleSignIn.getInstance();
        signIn.showWebView("https://example.com/login", false);
        // Kept in a local, because later steps keep using this page after the popup is opened and
        // after closeWebView, when page() would no longer find it.
        WebView page = page();
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://example.com/login");
        printPage("sign-in page after load");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:help@example.com")), mailApp);
        // For each link, prints true when the client takes the link away from the WebView and
        // false when it lets the page load it.
        for (String link : new String[]{"https://example.com/help", "mailto:help@example.com", "intent://nothing#Intent;end"}) {
            System.out.println("link " + link + " taken from the page: "
                    + shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        }
        // Plays window.open as WebView does: onCreateWindow gets a message whose obj is a
        // transport, and the popup comes back through transport.getWebView().
        WebView.WebViewTransport transport = page.new WebViewTransport();
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        // A Google accounts URL in the popup is expected to be cancelled and handed to the game;
        // the other URL is expected to load.
        for (String url : new String[]{"https://accounts.google.com/signin", "https://example.com/terms"}) {
            System.out.println("popup to " + url + " cancelled: "
                    + shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, url));
        }
        // The quotes inside the token show how the value is escaped into the JavaScript call.
        signIn.notifyGoogleAuthToken("token-\"1\"", "ada@example.com");
        System.out.println("JavaScript sent: " + shadowOf(page).getLastEvaluatedJavascript());
        signIn.notifyGoogleAuthError("cancelled by user");
        System.out.println("JavaScript sent: " + shadowOf(page).getLastEvaluatedJavascript());
        // The first back key is expected to destroy the popup; the second, with no popup left,
        // sends the page back through its history.
        signIn.escapeKeyPressed();
        System.out.println("back key: popup destroyed " + shadowOf(popup).wasDestroyCalled());
        signIn.escapeKeyPressed();
        System.out.println("back key: JavaScript sent: " + shadowOf(page).getLastEvaluatedJavascript());
        // Closing is expected to destroy the page and remove its wkbridge interface, so the second
        // printed value should be null.
        signIn.closeWebView();
        System.out.println("sign-in closed: page destroyed " + shadowOf(page).wasDestroyCalled()
                + ", wkbridge " + shadowOf(page).getJavascriptInterface("wkbridge"));

        // A custom tab, opened by the activity that Android starts, then closed.
        AndroidChromeCustomTabs.getInstance().showWebView(game, "https://example.com/tab", false);
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalStateException lateServiceConnection) {
            // Robolectric connects after unbindService, where a device does not.
        }
        // showWebView starts the AndroidChromeCustomTabs activity; the recorded intent is used to
        // build that activity here, as Android would launch it.
        Intent started = shadowOf(game).getNextStartedActivity();
        System.out.println("custom tabs: started " + started.getComponent().getClassName());
        AndroidChromeCustomTabs tabs = Robolectric.buildActivity(AndroidChromeCustomTabs.class, started).create().get();
        // Once created, the activity is expected to start the custom tab for result.
        System.out.println("custom tab intent: " + shadowOf(tabs).getNextStartedActivityForResult().intent);
        AndroidChromeCustomTabs.getInstance().closeWebView();
        System.out.println("custom tabs activity finishing: " + tabs.isFinishing());

        // Save the users list, query the provider, merge a sibling app's users.
        RenvoriaSharedLoginStorage storage = RenvoriaSharedLoginStorage.getInstance();
        // Real users and stub users are stored as one JSON object; this one holds a single real
        // user u1 and no stubs.
        storage.SetUsersListJson(game, "{\"users\":[{\"uuid\":\"u1\",\"name\":\"Ada\",\"is_stub_user\":\"false\","
                + "\"oauth\":{\"id_token\":\"t1\",\"expires\":100}}],\"stubUsers\":[]}");
        // This caller has no allow-list entry, so the printed answer is expected to be null, as
        // for the unknown callers in SharedLoginTest.
        System.out.println("provider answer to this app, unsigned here: " + game.getContentResolver()
                .query(Uri.parse("content://com.renvoria.algebra5.android.LoginProvider"), null, null, null, null));
        PackageInfo chess = new PackageInfo();
        chess.packageName = "com.renvoria.chess";
        chess.applicationInfo = new ApplicationInfo();
        chess.applicationInfo.enabled = true;
        shadowOf(game.getPackageManager()).installPackage(chess);
        // A sibling is read only if its package is installed and enabled and a provider is
        // registered under its authority. Its u1 row expires later than the stored u1 (200 against
        // 100), and its c2 row is a stub.
        ShadowContentResolver.registerProviderInternal("com.renvoria.chess.android.LoginProvider", new SiblingProvider()
                .row("u1", "Ada", "false", 200).row("c2", "Carl", "true", 300));
        System.out.println("merged users: " + storage.GetUsersListJson(game));

        // Immersive mode on the game's view.
        View view = game.getWindow().getDecorView();
        // Registered first, so the listener can restore the flags after the bars come back below.
        ViewUtil.register(view);
        ViewUtil.setImmersiveModeSticky(view);
        System.out.println("system UI flags: " + Integer.toHexString(view.getSystemUiVisibility()));
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        System.out.println("system UI flags after the bars came back: " + Integer.toHexString(view.getSystemUiVisibility()));
    }
}
