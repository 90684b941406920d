/*
 * Runnable shared by two jobs picked by action. 0 forwards a page back request to MainActivity,
 * and any other value fetches an update manifest for an UpdateChecker. The fetch does blocking
 * network I/O and posts its prompt back with runOnUiThread, so that branch has to run off the main
 * thread.
 */
package unnamed;

import com.priletro.app.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class VersionCheckTask implements Runnable {
    public final int action;
    public final Object owner;
    public VersionCheckTask(Object owner, int action) {
        this.action = action;
        this.owner = owner;
    }
    @Override public final void run() {
        switch (action) {
      case 0:
        MainActivity activity = (MainActivity) owner;
        activity.onBackNavigation();
        break;
      default:
        final UpdateChecker checker = (UpdateChecker) owner;
        HttpURLConnection connection = null;
        try {
          URL url = new URL("https://official-site.example/app/android-version.json");
          connection = (HttpURLConnection) url.openConnection();
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          // Redirects are not followed, so a 3xx reply fails the 200 check below and the update
          // check ends silently.
          connection.setInstanceFollowRedirects(false);
          connection.setRequestProperty("Accept", "application/json");
          connection.setRequestProperty("User-Agent", "JinguXianjiApp/2.10");
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
          byte[] body = UpdateChecker.readManifest(connection);
          JSONObject manifest = new JSONObject(new String(body, StandardCharsets.UTF_8));
          // Version code of this build.
          int current = 24;
          int latest = manifest.optInt("versionCode", current);
          // Only a strictly higher code prompts. A missing versionCode defaults to the current one
          // and stops here, while 25 against 24 continues.
          if (latest <= current) return;
          String downloadUrl = manifest.optString("downloadUrl", "");
          if (!UpdateChecker.isOfficialHost(downloadUrl)) return;
          String message = manifest.optString("message", "新版本已经准备好，建议更新后继续使用。");
          boolean required = manifest.optBoolean("required", false);
          checker.activity.runOnUiThread(new UpdatePromptRunnable(
              checker, downloadUrl, message, required));
        } catch (Exception ignored) {
        } finally {
          if (connection != null) connection.disconnect();
        }
        break;
    }
    }
}
