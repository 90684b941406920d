/*
 * Dialog button handler that finishes MainActivity whatever dialog or button index is passed in.
 */
package unnamed;

import android.content.DialogInterface;

import com.priletro.app.MainActivity;

public final class ExitClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public ExitClickListener(MainActivity activity) {
    this.activity = activity;
  }
  @Override public final void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
