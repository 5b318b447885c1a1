package com.bralazo.util;

import android.text.TextUtils;

/**
 * 字符串工具类
 */
public class StringUtils {
    /**
     * 检查字符串是否为空
     *
     * @param str 待检查的字符串
     * @return	false:不为空  true:为空
     */
    public static boolean isBlank(String str) {
        // The literal "null" in any letter case counts as blank, as do null and "".
        return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
    }

    /**
     * 当字符串为空或"null"时转换成空字符串
     *
     * @param str 源字符串
     * @return 返回值
     */
    public static String nullToEmpty(String str) {
        return isBlank(str) ? "" : str;
    }
}
