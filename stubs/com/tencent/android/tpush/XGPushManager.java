// Stand-in for the XG push SDK (com.tencent.android.tpush): there is no push server here. Registration makes
// a device token on this device and answers through the given callback and the app's receiver; deliver()
// plays the server's part and hands a message to the receiver of a registered app.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {
    private static final String PREFS = "xg_push_stand_in";

    public static void registerPush(Context context) {
        registerPush(context, null, null);
    }

    public static void registerPush(Context context, String account) {
        registerPush(context, account, null);
    }

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
        feedback(context, XGPushBaseReceiver.TYPE_REGISTER, "token", token);
    }

    public static void unregisterPush(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").commit();
        feedback(context, XGPushBaseReceiver.TYPE_UNREGISTER, "token", null);
    }

    public static void setTag(Context context, String tagName) {
        feedback(context, XGPushBaseReceiver.TYPE_SET_TAG, "tag", tagName);
    }

    public static void deleteTag(Context context, String tagName) {
        feedback(context, XGPushBaseReceiver.TYPE_DELETE_TAG, "tag", tagName);
    }

    /**
     * Pushes a pass-through message to this app; it reaches the receiver's onTextMessage. Returns false,
     * delivering nothing, while the app is not registered.
     */
    public static boolean deliver(Context context, String title, String content, String customContent) {
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null) == null) {
            return false;
        }
        if (XGPushConfig.debug) {
            Log.d("XGPush", "deliver " + title);
        }
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(context.getPackageName())
                .putExtra("title", title).putExtra("content", content).putExtra("custom_content", customContent));
        return true;
    }

    private static void feedback(Context context, int type, String key, String value) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                .putExtra("type", type).putExtra("error_code", 0).putExtra(key, value));
    }
}
