package com.lenovo.leos.appstore.sdk.query.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectManager {
    private static String sNetType = "";

    /** Notes the type of the active network: "wifi", "mobile", or "" when there is none. */
    public static void checkNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        sNetType = info == null ? "" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getNetType() {
        return sNetType;
    }
}
