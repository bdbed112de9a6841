/*
 * Writes messages under the single log tag P2PWriter, putting the caller's tag string before each
 * one; verbose and debug lines appear only when that tag is loggable at their level, while
 * warnings and errors are always written.
 */
package com.motorola.p2pbinder.writer;

import android.util.Log;

/**@hide */
public class P2PLog  {

    private static final boolean LOCAL_LOGD = true;
    private static final boolean LOCAL_LOGV = true;

    /** @hide */
    public static void v(String inc, String msg) {
        if (Log.isLoggable("P2PWriter", Log.VERBOSE)) {
            Log.v("P2PWriter", inc + msg);
        }
    }

    /** @hide */
    public static void d(String inc, String msg) {
        if (Log.isLoggable("P2PWriter", Log.DEBUG)) {
            Log.d("P2PWriter", inc + msg);
        }
    }

    /** @hide */
    public static void w(String inc, String msg) {
        Log.w("P2PWriter", inc + msg);
    }

    /** @hide */
    public static void e(String inc, String msg) {
        Log.e("P2PWriter", inc + msg);
    }

}
