/*
 * Colors substrings with ForegroundColorSpan, marking only the first occurrence of each substring.
 */
package com.bralazo.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 文本中子串着色
 */
public class SpanHelper {
    public static SpannableString highlight(String str, String subStr, int color) {
        SpannableString ss = new SpannableString(str);
        int start = str.indexOf(subStr);
        int end = start + subStr.length();
        // An empty subStr makes start equal end, so the string comes back uncolored. Example:
        // "abcabc" with "bc" colors indices 1 to 3.
        if(start < 0 || start >= end) {
            return ss;
        }
        ss.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * color[i] pairs with subStr[i], so color needs at least as many entries. Substrings that are
     * not found are skipped.
     */
    public static SpannableString highlightEach(String str, String[] subStr, int[] color) {
        SpannableString ss = new SpannableString(str);
        for(int i = 0; i < subStr.length; i++) {
            int start = str.indexOf(subStr[i]);
            int end = start + subStr[i].length();
            if(start < 0) {
                continue;
            }
            ss.setSpan(new ForegroundColorSpan(color[i]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
}
