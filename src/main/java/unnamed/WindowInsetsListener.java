/*
 * Records system bar, display cutout and keyboard insets on MainActivity and pads the root layout
 * by them, so web content stays clear of those areas. The stored values also let
 * FullscreenChromeClient restore the padding after fullscreen ends.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.priletro.app.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
  public final MainActivity activity;
  public WindowInsetsListener(MainActivity activity) {
    this.activity = activity;
  }
  @Override public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
      // API 30 and later read the combined inset types, while older releases fall back to the
      // system window insets.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        final Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime());
        activity.insetLeft = bars.left;
        activity.insetTop = bars.top;
        activity.insetRight = bars.right;
        activity.insetBottom = bars.bottom;
      } else {
        activity.insetLeft = insets.getSystemWindowInsetLeft();
        activity.insetTop = insets.getSystemWindowInsetTop();
        activity.insetRight = insets.getSystemWindowInsetRight();
        activity.insetBottom = insets.getSystemWindowInsetBottom();
      }
      // While a fullscreen custom view is shown, padding stays at zero.
      if (activity.customView == null) {
        activity.rootLayout.setPadding(
            activity.insetLeft, activity.insetTop,
            activity.insetRight, activity.insetBottom);
      }
      // Insets are consumed here, so child views do not apply them again on top of this padding.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return WindowInsets.CONSUMED;
      return insets.consumeSystemWindowInsets();
}
}
