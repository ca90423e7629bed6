/*
 * Thin wrapper over android.util.Log that writes every message under one tag, at info, debug or
 * error level.
 */
package com.netease.mpay.oversea.widget.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "mpay_oversea";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logCall(String method, String msg) {
        Log.i(TAG, method + ": " + msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void printException(Throwable t) {
        // String.valueOf prints "null" for a null throwable instead of failing, while the
        // throwable itself goes along for the stack trace.
        Log.e(TAG, String.valueOf(t), t);
    }
}
