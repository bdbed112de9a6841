/*
 * Caches whether the device is on a 2G mobile network. check2GNetWork must run first, since
 * is2GNetWork only returns the stored flag, which is false until then.
 */
package com.lenovo.leos.appstore.sdk.query.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class Tool {
    private static boolean s2GNetWork = false;

    /** Notes whether the active network is a 2G mobile one (GPRS, EDGE, CDMA, 1xRTT, iDEN). */
    public static void check2GNetWork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Uses -1 for no network or a non-mobile one. None of the 2G subtype constants equals -1,
        // so the flag ends up false in those cases.
        int subtype = info == null || info.getType() != ConnectivityManager.TYPE_MOBILE ? -1 : info.getSubtype();
        s2GNetWork = subtype == TelephonyManager.NETWORK_TYPE_GPRS || subtype == TelephonyManager.NETWORK_TYPE_EDGE
                || subtype == TelephonyManager.NETWORK_TYPE_CDMA || subtype == TelephonyManager.NETWORK_TYPE_1xRTT
                || subtype == TelephonyManager.NETWORK_TYPE_IDEN;
    }

    public static boolean is2GNetWork() {
        return s2GNetWork;
    }
}
