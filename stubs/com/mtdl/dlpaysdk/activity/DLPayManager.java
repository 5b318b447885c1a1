// Stand-in for the DL pay SDK (com.mtdl.dlpaysdk): billing is not available here, so every payment answers
// "failed" through the caller's callback. Only a test may set another result (setTestResult).
package com.mtdl.dlpaysdk.activity;

import android.app.Activity;

import com.mtdl.dlpaysdk.callback.DLCallBack;

public class DLPayManager {
    private static String resultCode = "-1";
    private static String resultInfo = "支付服务不可用";

    /** For tests only: the result the next payments answer. */
    public static void setTestResult(String code, String info) {
        resultCode = code;
        resultInfo = info;
    }

    public static DLPayManager getInstance(Activity activity, String appId) {
        return new DLPayManager();
    }

    public void startDLPaysdkWithSign(String sign, String clientIp, String subject, int amount, String body,
                                      String mchntOrderNo, String notifyUrl, String extra1, String extra2,
                                      String extra3, String payChannelId, DLCallBack callBack) {
        callBack.dlPayResult(resultCode, resultInfo);
    }
}
