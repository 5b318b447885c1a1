package com.util;

import android.content.Context;

import com.bralazo.user.MyShowTipsActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.Logger;

/**
 * Opens the guide on how to show a prize. MyShowTipsActivity started without goods extras shows
 * the guide text only, so no show can be started from a record that cannot be shown.
 */
public class ShowOrderGuide {
    public static void show(Context context, String source) {
        Logger.debug("ShowOrderGuide", "show guide from " + source);
        ActivityLauncher.launch(context, MyShowTipsActivity.class);
    }
}
