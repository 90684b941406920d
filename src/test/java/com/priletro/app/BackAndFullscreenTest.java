/*
 * Checks how MainActivity handles back presses, full-screen video from the page and permission
 * requests from the page. The callback counts each time the app tells the chrome client to drop a
 * custom view, which shows both when a video was closed and when a second one was refused.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;

public final class BackAndFullscreenTest extends AppTest {
  private int hidden;
  private final WebChromeClient.CustomViewCallback callback = () -> hidden++;

  @Test public void backClosesVideoThenWalksHistoryThenExits() {
    startAndAgree(true);
    load("https://portal.example/");
    load("https://portal.example/next");
    web().getWebChromeClient().onShowCustomView(new View(app), callback);

    // The first back press only closes the video: the callback fires once and history is not
    // touched.
    app.onBackPressed();
    assertNull(app.customView);
    assertEquals(1, hidden);
    assertEquals(0, web().getGoBackInvocations());

    // The platform back callback steps one page back while history has entries, and the activity
    // keeps running.
    app.backCallback.onBackInvoked();
    assertEquals(1, web().getGoBackInvocations());
    assertFalse(app.isFinishing());

    // The bridge asks to leave. idle runs any work that the call posted, after which the activity
    // is finishing.
    bridge().goBackOrExit();
    idle();
    assertTrue(app.isFinishing());
  }

  @Test public void videoGoesFullscreenAndComesBack() {
    startAndAgree(true);
    // Insets of 1, 24, 3, 48 give a top padding of 24, which full screen must later set to 0.
    app.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
    assertEquals(24, app.rootLayout.getPaddingTop());
    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    final View video = new View(app);
    web().getWebChromeClient().onShowCustomView(video, callback);
    // Showing a video changes four things at once, each checked here: sensor landscape, no inset
    // padding, a hidden WebView and the fullscreen window flag.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());
    assertEquals(0, app.rootLayout.getPaddingTop());
    assertEquals(View.GONE, app.webView.getVisibility());
    assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    // Insets that change meanwhile are kept for later; the video stays edge to edge.
    app.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 30, 0, 40)).build());
    assertEquals(0, app.rootLayout.getPaddingBottom());

    // A second video while one is showing is refused: its callback fires, hidden becomes 1, and
    // the first view stays in place.
    web().getWebChromeClient().onShowCustomView(new View(app), callback);
    assertEquals(1, hidden);
    assertEquals(video, app.customView);

    // Hiding restores the orientation saved earlier, applies the insets that arrived meanwhile (30
    // top, 40 bottom), shows the WebView again and detaches the video. The count reaches 2.
    web().getWebChromeClient().onHideCustomView();
    assertEquals(2, hidden);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
    assertEquals(30, app.rootLayout.getPaddingTop());
    assertEquals(40, app.rootLayout.getPaddingBottom());
    assertEquals(View.VISIBLE, app.webView.getVisibility());
    assertEquals(-1, app.rootLayout.indexOfChild(video));
  }

  @Test public void pagePermissionRequestsAreDenied() {
    startAndAgree(true);
    final boolean[] denied = {false};
    // The request asks for the camera. grant fails the test, so passing means deny was the only
    // answer.
    web().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse("https://portal.example/"); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }
}
