/*
 * Keeps the start-page JSON as one string in private "start_page" preferences and puts images in a
 * files-dir folder, each named by its URL's hashCode.
 */
package com.bralazo.startpage;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class StartPageStorage {
    private static String readPref(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("start_page", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    private static void writePref(Context context, String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences("start_page", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getPageJson(Context context) {
        return readPref(context, "page", null);
    }

    public static void savePageJson(Context context, String json) {
        writePref(context, "page", json);
    }

    public static File getImageDir(Context context) {
        return new File(context.getFilesDir(), "page_image");
    }

    public static String hashFileName(String s) {
        // A null or empty URL gives a null name that callers skip. Two URLs with equal hashCode
        // would share one file.
        return TextUtils.isEmpty(s) ? null : String.valueOf(s.hashCode());
    }
}
