/*
 * Forwards the platform's back-invoked callback to MainActivity.onBackNavigation, the same handler
 * the page's goBackOrExit bridge call reaches.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.priletro.app.MainActivity;

public final class BackNavigationCallback implements OnBackInvokedCallback {
  public final MainActivity activity;
  public BackNavigationCallback(MainActivity activity) {
    this.activity = activity;
  }
  @Override public final void onBackInvoked() {
    activity.onBackNavigation();
  }
}
