/*
 * Tests the bridge calls that change the window or start WeChat Pay, and how a pay result comes
 * back to the page. RESULT is the start of the script that fires the pay result event. Its JSON is
 * escaped twice, once inside the JSON.parse string literal and once for Java. PAY is a full
 * request that the tests vary one field at a time.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.priletro.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

public final class PageBridgeTest extends AppTest {
  private static final String RESULT = "window.dispatchEvent(new CustomEvent('jingu:wechat-pay-result',"
      + "{detail:JSON.parse(\"{\\\"errCode\\\":";
  private static final String PAY = "{\"appId\":\"YOUR_WECHAT_APP_ID\",\"partnerId\":\"1900000109\","
      + "\"prepayId\":\"wx201410272009395522657a690389285100\",\"packageValue\":\"Sign=WXPay\","
      + "\"nonceStr\":\"5K8264ILTKCH16CQ\",\"timeStamp\":\"1412000000\",\"sign\":\"" + "C380BEC2BFD727A4".repeat(8) + "\"}";

  private boolean secure() {
    return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  @Test public void classroomSecureModeOnlyOnTrustedPages() {
    startAndAgree(true);
    load("https://portal.example/classroom");
    bridge().setClassroomSecureMode(true);
    idle();
    assertTrue(secure());
    bridge().setClassroomSecureMode(false);
    idle();
    assertFalse(secure());

    // On another host the call is ignored, so FLAG_SECURE stays off and screenshots remain
    // possible.
    load("https://elsewhere.example/");
    bridge().setClassroomSecureMode(true);
    idle();
    assertFalse(secure());
  }

  @Test public void payRequestsAreCheckedBeforeTheWechatSdk() {
    startAndAgree(true);
    load("https://portal.example/pay");
    bridge().startWechatPay(PAY, "no");
    idle();
    // A malformed order number alone gets errCode -1 and the invalid-order message.
    assertEquals(RESULT + "-1,\\\"message\\\":\\\"微信支付未完成：订单号无效\\\"}\")}));", script());
    // A changed package value fails the parameter check. A well-formed request then reaches the
    // SDK, which reports that WeChat is unavailable on the test device.
    bridge().startWechatPay(PAY.replace("Sign=WXPay", "prepay"), "ORDER_2026_0001");
    idle();
    assertTrue(script().contains("微信支付未完成：支付参数校验失败"));
    bridge().startWechatPay(PAY, "ORDER_2026_0001");
    idle();
    assertTrue(script().contains("微信支付未完成：未安装微信或微信不可用"));

    // Over plain http the bridge does nothing at all, so no script is run.
    load("http://portal.example/pay");
    bridge().startWechatPay(PAY, "no");
    idle();
    assertEquals("", script());
  }

  private Intent payResult(int errCode) {
    // The entry activity turns the SDK response into an intent for MainActivity and finishes, and
    // that intent is returned for delivery.
    final WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
    final PayResp response = new PayResp();
    response.errCode = errCode;
    entry.onResp(response);
    assertTrue(entry.isFinishing());
    return shadowOf(entry).getNextStartedActivity();
  }

  @Test public void payResultReachesTheRunningPageOnce() {
    startAndAgree(true);
    load("https://portal.example/pay");
    // On a running page that has loaded, the result is sent at once, and the later load shows that
    // it is not sent twice.
    controller.newIntent(payResult(0));
    assertEquals(RESULT + "0,\\\"message\\\":\\\"微信已返回支付结果，正在向服务器确认\\\"}\")}));", script());
    load("https://portal.example/orders");
    assertEquals("", script());
  }

  @Test public void payResultStartingTheAppWaitsForTheFirstLoadedPage() {
    startAndAgree(true);
    // A result that starts the app waits: no script runs until the first page finishes, and then
    // it is sent once.
    launch(payResult(-2));
    assertNull(web().getLastEvaluatedJavascript());
    load("https://portal.example/orders");
    assertTrue(script().contains("你已取消支付"));
    load("https://portal.example/");
    assertEquals("", script());
  }
}
