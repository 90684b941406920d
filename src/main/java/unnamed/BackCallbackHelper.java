package unnamed;

import android.window.OnBackInvokedDispatcher;

/** Keeps the API 33-only callback registration in its own class. */
public abstract class BackCallbackHelper {

  /**
   * Callers must first check that SDK_INT is at least 33. The callback runs at default priority.
   */
  public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackNavigationCallback callback) {
    dispatcher.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        callback);
  }
}
