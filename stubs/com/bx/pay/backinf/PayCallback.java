// Stand-in for the BX pay SDK (com.bx.pay): the result callback; the map holds "result" ("success", "cancel",
// "fail", ...), "payType", "payCode", "price", "logCode" and "showMsg".
package com.bx.pay.backinf;

import java.util.Map;

public interface PayCallback {
    void pay(Map result);
}
