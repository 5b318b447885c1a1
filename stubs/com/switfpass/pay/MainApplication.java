// Stand-in for the SwiftPass pay SDK (com.switfpass.pay): the trade types the app passes to RequestMsg.
package com.switfpass.pay;

public class MainApplication {
    public static final String WX_APP_TYPE = "pay.weixin.app";
    public static final String PAY_NEW_ZFB_WAP = "pay.alipay.wap";
}
