/*
 * Turns Wi-Fi system broadcasts into calls on a WifiStateCallBacks listener and logs each event
 * through P2PLog. A caller registers the receiver with a Context. onReceive then dispatches by
 * intent action, and unRegisterReceiver stops delivery. Registration state lives in a static flag,
 * so every instance of the class shares it.
 */
package com.motorola.p2pbinder.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

public final class ReaderBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "ReaderBroadcastReceiver: ";
	/**
	 * This flag is shared by all instances, so while one instance is registered, registerReceiver
	 * on any other instance does nothing.
	 */
	private static boolean sRegistered = false;
	
	private WifiStateCallBacks mWifiBroadcastCallBacks;

    /**
     * This constructor leaves the listener null; every callback site checks for null, so events
     * are then only logged.
     */
    public ReaderBroadcastReceiver(){
    }
	public ReaderBroadcastReceiver(
			WifiStateCallBacks inWiFiConnectionService) {
		mWifiBroadcastCallBacks = inWiFiConnectionService;
	}

	@Override 
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
     		 P2PLog.v(TAG, "WIFI STATE CHANGED");
     		
    		 // A missing extra yields -1, which matches no case; transitional states such as
    		 // enabling or disabling are also ignored.
    		 switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)) {
    		 	case WifiManager.WIFI_STATE_DISABLED: { 
    		    	  P2PLog.w(TAG,"WIFI_STATE_DISABLED");
    		    	  if(mWifiBroadcastCallBacks != null)
    		    		  mWifiBroadcastCallBacks.onWifiDisabled();
    		  	} break;
		  	case WifiManager.WIFI_STATE_ENABLED: { 
		  		P2PLog.v(TAG,"WIFI_STATE_ENABLED");
		  		if(mWifiBroadcastCallBacks != null)
	    		  mWifiBroadcastCallBacks.onWifiEnable();
		  	} break;
    		 }
    	 } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
    		 NetworkInfo mNetWorkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
     		 P2PLog.v(TAG, "NETWORK STATE CHANGED: " + mNetWorkInfo.getDetailedState().toString());
    		 switch (mNetWorkInfo.getDetailedState()) {
	    		 case CONNECTED: {
	    			P2PLog.v(TAG, "Connected");
	    			if(mWifiBroadcastCallBacks != null) {
	    		    	mWifiBroadcastCallBacks.onConnectionInfo();
	    			}
	    		 } break;
	    		 // This case falls through, so a failed connection reaches the listener the same
	    		 // way as a disconnect.
	    		 case FAILED: 
	    		 case DISCONNECTED: {
	    			P2PLog.w(TAG, "Disconnected");
	    			if(mWifiBroadcastCallBacks != null) {
	    		    mWifiBroadcastCallBacks.onNetworkDisconnect();
	    			}
	    		 } break;
	    		 // Intermediate states such as connecting or authenticating cause no callback.
	    		 default:break;
    		 }
    	 } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
    		 if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
    			 P2PLog.v(TAG, "Supplicant state:  Connection Success");
    		 } else {
    			 P2PLog.w(TAG, "Supplicant state:  Connection failed");
    		 }
    	 } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
    		 SupplicantState state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
    		 P2PLog.v(TAG, "Supplicant state: " + state);
    	 } else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
    		if(mWifiBroadcastCallBacks != null)
    	          mWifiBroadcastCallBacks.onScanResults();
    	 } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    		 P2PLog.v(TAG, "Connected From Connectivity manager");
    	 }
	}
	protected void unRegisterReceiver(Context context) {
		// The flag check makes repeated calls harmless: only the first call after a registration
		// unregisters.
		if(sRegistered) { 
			P2PLog.v(TAG, "Un registering from broadcasts");
			context.unregisterReceiver(this);
			sRegistered = false;
		}
	}

	protected void registerReceiver(Context context) {
		if(!sRegistered) {
			P2PLog.v(TAG,"Registering service to receive broadcasts");
			// Only these three actions are subscribed, so this registration delivers network
			// state, scan result and Wi-Fi state broadcasts to onReceive.
			IntentFilter intentFilter = new IntentFilter();
	          intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	          intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	          intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	          
	          context.registerReceiver(this, intentFilter);

	          // The flag is set only after registerReceiver returns, so a registration that throws
	          // leaves it false.
	          sRegistered = true;
		}
	}
	
}
