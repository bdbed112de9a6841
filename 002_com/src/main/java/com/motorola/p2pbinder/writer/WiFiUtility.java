/*
 * Saves the device's Wi-Fi and Wi-Fi Direct settings before a transfer session changes them, then
 * puts them back afterward. The saved values live in static fields that paired save and restore
 * methods share. Each save must run before its matching restore; otherwise the restore acts on
 * default or stale values. Frequency-band and dual-band calls look up hidden platform methods and
 * constants by name through P2PInternalApiLoader and invoke them by reflection. Wi-Fi on/off
 * switching runs on a newly started thread.
 */
package com.motorola.p2pbinder.writer;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class WiFiUtility {

    private static final String TAG = "WiFiUtility: ";
    /**
     * Sentinel (-1) stored when a sleep policy, P2P band or device type could not be read or needs
     * no restore.
     */
    private static final int UNKNOWN = -1;
    /**
     * Set by saveInitialWifiState and overwritten by turnWifiOn. It decides whether
     * returnWifiToInitialState switches Wi-Fi back off.
     */
    protected static int mInitialWifiState;
    /**
     * Band read at save time, or -1 if the reflective getter is missing or fails.
     * setWifiBandToAuto compares against this saved value, not the live band.
     */
    private static int mFreqBand;
    private static String mDeviceConfig;
    private static int mDeviceP2PBand;
    /**
     * Holds the previous sleep policy only when setWifiSleepPolicy actually changed it. UNKNOWN
     * means there is nothing to put back.
     */
    private static int mSleepPolicy = UNKNOWN;
    /**
     * SSID as reported by WifiInfo, possibly wrapped in double quotes. It stays null until
     * saveInitialWifiAp gets connection info.
     */
    private static String mInitialSsid = null;

    /**
     * Runnable that calls setWifiEnabled with a fixed on/off value, so the toggle runs off the
     * caller's thread.
     */
    private static class WifiEnabler implements Runnable {
        private final WifiManager mWiFiMgr;
        private final boolean state;

        public WifiEnabler(WifiManager inWiFiMgr, boolean inState) {
            mWiFiMgr = inWiFiMgr;
            state = inState;
        }

        @Override
        public void run() {
            mWiFiMgr.setWifiEnabled(state);
        }
    }

    protected static void returnWifiToInitialState(WifiManager wifiManager) {
        P2PLog.v(TAG, "Wifi state : " + mInitialWifiState);

        // Wi-Fi is only switched back off if it was off or turning off when saved. If it was on,
        // it is left as it is.
        if (mInitialWifiState == WifiManager.WIFI_STATE_DISABLED
                || mInitialWifiState == WifiManager.WIFI_STATE_DISABLING) {
            final WifiEnabler enabler = new WifiEnabler(wifiManager, false);
            new Thread(enabler).start();
        }

        /* things to restore back to initial state here!!! */
        P2PLog.v(TAG, "Restoring Wifi freq.");

        // The band is restored even when Wi-Fi was just told to turn off. If the saved band was
        // -1, -1 is what gets passed to the setter.
        setWifiFrequencyBand(mFreqBand, wifiManager);

        P2PLog.v(TAG, "Wifi Freq band is : " + mFreqBand);
    }

    /**
     * Must run before returnWifiToInitialState and setWifiBandToAuto, which both read the fields
     * set here.
     */
    protected static void saveInitialWifiState(WifiManager wifiManager) {
        mInitialWifiState = wifiManager.getWifiState();
        P2PLog.v(TAG, "Initial Wifi State is : " + mInitialWifiState);

        /* things to be saved for proper restoration to inital state!!! */
        mFreqBand = getWifiFrequency(wifiManager);
        P2PLog.v(TAG, "Initial Wifi Freq band is : " + mFreqBand);

    }

    protected static void saveInitialP2PState(Context context) {
        // device type 1 keeps a P2P config string, device type 4 a P2P frequency band
        mDeviceConfig = P2PConfigurator.getP2PConfigXfon(context.getContentResolver());
        // A non-null config string wins, and the band is only queried when it is missing. A device
        // reporting both is therefore treated as type 1 and its band is never saved.
        if(mDeviceConfig != null){
            P2PConfigurator.DEVICE_TYPE = 1;
            P2PLog.v(TAG, "Initial Wifi P2P config is : " + mDeviceConfig);
        }
        else{
            P2PLog.w(TAG, "Device config null");
            mDeviceP2PBand = P2PConfigurator.getFrequencyUltra(context.getContentResolver());
            if(mDeviceP2PBand != UNKNOWN){
                P2PConfigurator.DEVICE_TYPE = 4;
                P2PLog.v(TAG, "Initial Wifi P2P band is : " + mDeviceP2PBand);
            }
            else{
                P2PLog.e(TAG, "Device band and config unavailable");
                // With DEVICE_TYPE at UNKNOWN, returnP2PToInitialState restores neither the config
                // string nor the band.
                P2PConfigurator.DEVICE_TYPE = UNKNOWN;
            }
        }

    }

    protected static void returnP2PToInitialState(Context context, WifiP2pManager manager,
            WifiP2pManager.Channel channel) {

        // Branches on the DEVICE_TYPE chosen in saveInitialP2PState, so that method must have run
        // first.
        if(P2PConfigurator.DEVICE_TYPE == 1){
            if(mDeviceConfig != null){
                // Restore the P2P settings
                P2PConfigurator.setP2PConfigXfon(context.getContentResolver(), mDeviceConfig);
                P2PLog.v(TAG, "Initial Wifi P2P config restored: " + mDeviceConfig);
            }
            else{
                P2PLog.v(TAG, "Initial Wifi P2P config is null, cant restore");
            }

        }
        else if (P2PConfigurator.DEVICE_TYPE == 4){
            if(mDeviceP2PBand != UNKNOWN){
                P2PConfigurator.setP2PFrequencyUltra(context.getContentResolver(), mDeviceP2PBand);
                P2PLog.v(TAG, "Initial Wifi P2P band restored: " + mDeviceP2PBand);
            }
            else{
                P2PLog.v(TAG, "Initial Wifi P2P band is -1 , cant restore");
            }
        }
        else{
            P2PLog.v(TAG, "Device type unknown/none , cant restore P2P settings");
        }

        // Reached on every path, including an unknown device type, after any restore attempt.
        P2PConfigurator.setP2PConnectSupport(manager, channel);

    }

    /**
     * If getConnectionInfo returns null, any earlier mInitialSsid is kept.
     */
    protected static void saveInitialWifiAp(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            mInitialSsid = info.getSSID();
        }
    }

    protected static void restoreInitialWifiAp(WifiManager wifiManager) {
        if (mInitialSsid != null) {
            P2PLog.v(TAG, "searching for " + mInitialSsid + "in configured networks");
            // Returns null when the list is unavailable; the log below ties that to Wi-Fi being
            // off.
            List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
            if (wifiConfigList != null) {
                WifiConfiguration wifi = null;
                // The first configured network whose SSID matches is used and the search stops
                // there.
                for (WifiConfiguration wifiConfig : wifiConfigList) {
                    if (wifiConfig.SSID != null && isSsidSame(wifiConfig.SSID, mInitialSsid)) {
                        wifi = wifiConfig;
                        P2PLog.v(TAG, "Access point exists with SSID " + wifiConfig.SSID);
                        break;
                    }
                }

                if (wifi != null) {
                    // Passing true disables the other configured networks, so the device tries to
                    // join the saved one.
                    wifiManager.enableNetwork(wifi.networkId, true);
                }
            }
            else{
                P2PLog.v(TAG, "configured network list is empty, Wifi might be off");
            }

        }
    }

    /**
     * Forces the Wi-Fi sleep policy to "never". The old value is recorded only if something was
     * changed.
     */
    protected static void setWifiSleepPolicy(Context context) {
        // From API 17 the setting lives in Settings.Global, and writing there can throw
        // SecurityException for an app without system permission, hence the catch.
        if (Build.VERSION.SDK_INT < 17) {
            mSleepPolicy = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.WIFI_SLEEP_POLICY, UNKNOWN);
            // Example: if the setting is absent, getInt returns UNKNOWN (-1). That differs from
            // NEVER, so NEVER is written and -1 is kept, which resetWifiSleepPolicy then treats as
            // nothing to restore.
            if (mSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER)
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_NEVER);
            else
                mSleepPolicy = UNKNOWN;
        } else {
            try {
                mSleepPolicy = Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.WIFI_SLEEP_POLICY, UNKNOWN);
                if (mSleepPolicy != Settings.Global.WIFI_SLEEP_POLICY_NEVER)
                    Settings.Global.putInt(context.getContentResolver(),
                            Settings.Global.WIFI_SLEEP_POLICY,
                            Settings.Global.WIFI_SLEEP_POLICY_NEVER);
                else
                    mSleepPolicy = UNKNOWN;
            } catch (SecurityException se) {
                // putInt may throw after mSleepPolicy was assigned, so it is cleared here to stop
                // resetWifiSleepPolicy writing a value that was never replaced.
                mSleepPolicy = UNKNOWN;
                P2PLog.w(TAG, "App is not a System App, unable to set Wifi sleep policy");
                P2PLog.d(TAG, se.getLocalizedMessage());
            }
        }
    }

    /**
     * Writes back only a value recorded by setWifiSleepPolicy; UNKNOWN leaves the setting
     * untouched.
     */
    protected static void resetWifiSleepPolicy(Context context) {
        if (Build.VERSION.SDK_INT < 17) {
            if (mSleepPolicy != UNKNOWN) {
                P2PLog.v(TAG, "Resetting wifi policy");
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.WIFI_SLEEP_POLICY,
                        mSleepPolicy);
            } else {
                P2PLog.w(TAG, "Unable to reset wifi policy, its UNKNOWN");
            }
        } else {
            try {
                if (mSleepPolicy != UNKNOWN) {
                    P2PLog.v(TAG, "Resetting wifi policy");
                    Settings.Global.putInt(context.getContentResolver(),
                            Settings.Global.WIFI_SLEEP_POLICY,
                            mSleepPolicy);
                } else {
                    P2PLog.w(TAG, "Unable to reset wifi policy, its UNKNOWN");
                }
            } catch (SecurityException se) {
                P2PLog.w(TAG, "App is not a System App, unable to set Wifi sleep policy");
                P2PLog.d(TAG, se.getLocalizedMessage());
            }
        }
    }

    /**
     * Turns on WiFi by spawning a separate thread
     */
    public static void turnWifiOn(WifiManager mWiFi) {
        // Records the state before enabling, so a later returnWifiToInitialState turns Wi-Fi off
        // again if it was off here.
        mInitialWifiState = mWiFi.getWifiState();
        final WifiEnabler enabler = new WifiEnabler(mWiFi, true);
        new Thread(enabler).start();
    }

    /**
     * Matches when ssid1 equals ssid2 as is or wrapped in double quotes. For example, config SSID
     * "\"Home\"" matches saved Home, and also matches saved "\"Home\"" through plain equality. The
     * order matters: ssid1 is the configured SSID.
     */
    private static boolean isSsidSame(String ssid1, String ssid2) {
        if ((ssid1 != null && ssid2 != null) &&
                (ssid1.equals("\"" + ssid2 + "\"") || (ssid1.equals(ssid2))))
            return true;
        return false;
    }

    protected static boolean setWifiBandToAuto(WifiManager wifiManager) {
        // -10 remains if a constant cannot be looked up or read.
        int hertzAuto = -10,
                hertz2 = -10;
        boolean toReturn = true;

        Pair<Class, Field> fieldToGet = P2PInternalApiLoader
                .getField("WIFI_FREQUENCY_BAND_AUTO");
        Pair<Class, Field> twoGHzToGet = P2PInternalApiLoader
                .getField("WIFI_FREQUENCY_BAND_2GHZ");

        // Get device constants
        if (fieldToGet != null) {
            Class fieldClass = fieldToGet.first;
            final Field field = fieldToGet.second;
            try {
                // For a static field the object argument of getInt is ignored, so passing the
                // Class works.
                hertzAuto = field.getInt(fieldClass);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (twoGHzToGet != null) {
            Class f2GHzClass = twoGHzToGet.first;
            final Field f2GHz = twoGHzToGet.second;
            try {
                hertz2 = f2GHz.getInt(f2GHzClass);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Compares the band saved earlier. If that band equals the platform's 2 GHz value, the
        // result becomes whether Wi-Fi is enabled; otherwise it stays true. Example: saved 2 GHz
        // with Wi-Fi off returns false, yet the band is still set to auto.
        if (mFreqBand != hertzAuto) {
            if (mFreqBand == hertz2) {
                toReturn = wifiManager.isWifiEnabled();
            }
            P2PLog.v(TAG, "Setting Wifi freq to Auto");
            setWifiFrequencyBand(hertzAuto, wifiManager);
        } else {
            P2PLog.v(TAG, "Wifi freq is at Auto");
        }
        return toReturn;
    }

    /**
     * Returns -1 when the getter is unavailable, wifiManager is null or the call throws.
     */
    protected static int getWifiFrequency(WifiManager wifiManager) {
        int currentFreq = -1;
        Pair<Class, Method> methodPair =
                P2PInternalApiLoader
                        .getMethod("getFrequencyBand");

        if (methodPair != null && wifiManager != null) {
            Method method = methodPair.second;
            try {
                // Allows calling the method even if it is not public.
                method.setAccessible(true);
                currentFreq = (Integer) method.invoke(wifiManager);
                P2PLog.v(TAG, "Current freq : " + currentFreq);
            } catch (IllegalAccessException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        else{
            P2PLog.d(TAG, "METHOD_GET_FREQUENCY_BAND is null");
        }

        return currentFreq;
    }

    /**
     * Reports success when invoke returns without throwing; the invoked method's own return value
     * is not read.
     */
    protected static boolean setWifiFrequencyBand(int freq, WifiManager wifiManager) {
        boolean success = false;
        Pair<Class, Method> methodPair =
                P2PInternalApiLoader
                        .getMethod("setFrequencyBand");
        if (methodPair != null) {
            Method method = methodPair.second;
            try {
                method.invoke(wifiManager, freq, true);
                success = true;
            } catch (IllegalAccessException e) {
                P2PLog.e(TAG, "IllegalAccessException!");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                P2PLog.e(TAG, "IllegalArgumentException!");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                P2PLog.e(TAG, "InvocationTargetException!");
                e.printStackTrace();
            }
        } else {
            P2PLog.w(TAG, "Method not found in list: setFrequencyBand");
        }
        return success;
    }

    /**
     * Maps the platform boolean to WriterConstants codes 0x00 or 0x01. Failure returns UNKNOWN,
     * equal to WIFI_DUAL_BAND_SUPPORT_UNKNOWN.
     */
    protected static int isDualBandSupported(WifiManager wifiManager) {
        int returnValue = UNKNOWN;
        Pair<Class, Method> methodPair =
                P2PInternalApiLoader
                        .getMethod("isDualBandSupported");
        if (methodPair != null && wifiManager != null) {
            Method method = methodPair.second;
            try {
                method.setAccessible(true);
                boolean supported = (Boolean) method.invoke(wifiManager);
                P2PLog.v(TAG, "Is dual band supported for device? : " + supported);
                if (supported) {
                    returnValue = WriterConstants.WIFI_DUAL_BAND_SUPPORTED;
                } else {
                    returnValue = WriterConstants.WIFI_DUAL_BAND_NOT_SUPPORTED;
                }
            } catch (IllegalAccessException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        else{
            P2PLog.d(TAG, "METHOD_IS_DUAL_BAND_SUPPORTED is null");
        }
        return returnValue;

    }

}
