/*
 * Answers multi-SIM questions by calling telephony framework methods through reflection, so
 * callers get a default value instead of a crash when those methods are absent. The static block
 * resolves the Method handles once, choosing one set of classes by
 * FLSUtils.isAndroidLCompatible(), and records success in sMultiSimFrameworkAvailable. The public
 * methods check the same isAndroidLCompatible() branch to pick which cached handle to invoke. They
 * catch every Throwable, so any failure yields single-SIM answers: false, a count of 1, or
 * INVALID_SUB_ID.
 */
package com.motorola.frictionless.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SimManager {
    /**
     * Count that means one SIM; getSimCount falls back to it on any failure, and isMultiSimEnabled
     * needs a count above it.
     */
    private static final int SINGLE_SIM = 1;
    /**
     * Read from the framework field in the static block; if that branch is not taken or fails
     * before reaching it, this keeps the long default of 0.
     */
    private static long INVALID_SUB_ID;
    private static final String TAG = SimManager.class.getSimpleName();
    private static final String CLASS_MULTISIMTELEPHONYMANAGER = "android.telephony.MSimTelephonyManager";
    private static final String CLASS_TELEPHONY_MANAGER = "android.telephony.TelephonyManager";
    private static final String CLASS_SUBSCRIPTION_MANAGER = "android.telephony.SubscriptionManager";
    private static final String FIELD_INVALID_SUB_ID = "INVALID_SUB_ID";
    private static final String METHOD_GET_SUBID = "getSubId";
    private static final String METHOD_IS_VALID_SUBID = "isValidSubId";
    private static final String METHOD_GETDEFAULT = "getDefault";
    private static final String METHOD_GET_SIM_COUNT = "getSimCount";
    private static final String METHOD_ISMULTISIM = "isMultiSimEnabled";
    /**
     * Instance returned by getDefault() and used as the receiver for sMethodIsMultiSim; it is set
     * only when isAndroidLCompatible() is false.
     */
    private static Object sObject;
    private static Method sMethodGetDefault;
    private static Method sMethodGetSubId;
    private static Method sMethodIsMultiSim;
    private static Method sMethodGetSimCount;

    private static Method sMethodIsValidSubId;
    private static Field sInvalidSubId;
    /**
     * True only if every lookup in the chosen branch of the static block succeeded; getSimCount,
     * isMultiSimEnabled and getSubscriptionId check it first.
     */
    private static boolean sMultiSimFrameworkAvailable;

    static {
        try {
            if (!FLSUtils.isAndroidLCompatible()) {
                Class<?> multiSimManagerClass = Class.forName(CLASS_MULTISIMTELEPHONYMANAGER);
                sMethodGetDefault = multiSimManagerClass.getDeclaredMethod(METHOD_GETDEFAULT);
                sMethodIsMultiSim = multiSimManagerClass.getDeclaredMethod(METHOD_ISMULTISIM);
                sObject = getDefault();
            } else {
                Class<?> TelephonyMgrClass = Class.forName(CLASS_TELEPHONY_MANAGER);
                sMethodGetSimCount = TelephonyMgrClass.getDeclaredMethod(METHOD_GET_SIM_COUNT);
                Class<?> SubscriptionClass = Class.forName(CLASS_SUBSCRIPTION_MANAGER);
                sMethodGetSubId = SubscriptionClass.getDeclaredMethod(METHOD_GET_SUBID, Integer.TYPE);
                sMethodIsValidSubId = SubscriptionClass.getDeclaredMethod(METHOD_IS_VALID_SUBID, Long.TYPE);
                // getField finds public fields only, and the static value is read with a null
                // receiver.
                sInvalidSubId = SubscriptionClass.getField(FIELD_INVALID_SUB_ID);
                INVALID_SUB_ID = sInvalidSubId.getLong(null);
            }
            // Reached only when no lookup above threw.
            sMultiSimFrameworkAvailable = true;
        } catch (Throwable e) {
            FLSUtils.e(TAG, "exception in static initializer", e);
            // Only these two handles and the flag are reset; handles already assigned keep their
            // values, but the false flag stops the checking methods from using them.
            sMethodGetDefault = null;
            sMethodIsMultiSim = null;
            sMultiSimFrameworkAvailable = false;
        } finally {
            FLSUtils.v(TAG, "sMultiSimFrameworkAvailable=" + sMultiSimFrameworkAvailable);
        }
    }

    /**
     * Invokes the static getDefault with a null receiver and returns null on any failure, so
     * sObject can be null even when the flag is true.
     */
    private static Object getDefault() {
        Object result = null;
        try {
            result = sMethodGetDefault.invoke(null);
        } catch (Throwable e) {
        }
        return result;
    }

    public static Boolean isMultiSimEnabled(final Context context) {
        Boolean result = Boolean.FALSE;
        if (!sMultiSimFrameworkAvailable) {
            result = Boolean.FALSE;
        } else {
            try {
                if (!FLSUtils.isAndroidLCompatible()) {
                    // This log call invokes the method a second time, separately from the
                    // assignment below.
                    FLSUtils.v(TAG, "isMultiSimEnabled=" + sMethodIsMultiSim.invoke(sObject));
                    result = (Boolean) sMethodIsMultiSim.invoke(sObject);
                } else {
                    // Example: a count of 2 exceeds SINGLE_SIM and gives true; a count of 1, or
                    // any failure (which getSimCount turns into 1), leaves false.
                    int count = getSimCount(context);
                    if (count > SINGLE_SIM) {
                        result = true;
                    }
                }
            } catch (Throwable e) {
                result = Boolean.FALSE;
            }
        }
        return result;
    }

    public static int getSimCount(final Context context) {
        int result = SINGLE_SIM;
        if (!sMultiSimFrameworkAvailable) {
            result = SINGLE_SIM;
        } else {
            try {
                if (!FLSUtils.isAndroidLCompatible()) {
                    // The getSimCount handle is only resolved in the other branch, so this branch
                    // always reports one SIM.
                    result = SINGLE_SIM;
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    result = (int) sMethodGetSimCount.invoke(telephonyManager);
                    FLSUtils.v(TAG, "sim count " + result);
                }
            } catch (Throwable e) {
                result = SINGLE_SIM;
            }
        }
        return result;
    }

    /**
     * Does not check sMultiSimFrameworkAvailable; if the handle was never resolved, invoking the
     * null Method throws, and the catch turns that into false. Returns false at once when
     * isAndroidLCompatible() is false.
     */
    public static Boolean isValidSubId(final long subId) {
        Boolean result = Boolean.FALSE;
        try {
            if (FLSUtils.isAndroidLCompatible()) {
                result = (Boolean) sMethodIsValidSubId.invoke(null, subId);
            }
        } catch (Throwable e) {
            result = Boolean.FALSE;
        }
        return result;
    }

    public static long getSubscriptionId(final int subscription) {
        long result = INVALID_SUB_ID;
        if (!sMultiSimFrameworkAvailable) {
            return result;
        }
        try {
            if (!FLSUtils.isAndroidLCompatible()) {
                return result;
            }
            // The slot index maps to an array of subscription ids, and only the first is returned;
            // a null or empty array leaves INVALID_SUB_ID.
            long[] subId = (long[]) sMethodGetSubId.invoke(null, subscription);
            if (subId != null && subId.length > 0) {
                result = subId[0];
            }
        } catch (Throwable e) {
            result = INVALID_SUB_ID;
        }
        return result;
    }
}
