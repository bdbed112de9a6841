/*
 * Gates android.util.Log calls by one process-wide level. Log's levels rise from DEBUG through
 * INFO and WARN to ERROR, and a message is written when the filter is at or below its level.
 */
package com.lenovo.leos.appstore.sdk.query.utils;

import android.util.Log;

/**
 * android.util.Log behind a level filter: only messages at or above the filter are logged.
 */
public final class LogHelper {
    /**
     * With WARN as the default, d and i are dropped while w and e are written;
     * setFilter(Log.DEBUG) lets every method through.
     */
    private static int sFilter = Log.WARN;

    public static void setFilter(int level) {
        sFilter = level;
    }

    public static void d(String tag, String msg) {
        if (sFilter <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sFilter <= Log.DEBUG) Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (sFilter <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sFilter <= Log.WARN) Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (sFilter <= Log.ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sFilter <= Log.ERROR) Log.e(tag, msg, tr);
    }
}
