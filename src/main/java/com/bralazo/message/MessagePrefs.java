/*
 * Keeps launch, exit, login, register and buy timestamps, plus last-modify times for preset
 * messages, homepage and theme, as longs in the private "message_config" SharedPreferences file.
 * Every read and write goes through getLong and putLong. The last-modify keys include the app
 * version code, so after a version change their getters return 0 until a new value is set.
 */
package com.bralazo.message;

import android.content.Context;

import com.bralazo.util.PackageUtils;

public class MessagePrefs {

    public static void setLastRegister(Context context, long time) {
        putLong(context, "last_register", time);
    }

    public static void setLastBuy(Context context, long time) {
        putLong(context, "last_buy", time);
    }

    public static void setLastLogin(Context context, long time) {
        putLong(context, "last_login", time);
    }

    public static long getFirstLaunch(Context context) {
        return getLong(context, "first_launch", 0);
    }

    /**
     * A stored 0 counts as unset, so only the first call writes the current time and later calls
     * leave it unchanged.
     */
    public static void recordFirstLaunch(Context context) {
        if (getFirstLaunch(context) == 0) {
            setFirstLaunch(context, System.currentTimeMillis());
        }
    }

    public static void setFirstLaunch(Context context, long time) {
        putLong(context, "first_launch", time);
    }

    public static void setLastExit(Context context, long time) {
        putLong(context, "last_exit", time);
    }

    // preset message
    public static long getPresetLastModify(Context context) {
        // With version code 42 the key is "preset_last_modify_42". Values stored under earlier
        // versions' keys stay in the file but are no longer read.
        return getLong(context, String.format("preset_last_modify_%s",
                PackageUtils.getVersionCode(context)), 0);
    }

    public static void setPresetLastModify(Context context, long time) {
        putLong(context, String.format("preset_last_modify_%s",
                PackageUtils.getVersionCode(context)), time);
    }

    // homepage
    public static long getHomepageLastModify(Context context) {
        return getLong(context, String.format("homepage_last_modify_%s",
                PackageUtils.getVersionCode(context)), 0);
    }

    public static void setHomepageLastModify(Context context, long time) {
        putLong(context, String.format("homepage_last_modify_%s",
                PackageUtils.getVersionCode(context)), time);
    }

    // theme
    public static long getThemeLastModify(Context context) {
        return getLong(context, String.format("theme_last_modify_%s",
                PackageUtils.getVersionCode(context)), 0);
    }

    public static void setThemeLastModify(Context context, long time) {
        putLong(context, String.format("theme_last_modify_%s",
                PackageUtils.getVersionCode(context)), time);
    }

    private static long getLong(Context context, String name, long defaultValue) {
        return context.getSharedPreferences("message_config", Context.MODE_PRIVATE)
                .getLong(name, defaultValue);
    }

    /**
     * apply() updates the in-memory preferences at once, so getLong sees the value immediately,
     * and writes to disk in the background.
     */
    private static void putLong(Context context, String name, long value) {
        context.getSharedPreferences("message_config", Context.MODE_PRIVATE)
                .edit().putLong(name, value).apply();
    }
}
