// Stand-in for the BX pay SDK (com.bx.pay): billing is not available here, so every payment answers
// result "fail" through the caller's callback. Only a test may set another result (setTestResult).
package com.bx.pay;

import android.content.Context;

import com.bx.pay.backinf.PayCallback;

import java.util.HashMap;
import java.util.Map;

public class BXPay {
    private static String result = "fail";
    private Map<String, String> devPrivate;

    /** For tests only: the "result" the next payments answer. */
    public static void setTestResult(String payResult) {
        result = payResult;
    }

    public BXPay(Context context) {
    }

    public void setDevPrivate(Map<String, String> devPrivate) {
        this.devPrivate = devPrivate;
    }

    public void pay(String payCode, PayCallback callback) {
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("result", result);
        answer.put("payCode", payCode);
        answer.put("showMsg", "支付服务不可用");
        callback.pay(answer);
    }
}
