/*
 * Thin wrappers over android.util.Log at the debug, warn and error levels.
 */
package com.allefen.util;

import android.util.Log;

/**
 * The app's log, tagged by the caller.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Log always gets a non-null
        // string.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
