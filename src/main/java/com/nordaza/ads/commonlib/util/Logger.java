/*
 * Writes SDK messages to the Android log under the tag NordazaAds; the short i, w and e methods
 * forward to info, warn and error.
 */
package com.nordaza.ads.commonlib.util;

import android.util.Log;

/**
 * The SDK's log lines, under one tag.
 */
public class Logger {
    private static final String TAG = "NordazaAds";

    public static void debug(String msg) {
        // String.valueOf writes a null message as the text "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void w(String msg) {
        warn(msg);
    }

    public static void e(String msg) {
        error(msg);
    }
}
