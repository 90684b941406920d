/*
 * Exposes methods to page JavaScript. These calls arrive on a WebView thread rather than the UI
 * thread, so each state-changing call is posted to the WebView as a task object instead of running
 * here. Compass calls map to CompassTask actions: start is 1, stop is 2, calibration is 0 and
 * cancel is 3. Only the two boolean queries answer directly.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.priletro.app.MainActivity;

public final class JsBridge {
  public final MainActivity activity;
  public JsBridge(MainActivity activity) {
    this.activity = activity;
}
  @JavascriptInterface public boolean isCompassAvailable() {
    return activity.hasRequiredSensors();
}
  @JavascriptInterface public void startCompass() {
    activity.webView.post(new CompassTask(this, 1));
}
  @JavascriptInterface public void stopCompass() {
    activity.webView.post(new CompassTask(this, 2));
}
  @JavascriptInterface public void startCompassCalibration() {
    activity.webView.post(new CompassTask(this, 0));
}
  @JavascriptInterface public void cancelCompassCalibration() {
    activity.webView.post(new CompassTask(this, 3));
}
  @JavascriptInterface public boolean isNativeApp() { return true; }
  @JavascriptInterface public void goBackOrExit() {
    activity.webView.post(new VersionCheckTask(activity, 0));
  }
  @JavascriptInterface public void setClassroomSecureMode(final boolean enabled) {
      activity.webView.post(new SecureModeTask(this, enabled));
  }
  /**
   * 暴露给网页的原生支付接口。
   * 网页调用此方法时，支付参数经校验后交给微信 SDK，
   * 用户完成支付后，微信会把结果通过 WXPayEntryActivity 回调返回。
   */
  @JavascriptInterface
  public void startWechatPay(final String payJson, final String orderNo) {
    activity.webView.post(new WechatPayTask(this, orderNo, payJson));
  }
}
