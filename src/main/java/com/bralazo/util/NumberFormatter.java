package com.bralazo.util;

import java.text.DecimalFormat;

/**
 * number formatter
 */
public class NumberFormatter {

    /**
     * format input to floor int
     *
     * @param v input value
     * @return int string
     */
    public static String formatFloor(double v) {
        // Zero and negative values give "0"; 12.9 gives "12".
        if (v <= 0) return "0";
        DecimalFormat fm = new DecimalFormat("#");
        return fm.format(Math.floor(v));
    }

}
