// Stand-in for the BX pay SDK (com.bx.pay): its environment set-up, which has nothing to set up here.
package com.bx.pay;

import android.content.Context;

public class WPayApplication {
    public static void initEnv(Context context) {
    }
}
