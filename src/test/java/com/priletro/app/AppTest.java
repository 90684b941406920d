/*
 * Base for the Robolectric tests. It launches MainActivity as a user would, sets whether the
 * emulated network has internet, and reaches into the shadow WebView to load pages, read the
 * scripts the app evaluated, find the page bridge and hand navigations to the app's client. Call
 * startAndAgree or launch first, because the other helpers read app and its webView, and both are
 * null until then.
 */
package com.priletro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import unnamed.JsBridge;

/** Starts the app as a user does and gives the tests the page's view of it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  ActivityController<MainActivity> controller;
  MainActivity app;

  /** Starts MainActivity, answers the consent dialog with agree, and returns the activity. */
  final MainActivity startAndAgree(boolean online) {
    setOnline(online);
    launch(null);
    // Right after a first launch, the latest dialog is the consent prompt. idle runs the work the
    // click posted, so the web screen exists when this returns.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    return app;
  }

  final MainActivity launch(Intent intent) {
    // setup runs create, start and resume. The controller is kept so that tests can later pause,
    // resume, recreate or deliver new intents.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return app = controller.get();
  }

  static void setOnline(boolean online) {
    final ConnectivityManager manager =
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    // Without the INTERNET capability an active network still exists but reports no internet, and
    // this is how the offline case is built.
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** Loads a page to its end, as the WebView reports it to the app's client. */
  final void load(String url) {
    // Makes the shadow call the client's start and finish callbacks for the next load, so the
    // pageLoaded handling runs as it would on a device.
    web().performSuccessfulPageLoadClientCallbacks();
    app.webView.loadUrl(url);
    // Recorded in history so that back navigation and getUrl see the page afterwards.
    web().pushEntryToHistory(url);
    idle();
  }

  final ShadowWebView web() {
    return shadowOf(app.webView);
  }

  final JsBridge bridge() {
    return (JsBridge) web().getJavascriptInterface("JinguNative");
  }

  /** The last script that the app ran in the page, then forgets it. */
  final String script() {
    final String script = web().getLastEvaluatedJavascript();
    // Evaluating an empty script overwrites the shadow's last script. A later script() then
    // returns empty text when the app ran nothing new.
    app.webView.evaluateJavascript("", null);
    return script;
  }

  /** Navigation as the WebView hands it to the app's client. */
  final boolean navigate(String url, boolean mainFrame) {
    return web().getWebViewClient().shouldOverrideUrlLoading(app.webView, request(url, mainFrame));
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
