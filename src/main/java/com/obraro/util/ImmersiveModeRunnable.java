/*
 * Runnable that reapplies ViewUtil's sticky immersive system-UI flags to the view it was built
 * with.
 */
package com.obraro.util;

import android.view.View;

class ImmersiveModeRunnable implements Runnable {
  private final View view;
  ImmersiveModeRunnable(View view) {
    this.view = view;
  }
  @Override
  public void run() {
    ViewUtil.setImmersiveModeSticky(this.view);
  }
}
