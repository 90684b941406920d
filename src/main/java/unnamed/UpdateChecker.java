/*
 * Holds the parts of the app's update check. A single-thread executor keeps the network work off
 * the UI thread, a reader collects the manifest response whole, and a host test limits download
 * links to the official site. The activity reference lets a later prompt reach the screen.
 */
package unnamed;

import android.net.Uri;

import com.priletro.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateChecker {
  public final MainActivity activity;
  /** Runs the version check away from the UI thread; onDestroy shuts it down. */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public UpdateChecker(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Reads the body in 4 KB chunks until the stream ends and returns every byte. An empty body
   * gives an empty array. try-with-resources closes the stream even when a read throws, and the
   * IOException goes to the caller.
   */
  public static byte[] readManifest(HttpURLConnection connection) throws IOException {
    try (InputStream in = connection.getInputStream()) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
      return out.toByteArray();
    }
  }

  /**
   * True only for https on official-site.example or one of its subdomains, the same rule as
   * MainActivity.isAllowedHost. A null or unparsable URL is false.
   */
  public static boolean isOfficialHost(String url) {
    try {
      final Uri uri = Uri.parse(url);
      // A URI with no host becomes the empty string, which matches neither test, so a relative
      // path fails. Lowercasing makes the match ignore case, and the leading dot in the suffix
      // stops a host that only shares trailing letters from passing.
      final String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
      return "https".equalsIgnoreCase(uri.getScheme())
          && ("official-site.example".equals(host) || host.endsWith(".official-site.example"));
    } catch (Exception ignored) {
      return false;
    }
  }
}
