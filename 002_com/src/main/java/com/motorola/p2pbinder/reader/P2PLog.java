/*
 * Writes every log line under the single tag "P2PReader", with the caller's tag string put in
 * front of the message. Verbose and debug lines are written only when Log.isLoggable allows that
 * level for this tag; warnings and errors are always written.
 */
package com.motorola.p2pbinder.reader;

import android.util.Log;

public class P2PLog
{
    static private final String DIFFUSION_LOG_TAG = "P2PReader";

    private static final boolean LOCAL_LOGV = true;
    private static final boolean LOCAL_LOGD = true;

    public static void v(String tag, String message)
    {
        if(Log.isLoggable(DIFFUSION_LOG_TAG, Log.VERBOSE))
        {
            Log.v(DIFFUSION_LOG_TAG, tag + message);
        }
    }

    public static void d(String tag, String message)
    {
        if(Log.isLoggable(DIFFUSION_LOG_TAG, Log.DEBUG))
        {
            Log.d(DIFFUSION_LOG_TAG, tag + message);
        }
    }

    public static void w(String tag, String message)
    {
        Log.w(DIFFUSION_LOG_TAG, tag + message);
    }

    public static void e(String tag, String message)
    {
        Log.e(DIFFUSION_LOG_TAG, tag + message);
    }
}
