/*
 * Tests the main web screen. It covers the home load with the app's user agent and bridge, the
 * offline retry screen, the progress bar, which URLs stay inside and which go out, WeChat links
 * and the single reload on return, and keeping the page across recreation.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public final class WebScreenTest extends AppTest {
  @Test public void onlineStartLoadsHomeWithTheAppsUserAgentAndBridge() {
    startAndAgree(true);
    assertEquals("https://portal.example/", web().getLastLoadedUrl());
    assertTrue(app.webView.getSettings().getUserAgentString().endsWith(" JinguXianjiApp/2.10 JinguWechatPay/1"));
    assertTrue(bridge().isNativeApp());
    assertEquals(View.GONE, app.errorLayout.getVisibility());
  }

  @Test public void offlineShowsRetryAndRetryLoadsHome() {
    startAndAgree(false);
    assertEquals(View.VISIBLE, app.errorLayout.getVisibility());
    // Offline, nothing is loaded and the retry screen shows instead.
    assertNull(web().getLastLoadedUrl());

    setOnline(true);
    // Child 2 of the error layout is the retry button. With the network back, it loads home and
    // hides the error screen.
    app.errorLayout.getChildAt(2).performClick();
    assertEquals("https://portal.example/", web().getLastLoadedUrl());
    assertEquals(View.GONE, app.errorLayout.getVisibility());
  }

  @Test public void onlyAFailedMainFrameShowsRetry() {
    startAndAgree(true);
    // A failed image leaves the page as it is. Only a main-frame failure shows the retry screen,
    // and it makes the WebView invisible rather than gone, so the WebView keeps its layout.
    web().getWebViewClient().onReceivedError(app.webView, request("https://portal.example/a.png", false), null);
    assertEquals(View.GONE, app.errorLayout.getVisibility());
    web().getWebViewClient().onReceivedError(app.webView, request("https://portal.example/", true), null);
    assertEquals(View.VISIBLE, app.errorLayout.getVisibility());
    assertEquals(View.INVISIBLE, app.webView.getVisibility());
  }

  @Test public void progressBarFollowsThePageAndHidesAtTheEnd() {
    startAndAgree(true);
    web().getWebChromeClient().onProgressChanged(app.webView, 40);
    assertEquals(40, app.progressBar.getProgress());
    assertEquals(View.VISIBLE, app.progressBar.getVisibility());
    web().getWebChromeClient().onProgressChanged(app.webView, 100);
    assertEquals(View.GONE, app.progressBar.getVisibility());
  }

  @Test public void navigationPolicy() {
    startAndAgree(true);
    load("https://portal.example/");
    final ShadowApplication outside = shadowOf(app.getApplication());
    // false means the WebView loads the URL itself. The same site, a subdomain and the payment
    // host all stay inside, with no outside activity.
    assertFalse(navigate("https://portal.example/news", true));
    assertFalse(navigate("https://m.portal.example/", true));
    assertFalse(navigate("https://wx.tenpay.com/pay", true));
    assertNull(outside.getNextStartedActivity());

    // Plain http to the app's own host is taken over and loaded again as https, with the same path
    // and query.
    assertTrue(navigate("http://portal.example/a?b=1", true));
    assertEquals("https://portal.example/a?b=1", web().getLastLoadedUrl());

    // Foreign hosts, tel links and mailto links go to another app with the URL unchanged.
    for (String url : new String[] {"https://xportal.example/", "tel:10086", "mailto:a@b.example"}) {
      assertTrue(navigate(url, true));
      assertEquals(url, outside.getNextStartedActivity().getDataString());
    }
    // javascript and file URLs are taken over and sent to no other app.
    assertTrue(navigate("javascript:alert(1)", true));
    assertTrue(navigate("file:///etc/hosts", true));
    assertNull(outside.getNextStartedActivity());

    // Downloads are handed to another app instead of being handled in the WebView.
    web().getDownloadListener().onDownloadStart("https://portal.example/a.pdf", "", "", "", 1);
    assertEquals("https://portal.example/a.pdf", outside.getNextStartedActivity().getDataString());
  }

  @Test public void wechatLinksOpenOutsideAndReloadOnceOnReturn() {
    startAndAgree(true);
    load("https://portal.example/pay");
    // An intent URL becomes its weixin data URL and is launched with the browsable category.
    assertTrue(navigate("intent://pay#Intent;scheme=weixin;package=com.tencent.mm;end", true));
    final Intent intent = shadowOf(app.getApplication()).getNextStartedActivity();
    assertEquals("weixin://pay", intent.getDataString());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertTrue(navigate("weixin://wap/pay?x=1", true));
    // Two pause-and-resume trips give only one reload, so returning after a WeChat link reloads
    // the page once and not on every resume.
    controller.pause().resume();
    controller.pause().resume();
    assertEquals(1, web().getReloadInvocations());
  }

  @Test public void webStateSurvivesRecreation() {
    startAndAgree(true);
    load("https://portal.example/article/7");
    // recreate saves and restores instance state, so the WebView comes back showing the same
    // article.
    controller.recreate();
    app = controller.get();
    assertEquals("https://portal.example/article/7", app.webView.getUrl());
  }
}
