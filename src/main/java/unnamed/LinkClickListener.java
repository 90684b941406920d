/*
 * View click handler chosen by action. 0 calls loadHome, 1 opens the privacy policy page, and any
 * other value opens the user agreement page. Both pages go through openExternal.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

import com.priletro.app.MainActivity;

public final class LinkClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public LinkClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override public final void onClick(View view) {
        switch (action) {
      case 0:
        activity.loadHome();
        break;
      case 1:
        activity.openExternal(Uri.parse("https://official-site.example/app/privacy-policy.html"), false);
        break;
      default:
        activity.openExternal(Uri.parse("https://official-site.example/app/user-agreement.html"), false);
        break;
    }
    }
}
