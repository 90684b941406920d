/*
 * Handles a dialog button for one of two owners, chosen by action. With 0 the owner is
 * MainActivity and the argument is a saved-state Bundle: consent is stored in preferences, then
 * setupWebView runs with that bundle. Any other action treats the owner as an UpdateChecker and
 * the argument as a download URL string. A mismatched pair fails the casts with
 * ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.priletro.app.MainActivity;

public final class ConsentClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object argument;
    public ConsentClickListener(Object owner, Object argument, int action) {
        this.action = action;
        this.owner = owner;
        this.argument = argument;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
      case 0:
        final MainActivity activity = (MainActivity) owner;
        final Bundle saved = (Bundle) argument;
        activity.getSharedPreferences(MainActivity.PRIVACY_PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean(MainActivity.PRIVACY_CONSENT_KEY, true).apply();
        activity.setupWebView(saved);
        break;
      default:
        final UpdateChecker checker = (UpdateChecker) owner;
        final String downloadUrl = (String) argument;
        // Opens the download URL in an external app.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        checker.activity.startActivity(browser);
        break;
    }
    }
}
