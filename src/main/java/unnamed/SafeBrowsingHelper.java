package unnamed;

import android.webkit.WebView;

import com.priletro.app.MainActivity;

/** Keeps the API 27-only WebView Safe Browsing call in its own class. */
public abstract class SafeBrowsingHelper {

  /**
   * Callers must check that SDK_INT is at least 27. Because the callback is null, the init result
   * is never reported.
   */
  public static void enableSafeBrowsing(MainActivity activity) {
    WebView.startSafeBrowsing(activity, null);
  }
}
