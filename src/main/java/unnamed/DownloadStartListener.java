package unnamed;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.priletro.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;
    public DownloadStartListener(MainActivity activity) { this.activity = activity; }
    /**
     * The user agent, disposition, MIME type and length are ignored. Only the URL is passed on.
     */
    @Override public final void onDownloadStart(String url, String userAgent,
        String disposition, String mime, long length) {
      // Downloads are not handled by the WebView; the URL goes to openExternal.
      activity.openExternal(Uri.parse(url), false);
}
}
