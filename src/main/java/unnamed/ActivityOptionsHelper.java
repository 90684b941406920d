package unnamed;

import android.app.ActivityOptions;

/** Keeps the API 34-only ActivityOptions call in its own class. */
public abstract class ActivityOptionsHelper {

  /**
   * Call this only after checking that SDK_INT is at least 34. The constant does not exist below
   * that level.
   */
  public static void allowBackgroundActivityStart(ActivityOptions options) {
    options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
  }
}
