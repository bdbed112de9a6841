/*
 * Gathers the device facts for the address query. Id type and id come from PsDeviceInfo; model and
 * manufacturer come straight from android.os.Build, for which the context is not read.
 */
package com.lenovo.lsf.common;

import android.content.Context;
import android.os.Build;

import com.lenovo.leos.appstore.sdk.query.device.PsDeviceInfo;

/**
 * The device facts the LDS address query sends.
 */
public class Device {
    public static String getDeviceidType(Context context) {
        return PsDeviceInfo.getDeviceidType(context);
    }

    public static String getDeviceId(Context context) {
        return PsDeviceInfo.getDeviceId(context);
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getManufacture(Context context) {
        return Build.MANUFACTURER;
    }
}
