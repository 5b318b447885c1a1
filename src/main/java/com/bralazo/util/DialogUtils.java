/*
 * Shows and dismisses dialogs while swallowing any exception, so a window error does not crash the
 * caller.
 */
package com.bralazo.util;

import android.app.Activity;
import android.app.Dialog;

/**
 * 弹出操作dialog的辅助工具类，预处理异常发生的可能性
 * */

public class DialogUtils {

    public static void showDialog(Activity activity, Dialog customDialog) {
        // Showing is skipped for a finishing activity, since its window can no longer host the
        // dialog.
        if(activity != null && customDialog != null && !activity.isFinishing()) {
            try {
                customDialog.show();
            } catch (Exception e) {

            }
        }
    }

    public static void dismissDialog(Dialog customDialog) {
        try {
            // A null dialog throws here, and the catch swallows it.
            customDialog.dismiss();
        } catch (Exception e) {

        }
    }
}
