/*
 * Tests that AndroidChromeCustomTabs.getInstance().showWebView starts the AndroidChromeCustomTabs
 * activity when the custom-tabs service can be bound. That activity then opens the URL as a custom
 * tab for result with request code 100. When the service can't be bound, a plain ACTION_VIEW
 * intent is started instead. closeWebView on the instance is expected to finish both the tab
 * request and the activity.
 */
package com.renvoria.kahootfamily.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The game opens a page in a custom tab through getInstance(), and closes it the
 * same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidChromeCustomTabsTest {
    private static final String URL = "https://example.com/tab";
    private Activity game;

    /** The started activity, recording the request codes that it finishes. */
    public static class RecordingTabs extends AndroidChromeCustomTabs {
        /**
         * Read after closeWebView to see which request codes were finished.
         */
        final List<Integer> finishedRequests = new ArrayList<>();

        @Override
        public void finishActivity(int requestCode) {
            finishedRequests.add(requestCode);
            // super is still called, so the activity records the finish as it normally would.
            super.finishActivity(requestCode);
        }
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Robolectric delivers onServiceConnected at the next idle even after unbindService, where a
     * device drops it; the connection then throws, and that call is dropped here.
     */
    private static void dropLateServiceConnection() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Launches through the game activity, drops the late connection, then builds the given class
     * from the started intent, so subclasses such as RecordingTabs can stand in for the activity.
     */
    private <T extends AndroidChromeCustomTabs> T startTabsActivity(Class<T> activityClass) {
        AndroidChromeCustomTabs.getInstance().showWebView(game, URL, false);
        dropLateServiceConnection();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(new ComponentName(game, AndroidChromeCustomTabs.class), started.getComponent());
        return Robolectric.buildActivity(activityClass, started).create().get();
    }

    @Test
    public void showWebViewOpensACustomTabForTheUrl() {
        AndroidChromeCustomTabs tabs = startTabsActivity(AndroidChromeCustomTabs.class);
        IntentForResult tab = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(100, tab.requestCode);
        assertEquals(Intent.ACTION_VIEW, tab.intent.getAction());
        assertEquals(Uri.parse(URL), tab.intent.getData());
        assertTrue(tab.intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void showWebViewWithoutTheServiceOpensAPlainViewIntent() {
        // Marking the custom-tabs service action unbindable makes the bind fail, and showWebView
        // is expected to fall back without any idle.
        shadowOf(game.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        AndroidChromeCustomTabs.getInstance().showWebView(game, URL, false);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(URL), started.getData());
        // No component is set, so the plain intent goes to whatever app handles the URL.
        assertNull(started.getComponent());
    }

    @Test
    public void closeWebViewFinishesTheTabAndTheStartedActivity() {
        RecordingTabs tabs = startTabsActivity(RecordingTabs.class);
        AndroidChromeCustomTabs.getInstance().closeWebView();
        // 100 is the request code the custom tab was started with.
        assertEquals(List.of(100), tabs.finishedRequests);
        assertTrue(tabs.isFinishing());
    }
}
