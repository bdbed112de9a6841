/*
 * Routes Wi-Fi Direct and supplicant broadcasts to a WriterConnectionService. When P2P becomes
 * enabled it calls onWifiEnable, and on connection changes it asks for group info with the service
 * as listener. On peer changes it asks for the peer list through the service's peer listener, and
 * a supplicant DISCONNECTED state calls onWifiDisconnect. Registration goes through the service
 * and is guarded by a static flag until unRegister clears it.
 */
package com.motorola.p2pbinder.writer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

public final class WriterBroadcastReceiver extends BroadcastReceiver {

    private WifiP2pManager mP2Pmanager;
    private WifiP2pManager.Channel mChannel;
    private WriterConnectionService mCallBack;
    /**
     * Static, so the flag is shared by every instance. A second instance's register does nothing
     * while any instance is registered.
     */
    private static boolean sRegistered = false;
    private static final String TAG = "WriterBroadcastReceiver: ";

    public WriterBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
            WriterConnectionService callBack) {
        super();
        mP2Pmanager = manager;
        mChannel = channel;
        mCallBack = callBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Defaults to -1 when the extra is missing, which never equals the enabled state.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // Check to see if P2P is enabled
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED && mCallBack != null) {
                mCallBack.onWifiEnable();
            }
            P2PLog.v(TAG, "P2P state changed - " + state);
        }
        // Check to see if connection status has changed
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            P2PLog.v(TAG, "P2P Connection changed");
            if (mP2Pmanager != null) {
                // The service is passed as the group-info listener, so it receives the group
                // result.
                mP2Pmanager.requestGroupInfo(
                        mChannel, mCallBack);
            }
        }
        // Check to see if the available peer list has changed
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The peer list is delivered to the service's mPeerListener.
            mP2Pmanager.requestPeers(
                    mChannel, mCallBack.mPeerListener);
            P2PLog.v(TAG, "P2P peers changed");
        }

        else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState state = (SupplicantState) intent
                    .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // Only DISCONNECTED triggers the callback; every other supplicant state is ignored.
            if (SupplicantState.DISCONNECTED == state) {
                P2PLog.v(TAG, "Disconnection complete!");
                mCallBack.onWifiDisconnect();
            }
        }
    }

    public void register() {
        if (!sRegistered) {
            P2PLog.v(TAG, "Registering service to receive broadcasts");
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            iFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            iFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

            // Registers on the service's context, so unRegister must be given that same context
            // for Android to find the receiver.
            mCallBack.registerReceiver(this, iFilter);
            sRegistered = true;
        }
    }

    public void unRegister(Context context) {
        context.unregisterReceiver(this);
        sRegistered = false;
    }
}
