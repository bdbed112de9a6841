/*
 * Wraps reflective calls to methods that P2PInternalApiLoader looks up by name. Four of them pass
 * a fixed setting name to the loader's string and int getters and putters, and one enables
 * auto-connect support on a WifiP2pManager channel. invoke hides every failure: it returns null
 * when the method is not in the loader's list or the call throws, so callers get -1 or nothing
 * instead of an exception.
 */
package com.motorola.p2pbinder.writer;

import android.content.ContentResolver;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Pair;

import java.lang.reflect.Method;

/**
 * Reads and writes the P2P group settings of Motorola phones, kept in
 * com.motorola.android.provider.MotorolaSettings: device type 1 keeps a P2P config string,
 * device type 4 a P2P frequency band. On other phones they are absent and the calls do nothing.
 */
public final class P2PConfigurator {

    private static final String TAG = "P2PConfigurator: ";
    private static final String P2P_CONFIG_XFON = "wifi_p2p_config";
    private static final String P2P_FREQUENCY_ULTRA = "wifi_p2p_frequency_band";

    protected static int DEVICE_TYPE = -1;

    protected static String getP2PConfigXfon(ContentResolver resolver) {
        // The settings methods are called with a null target, so they are treated as static, and
        // the resolver comes first among the arguments.
        return (String) invoke(P2PInternalApiLoader.MOTOROLA_GET_STRING, null, resolver, P2P_CONFIG_XFON);
    }

    protected static void setP2PConfigXfon(ContentResolver resolver, String config) {
        invoke(P2PInternalApiLoader.MOTOROLA_PUT_STRING, null, resolver, P2P_CONFIG_XFON, config);
    }

    protected static int getFrequencyUltra(ContentResolver resolver) {
        // -1 is passed as the default value, and a null result from a missing method or an
        // exception also becomes -1.
        Object band = invoke(P2PInternalApiLoader.MOTOROLA_GET_INT, null, resolver, P2P_FREQUENCY_ULTRA, -1);
        return band != null ? (Integer) band : -1;
    }

    protected static void setP2PFrequencyUltra(ContentResolver resolver, int band) {
        invoke(P2PInternalApiLoader.MOTOROLA_PUT_INT, null, resolver, P2P_FREQUENCY_ULTRA, band);
    }

    protected static void setP2PConnectSupport(WifiP2pManager manager, WifiP2pManager.Channel channel) {
        // Varargs make the arguments {channel, null}, and the method is invoked on the manager
        // itself.
        invoke(P2PInternalApiLoader.SET_AUTO_CONNECT_SUPPORT, manager, channel, null);
    }

    private static Object invoke(String methodName, Object target, Object... args) {
        Pair<Class, Method> pair = P2PInternalApiLoader.getMethod(methodName);
        if (pair == null) {
            P2PLog.v(TAG, "Method not found in list: " + methodName);
            return null;
        }
        try {
            return pair.second.invoke(target, args);
        } catch (Exception e) {
            P2PLog.e(TAG, "Exception invoking " + methodName + ": " + e);
            return null;
        }
    }
}
