package com.obraro.util;

import android.util.Log;
import android.view.View;

/**
 * Helpers for hiding the system bars; every flag is set from scratch, so any visibility flags set
 * elsewhere on the view are replaced.
 */
public class ViewUtil {
  private static final String TAG = "ViewUtil";

  private static int getSDKLevel()
  {
    return android.os.Build.VERSION.SDK_INT;
  }

  /* Hide navigation bar bottom bar*/
  public static void setImmersiveModeSticky(View view)
  {
    int sdkLevel = getSDKLevel();
    int flags = 0;
    // Below level 14 no flag is added and flags stays 0, which clears all system UI flags on the
    // view.
    if(sdkLevel >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }
    if(sdkLevel >= android.os.Build.VERSION_CODES.KITKAT) {
      //Hide the status bar.
      flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
      //Hide the navigation bar.
      flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      //Lay out as if the navigation bar were hidden.
      flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      //Keep the layout stable while the system bars show and hide.
      flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      //Flag that allows the app to draw behind the translucent status bar at the top of the screen.
      flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }
    if(sdkLevel >= android.os.Build.VERSION_CODES.KITKAT) {
      //Swiping in the bars shows them only transiently
      flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    // Logs the old and new flag sets so each transition can be traced.
    Log.d(TAG, ">>> AndroidLowProfile change SystemUiVisibility: " + view.getSystemUiVisibility() + " -> " + flags);
    view.setSystemUiVisibility(flags);
  }

  public static void register(final View view) {
    view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        Log.d(TAG, ">>> onSystemUiVisibilityChange visibility=" + visibility);
        // Fully visible bars are left alone by this listener.
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) return;
        // Any other change that has lost the fullscreen flag gets the whole flag set re-applied.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
          ViewUtil.setImmersiveModeSticky(view);
      }
    });
  }
}
