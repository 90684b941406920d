/*
 * Runs the real update check against a local HTTPS server that answers the manifest path with
 * whatever manifest holds. serveManifest creates a fresh key pair for each test, uses it as both
 * the server's identity and the client's only accepted certificate, and binds port 443 on
 * loopback. checkWith then launches the app and waits for the check's executor to finish before
 * reading the dialog it left.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Serves the version manifest as official-site.example from this machine: the hosts file that
 * the build hands the tests points that name here, and the client trusts this test's own
 * certificate.
 */
public final class UpdateCheckTest extends AppTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();
  private HttpsServer server;
  private String manifest = "{}";

  @Before public void serveManifest() throws Exception {
    final File store = new File(folder.getRoot(), "official-site.p12");
    // keytool writes a self-signed certificate whose subject alternative name matches the host the
    // client connects to, so hostname verification passes. waitFor returning 0 confirms that the
    // key store exists.
    final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keyalg", "RSA", "-alias", "site", "-dname", "CN=official-site.example",
        "-ext", "SAN=dns:official-site.example", "-validity", "2", "-storetype", "PKCS12",
        "-storepass", "changeit", "-keystore", store.getPath()).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, "changeit".toCharArray());
    }
    final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(keys, "changeit".toCharArray());
    final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
    // The same key store feeds the trust manager, so the client accepts this certificate and no
    // other.
    trustManagers.init(keys);
    final SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    // Sets the default socket factory for HttpsURLConnection in this JVM, so later HTTPS
    // connections use this context.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // Port 443 is the default https port, so the manifest URL needs no explicit port.
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/app/android-version.json", exchange -> {
      // Reads the field on every request, so a test can change manifest between launches.
      final byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After public void stopServer() {
    // Stops at once so that the next test can bind port 443 again.
    server.stop(0);
  }

  /** Starts the app with the given manifest served and returns the dialog that it shows last. */
  private AlertDialog checkWith(String served) throws Exception {
    manifest = served;
    launch(null);
    // shutdown lets the queued check finish but accepts no new work. awaitTermination allows the
    // network call up to 20 seconds, and idle then runs the prompt the check posted to the main
    // looper.
    app.updateChecker.executor.shutdown();
    assertTrue(app.updateChecker.executor.awaitTermination(20, TimeUnit.SECONDS));
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void newerVersionPromptsAndOpensTheDownload() throws Exception {
    startAndAgree(true);
    // Here version code 25 counts as newer, while 24 in the last test does not, and a subdomain
    // download link passes the host check.
    final AlertDialog prompt = checkWith("{\"versionCode\":25,\"message\":\"修复了罗盘校准\","
        + "\"downloadUrl\":\"https://dl.official-site.example/app.apk\"}");
    assertEquals("修复了罗盘校准", shadowOf(prompt).getMessage().toString());
    assertTrue(shadowOf(prompt).isCancelable());
    assertTrue(prompt.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("https://dl.official-site.example/app.apk",
        shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test public void requiredUpdateCannotBeClosed() throws Exception {
    startAndAgree(true);
    final AlertDialog prompt = checkWith("{\"versionCode\":30,\"required\":true,"
        + "\"downloadUrl\":\"https://official-site.example/app.apk\"}");
    // The manifest has no message, so the dialog shows a default text.
    assertEquals("新版本已经准备好，建议更新后继续使用。", shadowOf(prompt).getMessage().toString());
    assertFalse(shadowOf(prompt).isCancelable());
    assertFalse(prompt.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
  }

  @Test public void anythingElseEndsSilently() throws Exception {
    startAndAgree(true);
    final AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
    // Each case breaks one rule: an older version, an http link, a host that only begins with the
    // official name, or a body that is not JSON. After each, the latest dialog is still the
    // consent dialog.
    assertSame(consent, checkWith("{\"versionCode\":24,\"downloadUrl\":\"https://official-site.example/a.apk\"}"));
    assertSame(consent, checkWith("{\"versionCode\":25,\"downloadUrl\":\"http://official-site.example/a.apk\"}"));
    assertSame(consent, checkWith("{\"versionCode\":25,\"downloadUrl\":\"https://official-site.example.evil/a.apk\"}"));
    assertSame(consent, checkWith("not json"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
