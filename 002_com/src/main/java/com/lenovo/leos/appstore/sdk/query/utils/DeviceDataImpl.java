package com.lenovo.leos.appstore.sdk.query.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Telephony facts of a SIM slot: slot 0 is the phone's own TelephonyManager, other slots hold no SIM.
 */
public class DeviceDataImpl {
    private TelephonyManager getTelephonyManager(Context context, int slotId) {
        return slotId != 0 ? null
                : (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getIMEI(Context context, int slotId) {
        TelephonyManager tm = getTelephonyManager(context, slotId);
        return tm != null ? tm.getDeviceId() : null;
    }

    public String getSubscriberId(Context context, int slotId) {
        TelephonyManager tm = getTelephonyManager(context, slotId);
        return tm != null ? tm.getSubscriberId() : null;
    }

    public String getSimOperator(Context context, int slotId) {
        TelephonyManager tm = getTelephonyManager(context, slotId);
        return tm != null ? tm.getSimOperator() : null;
    }

    public String getNetOperator(Context context, int slotId) {
        TelephonyManager tm = getTelephonyManager(context, slotId);
        return tm != null ? tm.getNetworkOperatorName() : null;
    }
}
