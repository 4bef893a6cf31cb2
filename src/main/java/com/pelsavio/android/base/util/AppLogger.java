package com.pelsavio.android.base.util;

import android.util.Log;

/**
 * The app's logger over android.util.Log. Calls without a tag log under {@link #DEFAULT_TAG}.
 */
public class AppLogger {
    public static final String DEFAULT_TAG = "TMMS";

    public static void verbose(String msg) { Log.v(DEFAULT_TAG, String.valueOf(msg)); }
    public static void verbose(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }
    public static void debug(String msg) { Log.d(DEFAULT_TAG, String.valueOf(msg)); }
    public static void debug(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
    public static void debug(String tag, String msg, Throwable t) { Log.d(tag, String.valueOf(msg), t); }
    public static void info(String msg) { Log.i(DEFAULT_TAG, String.valueOf(msg)); }
    public static void info(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
    public static void warn(String msg) { Log.w(DEFAULT_TAG, String.valueOf(msg)); }
    public static void warn(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
    public static void error(String msg) { Log.e(DEFAULT_TAG, String.valueOf(msg)); }
    public static void error(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
    public static void error(String tag, String msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }

    public static void v(String tag, String msg) { verbose(tag, msg); }
    public static void d(String msg) { debug(msg); }
    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void i(String tag, String msg) { info(tag, msg); }
    public static void w(String tag, String msg) { warn(tag, msg); }
    public static void e(String msg) { error(msg); }
    public static void e(String tag, String msg) { error(tag, msg); }

    public static void log(String msg) { debug(msg); }
    public static void log(String tag, String msg) { debug(tag, msg); }
    public static void logMessage(String msg) { debug(msg); }
    public static void logWithTag(String tag, String msg) { debug(tag, msg); }
    public static void debugWithTag(String tag, String msg) { debug(tag, msg); }
    public static void trace(String msg) { verbose(msg); }
    public static void trace(String tag, String msg) { verbose(tag, msg); }
    public static void errorUntagged(String msg) { error(msg); }
    public static void warnUntagged(String msg) { warn(msg); }
}
