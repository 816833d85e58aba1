/*
 * Checks with Robolectric that ViewUtil sets a view's system UI flags to exactly FULL_SET, both
 * directly and through ImmersiveModeRunnable, and replaces any flags already there. It also checks
 * that a registered view gets FULL_SET back from its listener for some dispatched values and keeps
 * its flags for others.
 */
package com.obraro.util;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Immersive mode on a view, set directly, by the runnable, and again by the registered
 * listener when the system drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewUtilTest {
  /**
   * The exact flags the tests expect; since the check is assertEquals, any extra flag left over
   * from before fails it.
   */
  private static final int FULL_SET = View.SYSTEM_UI_FLAG_LOW_PROFILE
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  private final View view = new View(RuntimeEnvironment.getApplication());

  @Test
  public void setImmersiveModeStickyAndTheRunnableSetTheFullSet() {
    // A flag outside FULL_SET, so the equality below shows the flags are replaced rather than
    // added to.
    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    ViewUtil.setImmersiveModeSticky(view);
    assertEquals(FULL_SET, view.getSystemUiVisibility());

    // Cleared to 0 first, so the next check sees only what the runnable sets.
    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    new ImmersiveModeRunnable(view).run();
    assertEquals(FULL_SET, view.getSystemUiVisibility());
  }

  @Test
  public void registeredViewGetsTheSetAgainOnlyAfterLosingFullscreen() {
    ViewUtil.register(view);

    // The dispatched value has HIDE_NAVIGATION but not FULLSCREEN, and the listener is expected to
    // put the full set back.
    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    assertEquals(FULL_SET, view.getSystemUiVisibility());

    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    // After a dispatch of 0, and below after one with FULLSCREEN, the listener is expected to
    // leave LOW_PROFILE as it was.
    view.dispatchSystemUiVisibilityChanged(0);
    assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility());

    view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
    assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility());
  }
}
