// Stand-in for the SwiftPass pay SDK (com.switfpass.pay): both pay calls open the stand-in PayActivity, which
// returns to the caller's onActivityResult (request code 1) with the extra "resultCode" = "fail" (not paid).
// Only a test may set another result (setTestResult).
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {
    static String result = "fail";

    /** For tests only: the "resultCode" the next payments return. */
    public static void setTestResult(String resultCode) {
        result = resultCode;
    }

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        activity.startActivityForResult(new Intent(activity, PayActivity.class), 1);
    }

    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
        activity.startActivityForResult(new Intent(activity, PayActivity.class), 1);
    }
}
