package com.millionaire.happybuy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's pay callback screen (WeChat requires this package and name). A pay response ends it
 * with RESULT_OK and a "resultCode" extra of "success", "cancel" or "fail", which
 * PaymentBaseActivity reads. Started without a WeChat response, as PaymentBaseActivity does for a
 * charge payload, it has nothing WeChat answered and ends with "fail".
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * The WeChat app id of the pay channel, set before the pay plugin is called.
     */
    public static String appId;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, appId);
        if (!api.handleIntent(getIntent(), this)) {
            finishWithResult("fail");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                finishWithResult("success");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                finishWithResult("cancel");
            } else {
                finishWithResult("fail");
            }
        }
    }

    private void finishWithResult(String resultCode) {
        Intent data = new Intent();
        data.putExtra("resultCode", resultCode);
        setResult(RESULT_OK, data);
        finish();
    }
}
