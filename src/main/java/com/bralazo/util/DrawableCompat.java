/*
 * Sets a View's background through setBackground on API 16 and above, and through the deprecated
 * setBackgroundDrawable below that. The newer call lives in BackgroundApi16, which is reached only
 * on API 16 and later.
 */
package com.bralazo.util;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class DrawableCompat {
    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            BackgroundApi16.setBackground(view, drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static class BackgroundApi16 {
        public static void setBackground(View view, Drawable drawable) {
            view.setBackground(drawable);
        }
    }
}
