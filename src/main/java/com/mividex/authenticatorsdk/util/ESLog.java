package com.mividex.authenticatorsdk.util;

import android.util.Log;

/**
 * The SDK's log. Unlike android.util.Log it takes a null message, which it logs as "null".
 */
public final class ESLog {

    private ESLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
