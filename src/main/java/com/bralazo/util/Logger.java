package com.bralazo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

/**
 * Simple wrapper class over <code>android.util.Log</code>.
 * This class provides simple APIs to setup and send log entries to logcat
 * window. Entries below a configurable minimal priority are dropped.
 * <p>
 * With this class, you can configure a minimal log level and a global
 * TAG before logging. When a global TAG is set and the local TAG (method
 * param) is a different, non-empty one, messages are sent with the global
 * TAG and each line is formatted as [local TAG]MSG. A message containing
 * line separators is split and each line is sent separately.
 * <p>
 * Below is reference of priority table:
 *     <table class=contract>
 *         <tr><th>Level<th>Method
 *         <tr><td>Log.DEBUG<td>Logger.debug(String,String)
 *         <tr><td>Log.WARN<td>Logger.warn(String,String)
 *         <tr><td>Log.ERROR<td>Logger.error(String,String)
 *     </table>
 *     
 * @see android.util.Log
 */
public final class Logger {

    /** Compiles a regular expression to match newlines. */
    private static final Pattern newlinePattern =
            Pattern.compile("\r\n|\r|\n");

    public static final PrintStream stderr = System.err;
    
    /** global tag pre-defined in this class */
    private static String tag;
    
    /** to lock all static read/write operations */
    private static final Object lock = new Object();
    
    /** minimal priority to filter logging */
    private static int minLevel = -1;
    
    /**
     * Changes the global tag and make it used for every logging operation.
     * 
     * @param tag the tag to log by
     */
    public static final void setTag(String tag) {
        Logger.tag = tag;
    }
    
    /**
     * Use a new minimal priority as filter for all logging operations.
     * 
     * @param level the minimal priority to log
     */
    public static final void setMinLevel(int level) {
        synchronized (lock) {
            minLevel = level;
        }
    }

    /**
     * Sends a {@link android.util.Log#DEBUG} log message.
     * @param tag the tag to log by
     * @param msg the message to be logged (may be multiple lines)
     * @return The number of bytes written.
     */
    public final static int debug(String tag, String msg) {
        return printLog(Log.DEBUG, tag, msg);
    }

    /**
     * Sends a {@link android.util.Log#DEBUG} log message.
     * The message was formatted with <code>String.format(format, args)</code>,
     * so it works for <code>format</code> parameter supported by 
     * <code>String.format</code>.
     * @param tag the tag to log by
     * @param format the format of the message to be logged
     * @param args the format arguments
     * @return The number of bytes written.
     */
    public final static int debugFormat(String tag, String format, Object ... args) {
        return printLog(Log.DEBUG, tag, String.format(format, args));
    }
    
    /**
     * Sends a {@link android.util.Log#DEBUG} log message that also includes
     * the stack trace of a throwable.
     * @param tag the tag to log by
     * @param msg the message to be logged (may be multiple lines)
     * @param t the throwable to be printed
     * @return The number of bytes written.
     */
    public final static int debugWithThrowable(String tag, 
            String msg, Throwable t) {
        // The stack trace follows the message after a newline, so each frame is logged as a
        // separate line.
        return printLog(Log.DEBUG, tag, msg + "\n" + stackTraceOf(t));
    }

    /**
     * Sends a {@link android.util.Log#WARN} log message.
     * @param tag the tag to log by
     * @param msg the message to be logged (may be multiple lines)
     * @return The number of bytes written.
     */
    public final static int warn(String tag, String msg) {
        return printLog(Log.WARN, tag, msg);
    }
    
    /**
     * Sends a {@link android.util.Log#WARN} log message containing the
     * stack trace of a throwable.
     * @param tag the tag to log by
     * @param t the throwable to be printed
     * @return The number of bytes written.
     */
    public final static int warnWithThrowable(String tag, Throwable t) {
        return printLog(Log.WARN, tag, stackTraceOf(t));
    }
    
    /**
     * Sends a {@link android.util.Log#ERROR} log message.
     * @param tag the tag to log by
     * @param msg the message to be logged (may be multiple lines)
     * @return The number of bytes written.
     */
    public final static int error(String tag, String msg) {
        return printLog(Log.ERROR, tag, msg);
    }
    
    /**
     * Retrieves stringified stack trace from a throwable.
     * @param t the throwable to be printed
     * @return string representation of stacktrace
     */
    public final static String stackTraceOf(Throwable t) {
        // A null throwable yields "", which printLog drops, so warnWithThrowable(tag, null) logs
        // nothing.
        if (t == null) return "";

        StringWriter dst = new StringWriter();
        PrintWriter out = new PrintWriter(dst);

        t.printStackTrace(out);
        return dst.toString();
    }

    /**
     * Sends a log message. The message param will be matched by our newline
     * separator (a regex) and every line was sent with the same tag and final
     * local tag if is neccessary.
     * @param priority the priority to be logged by
     * @param tag the tag to log by
     * @param msg the message to be logged (may be multiple lines)
     * @return The number of bytes written.
     */
    public final static int printLog(int priority, String tag, String msg) {
        // filter log by minimal level
        int written = 0;
        // Messages below minLevel and empty messages return 0 and log nothing. The default of -1
        // lets every priority through.
        if (priority < minLevel || TextUtils.isEmpty(msg)) {
            return written;
        }

        // Trailing empty lines are dropped by split.
        String[] lines = newlinePattern.split(msg);
        String localTag;
        String newTagFormat = null;
        // When a global tag is set and differs from the local tag, the global tag is used, and a
        // non-empty local tag is prefixed to each line. For example, global "App/1.0", local "Net"
        // and msg "a\nb" log "[Net]a" and "[Net]b" under "App/1.0". Otherwise the local tag is
        // used as given.
        if (!TextUtils.isEmpty(Logger.tag) && !Logger.tag.equals(tag)) {
            if (TextUtils.isEmpty(tag) && !TextUtils.isEmpty(Logger.tag)) {
                localTag = Logger.tag;
            } else {
                localTag = Logger.tag;
                newTagFormat = "[%s]%s";
            }
        } else {
            localTag = tag;
        }
        
        // The returned count is the sum of Log.println results over all lines.
        if (TextUtils.isEmpty(newTagFormat)) {
            for (String line : lines) {
                written += Log.println(priority, localTag, line);
            }
        } else {
            for (String line : lines) {
                written += Log.println(priority, localTag, 
                        String.format(newTagFormat, tag, line));
            }
        }
        return written;
    }

    /**
     * Initialize the logger with current context. The global tag is set to
     * the version tag of this application; debug versions log every priority
     * while release versions only log priorities of 7 and above.
     *
     * @param context the context of this application from Context.getPackageManager
     */
    public final static void initLogger(Context context) {
        boolean debuggable = AppDetector.isDebuggable(context);
        setTag(buildVersionTag(context));
        // 7 equals Log.ASSERT, so in release builds debug, warn and error calls here log nothing.
        setMinLevel(debuggable ? -1 : 7);
    }

    /**
     * Builds the version tag for this application.
     *
     * @param context the context of this application from Context.getPackageManager
     * @return the tag built or null if can not get version info
     */
    public final static String buildVersionTag(Context context) {
        // Returns null when context is null or the package lookup fails. A null global tag makes
        // printLog use each call's own tag.
        String version = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
                // The tag has the form "label/versionName", for example "Shop/2.3.1".
                version = String.format("%s/%s", context.getString(pkgInfo.applicationInfo.labelRes),
                    pkgInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return version;
    }
}
