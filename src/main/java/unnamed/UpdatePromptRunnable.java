/*
 * Shows the update dialog for UpdateChecker. It carries the download link, the message and the
 * required flag from the check into a dialog whose update button passes the link to
 * ConsentClickListener.
 */
package unnamed;

import android.app.AlertDialog;

public final class UpdatePromptRunnable implements Runnable {
  public final UpdateChecker checker;
  public final String downloadUrl;
  public final String message;
  public final boolean required;
  public UpdatePromptRunnable(UpdateChecker checker, String downloadUrl, String message,
      boolean required) {
    this.checker = checker;
    this.downloadUrl = downloadUrl;
    this.message = message;
    this.required = required;
  }
  /**
   * Runs on the UI thread. A required update offers no way to close the prompt.
   */
  @Override public final void run() {
    // Returns early so that no dialog is built for a screen that is already closing.
    if (checker.activity.isFinishing()) return;
    final AlertDialog.Builder builder = new AlertDialog.Builder(checker.activity)
        .setTitle("发现新版本")
        .setMessage(message)
        .setCancelable(!required)
        .setPositiveButton("立即更新", new ConsentClickListener(checker, downloadUrl, 1));
    if (!required) builder.setNegativeButton("稍后再说", null);
    builder.show();
  }
}
