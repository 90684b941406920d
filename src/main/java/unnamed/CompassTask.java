/*
 * Runs one compass command from the page bridge on the UI thread, chosen by action: 0 calls
 * startCompass, 1 starts sensors, 2 stops them, and any other value clears the calibration fields.
 * Every branch first checks that the current page is trusted, so a command from any other page
 * does nothing.
 */
package unnamed;

import com.priletro.app.MainActivity;

public final class CompassTask implements Runnable {
    public final JsBridge owner;
    public final int action;
    public CompassTask(JsBridge owner, int action) {
        this.action = action;
        this.owner = owner;
    }
    @Override public final void run() {
        final MainActivity activity = owner.activity;
        switch (action) {
      case 0: {
        if (activity.isTrustedPage()) activity.startCompass();
        break;
      }
      case 1: {
        if (activity.isTrustedPage()) activity.startSensors();
        break;
      }
      case 2: {
        if (activity.isTrustedPage()) activity.stopSensors(true);
        break;
      }
      default: {
        // Resets the calibration state.
        if (activity.isTrustedPage()) {
          activity.calibrating = false;
          activity.calibrationStart = 0L;
          activity.stableSince = 0L;
          activity.lastStableHeading = Float.NaN;
          activity.lastProgress = -1;
        }
        break;
      }
    }
    }
}
