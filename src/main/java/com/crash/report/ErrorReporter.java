package com.crash.report;

import android.util.Log;

/**
 * Reports errors and diagnostic lines to logcat under the version tag
 * given to {@link #init(String)}.
 */
public final class ErrorReporter {

    private static String tag = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void init(String versionTag) {
        tag = versionTag;
    }

    public static void report(Throwable e, String message) {
        Log.e(tag, message, e);
    }

    public static void report(String format, Object... args) {
        Log.e(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void log(String message) {
        Log.i(tag, message);
    }

    public static void debug(String message) {
        Log.d(tag, message);
    }
}
