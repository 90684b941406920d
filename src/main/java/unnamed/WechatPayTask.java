/*
 * Validates a payment request sent from the page and hands it to the WeChat SDK on the UI thread.
 * Nothing happens for an untrusted page. Any other failure is reported through onWechatPayResult
 * with ERR_COMM and a message: a bad order number, a field that fails its pattern, WeChat missing,
 * or sendReq refusing.
 */
package unnamed;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.priletro.app.MainActivity;

import org.json.JSONObject;

public final class WechatPayTask implements Runnable {
    public final JsBridge owner;
    public final String orderNo;
    public final String payJson;
    public WechatPayTask(JsBridge owner, String orderNo, String payJson) {
        this.owner = owner;
        this.orderNo = orderNo;
        this.payJson = payJson;
    }
    @Override public final void run() {
        MainActivity activity = owner.activity;
        if (!activity.isTrustedPage()) return;
        // String.valueOf turns a null order number into the text null. That is four characters, so
        // it fails the 6 to 32 length pattern.
        if (!String.valueOf(orderNo).matches("[A-Za-z0-9_-]{6,32}")) {
          activity.onWechatPayResult(BaseResp.ErrCode.ERR_COMM, "订单号无效");
          return;
        }
        try {
          JSONObject data = new JSONObject(String.valueOf(payJson));
          String appId = data.optString("appId");
          String partnerId = data.optString("partnerId");
          String prepayId = data.optString("prepayId");
          String packageValue = data.optString("packageValue");
          String nonceStr = data.optString("nonceStr");
          String timeStamp = data.optString("timeStamp");
          String signature = data.optString("sign");
          // All seven fields must pass. appId must equal the app's own id, packageValue must be
          // exactly Sign=WXPay, timeStamp must be ten digits, and the rest must use fixed
          // character sets and lengths.
          if (!MainActivity.WECHAT_APP_ID.equals(appId)
              || !partnerId.matches("[0-9]{6,32}")
              || !prepayId.matches("[A-Za-z0-9_-]{8,128}")
              || !"Sign=WXPay".equals(packageValue)
              || !nonceStr.matches("[A-Za-z0-9]{8,32}")
              || !timeStamp.matches("[0-9]{10}")
              || !signature.matches("[A-Za-z0-9+/=]{100,1024}")) {
            throw new IllegalArgumentException("支付参数校验失败");
          }
          if (activity.wxApi == null || !activity.wxApi.isWXAppInstalled()) {
            throw new IllegalStateException("未安装微信或微信不可用");
          }
          PayReq req = new PayReq();
          req.appId = appId;
          req.partnerId = partnerId;
          req.prepayId = prepayId;
          req.packageValue = packageValue;
          req.nonceStr = nonceStr;
          req.timeStamp = timeStamp;
          req.sign = signature;
          if (!activity.wxApi.sendReq(req)) {
            throw new IllegalStateException("微信支付未能启动");
          }
        } catch (Exception e) {
          activity.onWechatPayResult(BaseResp.ErrCode.ERR_COMM, e.getMessage());
        }
}
}
