/*
 * Receives WeChat SDK callbacks and turns a payment response into extras on an intent back to
 * MainActivity. Both onCreate and onNewIntent hand the current intent to the SDK, which then calls
 * onReq or onResp here. Each of those ends with finish, so the activity lasts for one callback.
 */
package com.priletro.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.priletro.app.MainActivity;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
  private IWXAPI api;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    api = WXAPIFactory.createWXAPI(this, MainActivity.WECHAT_APP_ID, true);
    api.handleIntent(getIntent(), this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    api.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
    finish();
  }

  @Override
  public void onResp(BaseResp resp) {
    if (resp != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("jinguWechatPayResult", true);
      intent.putExtra("jinguWechatPayErrCode", resp.errCode);
      intent.putExtra("jinguWechatPayErrStr", resp.errStr == null ? "" : resp.errStr);
      // If MainActivity is already in the task, this pair clears the activities above it and
      // delivers the extras through its onNewIntent instead of creating a second instance.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    }
    finish();
  }
}
