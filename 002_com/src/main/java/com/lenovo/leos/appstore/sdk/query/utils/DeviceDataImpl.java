package com.lenovo.leos.appstore.sdk.query.utils;

import android.content.Context;

import com.lenovo.leos.appstore.sdk.query.device.PsDeviceInfo;

/**
 * Telephony facts of a SIM slot: slot 0 is the phone's own SIM (PsDeviceInfo), other slots hold none.
 */
public class DeviceDataImpl {
    public String getIMEI(Context context, int slotId) {
        return slotId == 0 ? PsDeviceInfo.getImeiAddr(context) : null;
    }

    public String getSubscriberId(Context context, int slotId) {
        return slotId == 0 ? PsDeviceInfo.getSubscriberId(context) : null;
    }

    public String getSimOperator(Context context, int slotId) {
        return slotId == 0 ? PsDeviceInfo.getSimOperator(context) : null;
    }

    public String getNetOperator(Context context, int slotId) {
        return slotId == 0 ? PsDeviceInfo.getNetOperator(context) : null;
    }
}
