package com.renvoria.kahootfamily.browser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Activity that exists only to launch a custom tab; the URL and flag are static because showWebView
 * runs on an instance made with new. The instance Android creates then takes its place in
 * getInstance, so that closeWebView reaches the open tab.
 */
public class AndroidChromeCustomTabs extends Activity {
    private static AndroidChromeCustomTabs ourInstance = new AndroidChromeCustomTabs();
    private static boolean autoCloseAfterLoading = false;
    private static String webURL;
    private int CHROME_CUSTOM_TAB_REQUEST_CODE = 100;

    public static AndroidChromeCustomTabs getInstance() {
        return ourInstance;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ourInstance = this;
        openURLInChromeCustomTabs();
    }

    /**
     * The URL is read from the static field set by showWebView before this activity was started.
     */
    private void openURLInChromeCustomTabs() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        // 3872643 is 0x3B1783, the toolbar color as an opaque RGB value.
        builder.setToolbarColor(3872643);
        builder.setShowTitle(false);
        builder.setUrlBarHidingEnabled(true);
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setData(Uri.parse(webURL));
        startActivityForResult(customTabsIntent.intent, this.CHROME_CUSTOM_TAB_REQUEST_CODE);
    }

    /**
     * Falls back to a plain VIEW intent, handled by any browser, when Chrome's custom tabs service
     * cannot be bound.
     */
    public void showWebView(Activity activity, String webURL, boolean autoCloseAfterLoading) {
        AndroidChromeCustomTabs.webURL = webURL;
        AndroidChromeCustomTabs.autoCloseAfterLoading = autoCloseAfterLoading;
        if (isChromeCustomTabsSupported(activity)) {
            System.out.println("AndroidChromeCustomTabs  tabs supported");
            activity.startActivity(new Intent(activity, AndroidChromeCustomTabs.class));
            return;
        }
        System.out.println("AndroidChromeCustomTabs  tabs not supported, open page");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webURL)));
    }

    // Chrome supports custom tabs if its custom tabs service can be bound.
    private boolean isChromeCustomTabsSupported(Context context) {
        Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        intent.setPackage("com.android.chrome");
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }

            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            }
        };
        // Only the result of the bind is needed, so the connection is dropped at once.
        boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        context.unbindService(connection);
        return bound;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Whatever the result, the relay activity finishes once the tab returns.
        if (requestCode == this.CHROME_CUSTOM_TAB_REQUEST_CODE && resultCode == RESULT_OK) {
            intent.getStringExtra("result");
        }
        finish();
    }

    public void closeWebView() {
        System.out.println("closeWebView");
        finishActivity(this.CHROME_CUSTOM_TAB_REQUEST_CODE);
        finish();
    }
}
