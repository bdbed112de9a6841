package com.motorola.p2pbinder.reader;

/**
 * The Wi-Fi events that ReaderBroadcastReceiver hands on.
 */
public interface WifiStateCallBacks {
    /**
     * No method carries data. An implementer reads the Wi-Fi state it needs itself.
     */
    void onWifiEnable();

    void onWifiDisabled();

    void onScanResults();

    void onConnectionInfo();

    void onNetworkDisconnect();
}
