/*
 * Hooks the WebView's chrome events into MainActivity. Every page permission request is denied,
 * load progress drives the progress bar, and fullscreen video swaps the WebView for the page's
 * custom view. Entering and leaving fullscreen share state on the activity: customView,
 * customViewCallback and savedOrientation. This lets onHideCustomView undo what onShowCustomView
 * changed, including restoring the inset padding recorded by the insets listener.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.priletro.app.MainActivity;

public final class FullscreenChromeClient extends WebChromeClient {
  public final MainActivity activity;
  public FullscreenChromeClient(MainActivity activity) {
    this.activity = activity;
  }
  @Override public final void onPermissionRequest(PermissionRequest request) {
    request.deny();
}
  @Override public final void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time. A second request is refused at once by telling
        // its callback the view is hidden.
        if (activity.customView != null) {
          callback.onCustomViewHidden();
          return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.savedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Padding is dropped so the video covers the whole window. WindowInsetsListener keeps it
        // at zero while customView is set.
        activity.rootLayout.setPadding(0, 0, 0, 0);
        activity.webView.setVisibility(View.GONE);
        activity.rootLayout.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
}
  @Override public final void onHideCustomView() {
        if (activity.customView == null) return;
        activity.rootLayout.removeView(activity.customView);
        activity.customView = null;
        activity.webView.setVisibility(View.VISIBLE);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.rootLayout.setPadding(activity.insetLeft, activity.insetTop,
            activity.insetRight, activity.insetBottom);
        activity.setRequestedOrientation(activity.savedOrientation);
        activity.savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (activity.customViewCallback != null) {
          activity.customViewCallback.onCustomViewHidden();
          activity.customViewCallback = null;
        }
}
  @Override public final void onProgressChanged(WebView view, int progress) {
        activity.progressBar.setProgress(progress);
        // At 100 the load is done and the bar hides. At 42, for example, the bar stays visible at
        // that position.
        activity.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
}
}
