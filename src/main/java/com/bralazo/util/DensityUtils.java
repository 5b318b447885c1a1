/*
 * Converts dp to pixels with the system display density, which is read once at class load.
 */
package com.bralazo.util;

import android.content.res.Resources;

/**
 * 单位转换工具类
 */
public class DensityUtils {

    public static final float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * dp转px
     */
    public static int dpToPx(int dp) {
        // Adds 0.5 before truncating to round: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int)(density * dp + 0.5f);
    }

    /**
     * dp转px
     */
    public static int dpToPxDouble(double dp) {
        return (int)(density * dp + 0.5d);
    }
}
