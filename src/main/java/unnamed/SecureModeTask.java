/*
 * Sets or clears FLAG_SECURE on the activity window when the page bridge asks. While set, it
 * blocks screenshots and screen recording. Requests from an untrusted page are ignored.
 */
package unnamed;

import android.view.WindowManager;

import com.priletro.app.MainActivity;

public final class SecureModeTask implements Runnable {
    public final JsBridge owner;
    public final boolean secure;
    public SecureModeTask(JsBridge owner, boolean secure) {
        this.owner = owner;
        this.secure = secure;
    }
    @Override public final void run() {
        MainActivity activity = owner.activity;
        if (!activity.isTrustedPage()) return;
        if (secure) activity.getWindow()
            .addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else activity.getWindow()
            .clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
}
}
