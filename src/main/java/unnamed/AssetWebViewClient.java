/*
 * Connects WebView page events to MainActivity. Each navigation is decided by the activity's URL
 * policy. Page start and page finish switch the activity's pageLoaded flag, and a finished page
 * also receives any pay result that is waiting. Load errors leave the flag unchanged and only
 * change the screen when the main frame fails.
 */
package unnamed;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priletro.app.MainActivity;

public final class AssetWebViewClient extends WebViewClient {
  public final MainActivity activity;
  public AssetWebViewClient(MainActivity activity) {
    this.activity = activity;
  }
  /**
   * Every navigation goes through the activity's URL policy.
   */
  @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return activity.shouldOverrideUrl(request.getUrl());
  }
  @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    // Cleared on every start, so a start that follows a finish leaves the flag false until this
    // page finishes too.
    activity.pageLoaded = false;
  }
  @Override public final void onPageFinished(WebView view, String url) {
    // Set before the dispatch, so the pay result is handed over while the flag already reads true.
    activity.pageLoaded = true;
    // A pay result that arrived before the page loaded is delivered now.
    activity.dispatchWechatPayResult();
  }
  /**
   * Only a failed main-frame load shows the retry screen; failed images or scripts are ignored.
   */
  @Override public final void onReceivedError(WebView view, WebResourceRequest request,
      WebResourceError error) {
    if (request.isForMainFrame()) activity.showErrorState();
  }
}
