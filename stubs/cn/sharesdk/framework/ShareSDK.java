// Stand-in for ShareSDK (cn.sharesdk): its start-up, which has nothing to set up here.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
