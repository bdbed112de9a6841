/*
 * Drives the Wi-Fi side of a connection to one SSID and password as a chain of phases: switch
 * Wi-Fi on if needed, disable the other saved networks, scan every few seconds until the access
 * point shows up, add and enable its configuration, then confirm the link and send the server
 * address and link speed to mReaderConnectionService.mOutMessenger. Volatile flags mark the
 * current phase, and a timeout task on one shared Timer guards each phase; the Timer is cancelled
 * and replaced when a new phase starts. The WifiStateCallBacks methods move the chain forward, and
 * each acts only when its matching flag is set. releaseWifiHighPerfLock and
 * returnWifiToInitialState undo the changes using the state recorded before and during connect.
 */
package com.motorola.p2pbinder.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callbacks and timer tasks reach this object on different threads, which is why the phase flags
 * below are volatile.
 */
public final class WiFiServiceHelper implements WifiStateCallBacks {
	private static final String TAG = "WiFiServiceHelper: ";
	/**
	 * Sent as the server address in every connected message unless the system property below is
	 * set.
	 */
	private static final String SERVER_ADDRESS = "192.168.49.1";
	// system property that points runs and tests at another address of the new phone (127.0.0.1)
	private static final String SERVER_ADDRESS_PROPERTY = "p2pbinder.server.address";
	private ReaderConnectionService mReaderConnectionService;
	private WifiManager mWiFiMgr;
	/**
	 * -1 means this helper holds no added network; it is set from addNetwork or from an existing
	 * configuration, and reset after a successful removal.
	 */
	private int mNetworkId = -1;
	/**
	 * Null whenever this helper is not holding the lock.
	 */
	private WifiLock mWifiHighPerfLock;
	/**
	 * Phase flags: mSwitchingWifiOn, mScanning and mConnecting decide which timeout task or
	 * callback may still act, and cleanUp clears all but mReconnecting.
	 */
	private volatile boolean mSwitchingWifiOn = false;
	private volatile boolean mScanning = false;
	private volatile boolean mConnecting = false;
	private volatile boolean mDisconnecting = false;
	private volatile boolean mConnected = false;
	private volatile boolean mReconnecting = false;
	/**
	 * Set by restartWifi. It lets connect pass its in-progress guard, keeps mScanCounter across
	 * the restart, and makes onWifiDisabled call connect again.
	 */
	private boolean mRestartWifi = false;

	/**
	 * A new Timer is created for each phase because a cancelled java.util.Timer accepts no further
	 * tasks.
	 */
	private Timer mTimer;
	private TimerTask mWifiConnect;
	private TimerTask mScanningAP;
	private TimerTask mTimedScan;
	private TimerTask mPeerConnect;
	private String mSSID;
	private String mPassword;
	/**
	 * Filled by storeInitialWifiState; until then it stays 0, the value of WIFI_STATE_DISABLING,
	 * so returnWifiToInitialState would switch Wi-Fi off.
	 */
	private int mInitialWifiState;
	/**
	 * SSID the device was associated with when connect switched it away; enableAllConfig rejoins
	 * it, and while it is null nothing is rejoined.
	 */
	private String mInitialSSID;
	/**
	 * Number of TimedScanner runs since the last fresh connect or reconnect; a restart-driven
	 * connect does not reset it.
	 */
	private int mScanCounter = 0;

	/**
	 * -1 means setWifiSleepPolicy changed nothing, so resetWifiSleepPolicy has nothing to write
	 * back.
	 */
	private int mSleepPolicy = -1;

	/**
	 * Set on the first addNetwork failure and not cleared in this class, so only one Wi-Fi restart
	 * per helper is tried for that failure.
	 */
	private boolean mRestartedOnce = false;

	/**
	 * Placeholder SSID strings that onConnectionInfo accepts as success along with the target
	 * SSID.
	 */
	private static final String UNKNOWN_SSID = "<unknown ssid>";
	private static final String OX = "0x";
	/**
	 * Returned by the reflective queries when the value cannot be read.
	 */
	private static final int UNKNOWN = -1;

	/**
	 * Timeouts in milliseconds: 90 s for Wi-Fi switch-on and for scanning, 180 s for association
	 * after the network is enabled.
	 */
	private static long MAX_WAIT_TIME = 90 * 1000; // 90 sec
	private static long MAX_WAIT_TIME_CONNECTING = 180 * 1000; // 180 sec

	/**
	 * TimedScanner runs at once and then every 5 s.
	 */
	private static long START_TIME = 0; // 0 sec
	private static long REPEAT_TIME = 5 * 1000; // 5 sec

	/**
	 * With a 5 s period the counter reaches 6 on the seventh run, about 30 s into scanning, and
	 * that run restarts Wi-Fi instead of scanning.
	 */
	private static int RESTART_COUNT = 6;

	WiFiServiceHelper(ReaderConnectionService inReaderConnectionService) {
		mReaderConnectionService = inReaderConnectionService;
		mWiFiMgr = (WifiManager) mReaderConnectionService
				.getSystemService(Context.WIFI_SERVICE);
		// Runs once, before any of the getMethod lookups used by the frequency-band methods.
		P2PInternalApiLoader.loadAll();
	}

	/**
	 * Can only switch Wi-Fi off: it does so when Wi-Fi was disabled or disabling at
	 * storeInitialWifiState, and otherwise leaves it as it is.
	 */
	protected void returnWifiToInitialState() {
		P2PLog.v(TAG, "Wifi state : " + mInitialWifiState);
		if (mInitialWifiState == WifiManager.WIFI_STATE_DISABLED
				|| mInitialWifiState == WifiManager.WIFI_STATE_DISABLING) {
			WifiEnabler wifiEnabler = new WifiEnabler(mWiFiMgr, false);
			new Thread(wifiEnabler).start();
		}
	}

	protected void storeInitialWifiState() {
		mInitialWifiState = mWiFiMgr.getWifiState();
		P2PLog.v(TAG, "Initial Wifi State is : " + mInitialWifiState);
	}

	/**
	 * Creates and acquires the lock only if none is held, but forces the sleep policy on every
	 * call.
	 */
	protected void grabWifiHighPerfLock() {
		if (mWifiHighPerfLock == null) {
			P2PLog.v(TAG, "acquire wifi high perf lock");
			mWifiHighPerfLock = ((WifiManager) mReaderConnectionService
					.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
					WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
			mWifiHighPerfLock.acquire();
		}

		setWifiSleepPolicy();
	}

	/**
	 * Releases the lock, then restores the sleep policy and re-enables the networks that
	 * disableAllConfig turned off, rejoining mInitialSSID.
	 */
	protected void releaseWifiHighPerfLock() {
		if (mWifiHighPerfLock != null) {
			if (mWifiHighPerfLock.isHeld()) {
				P2PLog.v(TAG, "release wifi high perf lock");
				// The exception is caught so that the sleep policy and network restoration below
				// still run.
				try {
					mWifiHighPerfLock.release();
				} catch (Exception e) {
					P2PLog.e(TAG, "Exception while releaseing wifi lock!");
					e.printStackTrace();
				}
			} else {
				P2PLog.v(TAG, "Wifi high perf lock is not held");
			}
			// Cleared even when the lock was not held, so the next grab creates a fresh lock.
			mWifiHighPerfLock = null;
		}

		resetWifiSleepPolicy();

		enableAllConfig();
	}

	/**
	 * Forces the Wi-Fi sleep policy to never and keeps the previous value. Example: a stored value
	 * of 0 is replaced by NEVER and mSleepPolicy becomes 0; if NEVER was already stored,
	 * mSleepPolicy becomes -1 and reset writes nothing.
	 */
	@SuppressWarnings("deprecation")
	private void setWifiSleepPolicy() {
		// From API 17 this setting lives in Settings.Global; before that it is in Settings.System.
		if (Build.VERSION.SDK_INT < 17) {
			mSleepPolicy = Settings.System.getInt(
					mReaderConnectionService.getContentResolver(),
					Settings.System.WIFI_SLEEP_POLICY, -1);

			if (mSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
				Settings.System.putInt(
						mReaderConnectionService.getContentResolver(),
						Settings.System.WIFI_SLEEP_POLICY,
						Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} else
				mSleepPolicy = -1;
		} else {
			// Writing Settings.Global throws SecurityException for apps without the needed system
			// permission; mSleepPolicy is then -1, so nothing is written back later.
			try {
				mSleepPolicy = Settings.Global.getInt(
						mReaderConnectionService.getContentResolver(),
						Settings.Global.WIFI_SLEEP_POLICY, -1);

				if (mSleepPolicy != Settings.Global.WIFI_SLEEP_POLICY_NEVER) {
					Settings.Global.putInt(
							mReaderConnectionService.getContentResolver(),
							Settings.Global.WIFI_SLEEP_POLICY,
							Settings.Global.WIFI_SLEEP_POLICY_NEVER);
				} else
					mSleepPolicy = -1;
			} catch (SecurityException se) {
				mSleepPolicy = -1;
				P2PLog
						.w(TAG,
								"App is not a System App, unable to set Wifi sleep policy");
				P2PLog.d(TAG, se.getLocalizedMessage());
			}
		}
	}

	/**
	 * Writes back only a value that setWifiSleepPolicy actually replaced.
	 */
	@SuppressWarnings("deprecation")
	private void resetWifiSleepPolicy() {
		if (Build.VERSION.SDK_INT < 17) {
			if (mSleepPolicy != -1) {
				Settings.System
						.putInt(mReaderConnectionService.getContentResolver(),
								Settings.System.WIFI_SLEEP_POLICY,
								mSleepPolicy);
			}
		} else {
			try {
				if (mSleepPolicy != -1) {
					Settings.Global
							.putInt(mReaderConnectionService
									.getContentResolver(),
									Settings.Global.WIFI_SLEEP_POLICY,
									mSleepPolicy);
				}
			} catch (SecurityException se) {
				P2PLog
						.w(TAG,
								"App is not a System App, unable to set Wifi sleep policy");
				P2PLog.d(TAG, se.getLocalizedMessage());
			}
		}
	}

	/**
	 * Ends whatever phase is running by clearing the phase flags and cancelling the Timer, which
	 * stops pending timeouts and periodic scans; mReconnecting, mRestartWifi and mScanCounter are
	 * left as they are.
	 */
	protected void cleanUp() {
		mScanning = false;
		mSwitchingWifiOn = false;
		mDisconnecting = false;
		mConnecting = false;
		mConnected = false;

		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
	}

	/**
	 * Entry point for a connection, also re-entered from onWifiEnable, onWifiDisabled and
	 * reconnect with the stored credentials. Because && binds tighter than ||, it proceeds when
	 * neither connecting nor disconnecting, or whenever a restart is pending.
	 */
	protected void connect(String ssid, String password) {
		if (!mConnecting && !mDisconnecting || (mRestartWifi)) {
			// Keeping the counter through a restart stops TimedScanner from restarting again:
			// after the restart it is 7 and only grows until a fresh connect or reconnect resets
			// it.
			if (!mRestartWifi) {
				mScanCounter = 0;
			}
			cleanUp();
			if (ssid != null && password != null) {
				mSSID = ssid;
				mPassword = password;
				// Wifi should be ON to be able to connect to any access point.
				if (!mWiFiMgr.isWifiEnabled()) {
					// setWifiEnabled returns before Wi-Fi is up; onWifiEnable re-enters connect
					// once it is, and ConnectTimerTask gives up after MAX_WAIT_TIME.
					P2PLog.v(TAG, "Wifi is off, turning it on");
					WifiEnabler wifiEnabler = new WifiEnabler(mWiFiMgr, true);
					new Thread(wifiEnabler).start();
					waitForWifiConnection();
				} else {
					mRestartWifi = false; //To avoid being stuck in loop
					WifiInfo wifi = mWiFiMgr.getConnectionInfo();
					// A network id of -1 means the device is not associated with any access point.
					if (wifi.getNetworkId() != -1) {
						if (isSSIDSame(wifi.getSSID(), ssid)) {
							P2PLog.w(TAG, "Trying to connect to current AP");
						} else {
							// Recorded so that enableAllConfig can rejoin this network after
							// disconnect.
							mInitialSSID = wifi.getSSID();
							P2PLog.w(TAG, "Connection to " + mInitialSSID
									+ " will be terminated.");
						}
					} else {
						P2PLog.v(TAG, "Not connected to any access point.");
					}
					// Other saved networks are disabled so the system does not join them while
					// scanning; onScanResults continues once the target appears.
					disableAllConfig();
					waitForScanning();
				}

			} else {
				P2PLog.e(TAG, "SSID or Password is null");
				MessageHelper.sendMessage(2, 0,
						mReaderConnectionService.mOutMessenger);
				returnWifiToInitialState();
			}

		} else {
			P2PLog
					.w(TAG,
							"Connection/Disconnection in progress. Wait before multiple request.");
			// A request that arrives mid-attempt is refused, not queued, and the running attempt
			// carries on.
			MessageHelper.sendMessage(2, 0,
					mReaderConnectionService.mOutMessenger);
		}

	}

	/**
	 * Called from onScanResults once the target is seen. If an existing configuration is already
	 * the active link, it reports success and stops. If it exists but is not active, a reconnect
	 * re-enables it, and otherwise it is removed and added again. cleanUp first stops the scan
	 * phase, so later scan results are ignored.
	 */
	private void connectToAccessPoint(String ssid, String password) {
		cleanUp();
		// Set before any return so that onConnectionInfo and PeerConnectTimerTask treat the
		// attempt as live.
		mConnecting = true;
		WifiConfiguration wConfig = getConfig(ssid);
		if (wConfig != null) {
			P2PLog.w(TAG, "We already have a configuration with given SSID,");
			ConnectivityManager cm = (ConnectivityManager) mReaderConnectionService
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			WifiInfo info = mWiFiMgr.getConnectionInfo();
			// The same success test that PeerConnectTimerTask uses: the active network is Wi-Fi,
			// fully CONNECTED, and its SSID matches.
			if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI
					&& netInfo.getDetailedState().equals(
							NetworkInfo.DetailedState.CONNECTED)
					&& info != null && isSSIDSame(info.getSSID(), mSSID)) {
				P2PLog.w(TAG, "And is currently active.");
				mNetworkId = wConfig.networkId;
				MessageHelper.sendConnectedMessage(System.getProperty(SERVER_ADDRESS_PROPERTY, SERVER_ADDRESS), info
						.getLinkSpeed(),
						mReaderConnectionService.mOutMessenger);
				mConnecting = false;
				P2PLog.e(TAG, "Dont do anything.");
				if (mReconnecting) {
					mReconnecting = false;
				}
				return;
			} else {
				P2PLog.v(TAG, "Its not connected");
				// During a reconnect the saved configuration is reused instead of being rebuilt.
				if (mReconnecting) {
					mNetworkId = wConfig.networkId;
					NetworkEnabler networkEnabler = new NetworkEnabler(
							mWiFiMgr, mNetworkId);
					new Thread(networkEnabler).start();
					waitForConnectionToPeer();
					P2PLog.v(TAG, "Current WIFI State:" + wConfig.status);
					return;
				}
				// The stale configuration is removed so that the one added below is built from the
				// given password.
				if (!mWiFiMgr.removeNetwork(wConfig.networkId)) {
					P2PLog.e(TAG, "Remove network failed !");
				}
			}
		}

		wConfig = GOConfiguration.getConfig(ssid, password);
		mNetworkId = mWiFiMgr.addNetwork(wConfig);

		// addNetwork returns -1 on failure. The first failure restarts Wi-Fi, which goes through
		// connect and scanning again; a later failure ends the attempt.
		if (mNetworkId == -1) {
			P2PLog.e(TAG, "Wifi Setup failed !");
			if (!mRestartedOnce) {
				mRestartedOnce = true;
				restartWifi();
			} else {
				mConnecting = false;
				MessageHelper
						.sendMessage(2,
								mReaderConnectionService.mOutMessenger);
				returnWifiToInitialState();
			}

		} else {
			// Enabled off-thread with disableOthers true; the outcome arrives through
			// onConnectionInfo or, after 180 s, through PeerConnectTimerTask.
			NetworkEnabler networkEnabler = new NetworkEnabler(mWiFiMgr,
					mNetworkId);
			new Thread(networkEnabler).start();
			waitForConnectionToPeer();
			P2PLog.v(TAG, "Current WIFI State:" + wConfig.status);
		}

		P2PLog.v(TAG, "Finished with Wifi Setup with net id:" + mNetworkId);
		if (mReconnecting) {
			mReconnecting = false;
		}
	}

	/**
	 * Tears down only when a connection exists or is under way and no teardown is running; in
	 * every case it then cleans up, restores and reports. disconnected becomes true only when the
	 * configuration was CURRENT and disableNetwork succeeded, or when no configuration could be
	 * found, so removing a configuration that is not current still reports message 4.
	 */
	protected void disconnect() {
		boolean disconnected = false;
		if (!mDisconnecting && (mConnected || mConnecting)) {
			P2PLog.v(TAG, "Disconnect and restore");
			mDisconnecting = true;
			// Updating a configuration that carries only the id checks whether the system still
			// knows mNetworkId; -1 falls back to a lookup by SSID.
			WifiConfiguration wConfig = new WifiConfiguration();
			wConfig.networkId = mNetworkId;
			// update the network
			int result = mWiFiMgr.updateNetwork(wConfig);
			if (result == -1) {
				P2PLog
						.w(TAG,
								"Failed to update net config, possibly system don't have the network ID");
				if (mSSID != null) {
					P2PLog.v(TAG, "Will try to find it using SSID we have.");
					wConfig = getConfig(mSSID);
				} else
					P2PLog.d(TAG, "SSID is also null, cant disconnect.");
			} else {
				P2PLog.v(TAG, "Current WiFi State for network id:" + mNetworkId
						+ " is:" + wConfig.status);
			}
			// disconnect it
			if (wConfig != null) {
				boolean removed, saved;
				if (wConfig.status == WifiConfiguration.Status.CURRENT) {
					P2PLog.v(TAG, "Its connected so disconnecting");
					P2PLog.v(TAG, "Disabling network");
					disconnected = mWiFiMgr.disableNetwork(wConfig.networkId);
				}
				// remove the network
				P2PLog.v(TAG, "and now removing.");
				removed = mWiFiMgr.removeNetwork(wConfig.networkId);
				if (removed) {
					mNetworkId = -1;
					P2PLog.v(TAG, "Successfully removed");
				} else {
					P2PLog.e(TAG, "Failed to remove.");
				}
				// save config
				saved = mWiFiMgr.saveConfiguration();
				if (saved) {
					P2PLog.v(TAG, "Successfully saved configuration");
				} else {
					P2PLog.e(TAG, "Failed to save configuration.");
				}
			} else {
				P2PLog.d(TAG,
						"Cannot disconnect, no wifi config found for SSID");
				disconnected = true;
			}
		}
		// Timers are cancelled before the lock release re-enables the other networks, and Wi-Fi is
		// switched off last, only if it was off at the start.
		cleanUp();
		releaseWifiHighPerfLock();
		returnWifiToInitialState();
		if (disconnected) {
			MessageHelper.sendMessage(3,
					mReaderConnectionService.mOutMessenger);
			P2PLog.v(TAG, "Successfully disconnected");
		} else {
			MessageHelper.sendMessage(4, 0,
					mReaderConnectionService.mOutMessenger);
			P2PLog.e(TAG, "Failed to disconnect.");
		}
	}

	/**
	 * The guard keeps repeated disconnect events from starting overlapping attempts. Resetting the
	 * counter gives a fresh scan budget, and mReconnecting makes connectToAccessPoint re-enable
	 * the existing configuration.
	 */
	private void reconnect() {
		if (!mReconnecting) {
			mScanCounter = 0;
			P2PLog.w(TAG, "Re connecting.");
			mConnected = false;
			mReconnecting = true;
			MessageHelper.sendMessage(7,
					mReaderConnectionService.mOutMessenger);
			connect(mSSID, mPassword);
		}
	}

	/**
	 * Returns the first configured network whose SSID matches under isSSIDSame, or null when
	 * inSsid is null, the list is null, or nothing matches.
	 */
	protected WifiConfiguration getConfig(String inSsid) {
		WifiConfiguration wificon = null;
		if (inSsid != null) {
			P2PLog.v(TAG, "Finding Network using SSID: " + inSsid);
			boolean isFound = false;
			List<WifiConfiguration> list = mWiFiMgr.getConfiguredNetworks();
			if (list != null) {
				for (Iterator<WifiConfiguration> iterator = list.iterator(); iterator
						.hasNext();) {
					wificon = (WifiConfiguration) iterator.next();
					if (wificon.SSID == null) {
						P2PLog.v(TAG, "SSID is null");
					} else if (isSSIDSame(wificon.SSID, inSsid)) {
						P2PLog.v(TAG, "Network exists with SSID " + wificon.SSID);
						P2PLog.v(TAG, "State :" + wificon.status
								+ " NetworkId:" + wificon.networkId);
						isFound = true;
						break;
					}
				}

				// Needed because the loop variable still holds the last element checked.
				if (!isFound) {
					wificon = null;
					P2PLog.v(TAG, "No previously matching WifiConfiguration's found");
				}
			} else {
				P2PLog.v(TAG, "Wifi may be off");
			}
		} else {
			P2PLog.w(TAG, "SSID is null cannot look in configurations");
		}
		return wificon;
	}

	/**
	 * True when the latest scan results contain the SSID, compared with isSSIDSame so that quoted
	 * and unquoted forms both match.
	 */
	protected boolean isAccessPointScanned(String ssid) {
		boolean isFound = false;
		if (ssid != null) {

			List<ScanResult> list = mWiFiMgr.getScanResults();
			if (list != null) {
				for (Iterator<ScanResult> iterator = list.iterator(); iterator
						.hasNext();) {
					ScanResult scanResult = (ScanResult) iterator.next();
					if (isSSIDSame(scanResult.SSID, ssid)) {
						P2PLog.v(TAG, "Access point exists with SSID "
								+ scanResult.SSID);
						isFound = true;
						break;
					}
				}

				if (!isFound) {
					P2PLog.w(TAG, "No matching Access point found");
				}
			} else {
				P2PLog.w(TAG, "Scan results empty.");
			}
		} else {
			P2PLog.e(TAG, "SSID is null");
		}
		return isFound;
	}

	/**
	 * Matches when equal or when one is the other wrapped in double quotes: ("\"Net\"", "Net") and
	 * ("Net", "\"Net\"") are both true. A null on either side gives false.
	 */
	private boolean isSSIDSame(String ssid1, String ssid2) {
		if (ssid1 != null && ssid2 != null
				&& (ssid1.equals("\"" + ssid2 + "\"") || ssid1.equals(ssid2) || ssid2
						.equals("\"" + ssid1 + "\""))) {
			return true;
		}
		return false;
	}

	/**
	 * Runs setWifiEnabled on its own thread; the result is seen only through onWifiEnable or
	 * onWifiDisabled.
	 */
	private class WifiEnabler implements Runnable {
		private final WifiManager mWiFiMgr;
		private final boolean state;

		public WifiEnabler(WifiManager inWiFiMgr, boolean inState) {
			mWiFiMgr = inWiFiMgr;
			state = inState;
		}

		public void run() {
			mWiFiMgr.setWifiEnabled(state);
		}
	}

	/**
	 * Enables a network and then persists the configuration. The two-argument constructor defaults
	 * disableOthers to true, which makes the network the only enabled one.
	 */
	private class NetworkEnabler implements Runnable {
		private final WifiManager mWiFiMgr;
		private final int id;
		private final boolean disableOthers;

		public NetworkEnabler(WifiManager inWiFiMgr, int inId) {
			mWiFiMgr = inWiFiMgr;
			id = inId;
			disableOthers = true;
		}

		public NetworkEnabler(WifiManager inWiFiMgr, int inId,
				boolean inDisableOthers) {
			mWiFiMgr = inWiFiMgr;
			id = inId;
			disableOthers = inDisableOthers;
		}

		public void run() {
			mWiFiMgr.enableNetwork(id, disableOthers);
			mWiFiMgr.saveConfiguration();
		}
	}

	/**
	 * Periodic scan ticker; it does nothing once mScanning is cleared. Runs at 0, 5, …, 25 s scan
	 * with counter 0 to 5, and the run at 30 s restarts Wi-Fi.
	 */
	private class TimedScanner extends TimerTask {
		public void run() {
			P2PLog.v(TAG, "Start scan for AP");
			if (mScanning) {
				P2PLog.v(TAG, "Scan count is " + mScanCounter);
				// Cancelling mTimer also drops the 90 s ScannerTimerTask, so the restart's own
				// connect starts the next phase.
				if (mScanCounter == RESTART_COUNT) {
					mScanCounter++;
					P2PLog.w(TAG, "Restarting Wifi since no AP found yet");
					restartWifi();
					if (mTimer != null)
						mTimer.cancel();
				} else {
					if (mWiFiMgr.startScan()) {
						P2PLog.v(TAG, "Scan " + mScanCounter + " started");
					} else {
						P2PLog.v(TAG, "Scan " + mScanCounter + " failed to start");
					}
					mScanCounter++;
				}
			}

		}
	}

	/**
	 * Fires once after MAX_WAIT_TIME and acts only if onWifiEnable has not cleared
	 * mSwitchingWifiOn by then.
	 */
	private class ConnectTimerTask extends TimerTask {
		public void run() {

			if (mSwitchingWifiOn) {
				cleanUp();
				MessageHelper
						.sendMessage(2, 1,
								mReaderConnectionService.mOutMessenger);
				returnWifiToInitialState();
			}
		}
	}

	/**
	 * Fires after MAX_WAIT_TIME if scanning is still on, which means onScanResults never started a
	 * connection.
	 */
	private class ScannerTimerTask extends TimerTask {
		public void run() {
			if (mScanning) {
				cleanUp();
				MessageHelper
						.sendMessage(2, 0,
								mReaderConnectionService.mOutMessenger);
				returnWifiToInitialState();
			}
		}
	}

	/**
	 * Final check after MAX_WAIT_TIME_CONNECTING. The success path mirrors onConnectionInfo;
	 * otherwise the attempt is dropped and Wi-Fi restored.
	 */
	private class PeerConnectTimerTask extends TimerTask {
		public void run() {
			if (mConnecting) {
				ConnectivityManager cm = (ConnectivityManager) mReaderConnectionService
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				WifiInfo info = mWiFiMgr.getConnectionInfo();
				if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI
						&& netInfo.getDetailedState().equals(
								NetworkInfo.DetailedState.CONNECTED)
						&& info != null && isSSIDSame(info.getSSID(), mSSID)) {
					P2PLog
							.v(TAG, "Successfully connected to "+mSSID);
					MessageHelper.sendConnectedMessage(System.getProperty(SERVER_ADDRESS_PROPERTY, SERVER_ADDRESS), info
							.getLinkSpeed(),
							mReaderConnectionService.mOutMessenger);
					// The high-performance lock and sleep policy are applied only once the link is
					// confirmed.
					grabWifiHighPerfLock();
					mConnected = true;
					mConnecting = false;
					mReconnecting = false;
				} else {
					cleanUp();
					MessageHelper
							.sendMessage(2, 3,
									mReaderConnectionService.mOutMessenger);
					returnWifiToInitialState();
				}
			}

		}
	}

	/**
	 * Continues a connect that was waiting for Wi-Fi; it stops the switch-on timeout first so it
	 * cannot fire mid-connect.
	 */
	@Override
	public void onWifiEnable() {
		if (mSwitchingWifiOn) {
			P2PLog.v(TAG, "Can continue connecting now");
			mSwitchingWifiOn = false;
			if (mTimer != null)
				mTimer.cancel();
			connect(mSSID, mPassword);

		} else {
			P2PLog.v(TAG, "Was not waiting for wifi connectivity");
		}
	}

	/**
	 * In a restart, Wi-Fi going off leads to connect, which turns it back on; an unexpected
	 * disable while connected starts a reconnect.
	 */
	@Override
	public void onWifiDisabled() {
		if (mRestartWifi) {
			P2PLog.w(TAG, "Wifi was disabled, turn it back on/connect()");
			connect(mSSID, mPassword);
		} else if (mConnected) {
			mConnected = false;
			reconnect();
		}
	}

	/**
	 * Each wait method cancels the previous Timer, so only the newest phase's timeout can fire.
	 */
	private void waitForWifiConnection() {

		mSwitchingWifiOn = true;
		P2PLog.v(TAG, "Waiting for wifi connectivity");
		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		mWifiConnect = new ConnectTimerTask();
		mTimer.schedule(mWifiConnect, MAX_WAIT_TIME);
	}

	private void waitForScanning() {

		mScanning = true;
		P2PLog.v(TAG, "Waiting for AP scan");
		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		mScanningAP = new ScannerTimerTask();
		mTimer.schedule(mScanningAP, MAX_WAIT_TIME);
		
		mTimedScan = new TimedScanner();
		
		// The ticker shares the Timer with the scan timeout, so one cancel stops both.
		mTimer.schedule(mTimedScan, START_TIME, REPEAT_TIME);
	}

	private void waitForConnectionToPeer() {

		P2PLog.v(TAG, "Waiting for peer connectivity");
		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		mPeerConnect = new PeerConnectTimerTask();
		mTimer.schedule(mPeerConnect, MAX_WAIT_TIME_CONNECTING);
	}

	/**
	 * When Wi-Fi is on, it is switched off and onWifiDisabled carries on; when it is off, it is
	 * only switched on.
	 */
	private void restartWifi() {
		mRestartWifi = true;
		if (!mWiFiMgr.isWifiEnabled()) {
			P2PLog.w(TAG, "Wifi is already of, turning it on");
			WifiEnabler wifiEnabler = new WifiEnabler(mWiFiMgr, true);
			new Thread(wifiEnabler).start();
		} else {
			WifiEnabler wifiEnabler = new WifiEnabler(mWiFiMgr, false);
			new Thread(wifiEnabler).start();
		}

	}

	/**
	 * Starts the connection only during the scan phase; results that arrive after
	 * connectToAccessPoint has cleared mScanning are only logged.
	 */
	@Override
	public void onScanResults() {
		boolean found = isAccessPointScanned(mSSID);
		if (found) {
			if (mScanning) {
				connectToAccessPoint(mSSID, mPassword);
			} else {
				P2PLog.v(TAG, "Was not waiting for Scan results.");
			}
		} else if (mConnecting) {
			P2PLog.v(TAG, "Connecting and AP not available anymore!");
		}
	}

	/**
	 * While connecting, a matching SSID or a placeholder SSID counts as success; any other network
	 * the device joined is disabled and scanning starts over with a new timeout.
	 */
	@Override
	public void onConnectionInfo() {
		if (mConnecting) {
			WifiInfo info = mWiFiMgr.getConnectionInfo();
			if (isSSIDSame(info.getSSID(), mSSID)
					|| isSSIDSame(info.getSSID(), UNKNOWN_SSID)
					|| isSSIDSame(info.getSSID(), OX)) {
				P2PLog
						.v(TAG, "Successfully connected to "+mSSID);
				MessageHelper.sendConnectedMessage(System.getProperty(SERVER_ADDRESS_PROPERTY, SERVER_ADDRESS), info
						.getLinkSpeed(),
						mReaderConnectionService.mOutMessenger);
				grabWifiHighPerfLock();
				mConnected = true;
				mConnecting = false;
				mReconnecting = false;
			} else {
				P2PLog.w(TAG, "Not wanted to connect to " + info.getSSID());

				if (mWiFiMgr.disableNetwork(info.getNetworkId())) {
					P2PLog.v(TAG, "Network disabled");
				} else {
					P2PLog.v(TAG, "Failed to disable network");
				}

				waitForScanning();
			}
		} else {
			P2PLog.v(TAG, "Not connecting will ignore Connection info broadcast");
		}
	}

	/**
	 * A disconnect during teardown is reported and ends it; an unexpected disconnect while
	 * connected starts a reconnect.
	 */
	@Override
	public void onNetworkDisconnect() {

		if (mDisconnecting)
		{
			MessageHelper.sendMessage(3,
					mReaderConnectionService.mOutMessenger);
			mDisconnecting = false;
		} else if (mConnected) {
			mConnected = false;
			reconnect();
		}

	}

	/**
	 * Reads the band through reflection; returns -1 when the method is not loaded or the
	 * invocation throws.
	 */
	protected int getWifiFrequencyBand() {
		int freq = UNKNOWN;
		Pair<Class, Method> pairGetFreq = P2PInternalApiLoader
				.getMethod("getFrequencyBand");
		if (pairGetFreq != null && mWiFiMgr != null) {
			final Method getFrequencyBand = pairGetFreq.second;
			try {
				getFrequencyBand.setAccessible(true);
				Object result = getFrequencyBand.invoke(mWiFiMgr);
				freq = (Integer) result;
				P2PLog.v(TAG, "Current freq : " + freq);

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
		} else {
			P2PLog.d(TAG, "METHOD_GET_FREQUENCY_BAND is null");
		}

		return freq;
	}

	/**
	 * Returns 0 if dual band is supported, 1 if not, and -1 when it cannot be determined.
	 */
	protected int isDualBandSupported() {
		int dualBandSupport = UNKNOWN;
		Pair<Class, Method> pairDualBand = P2PInternalApiLoader
				.getMethod("isDualBandSupported");
		if (pairDualBand != null && mWiFiMgr != null) {
			final Method getFrequencyBand = (Method) pairDualBand.second;
			try {
				getFrequencyBand.setAccessible(true);
				Object result = getFrequencyBand.invoke(mWiFiMgr);
				boolean supported = (Boolean) result;
				P2PLog
						.v(TAG, "Is dual band supported for device? : " + supported);
				if (supported) {
					dualBandSupport = 0;
				} else {
					dualBandSupport = 1;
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
		} else {
			P2PLog.d(TAG, "METHOD_IS_DUAL_BAND_SUPPORTED is null");
		}

		return dualBandSupport;
	}

	/**
	 * Invokes the method with (band, true); returns true only when the invocation completes
	 * without throwing, whatever the method returns.
	 */
	protected boolean setWifiFrequencyBand(int band) {
		boolean success = false;
		Pair<Class, Method> pair = P2PInternalApiLoader
				.getMethod("setFrequencyBand");
		if (pair != null) {
			final Method methodToInvoke = pair.second;
			try {
				methodToInvoke.invoke(mWiFiMgr, band, true);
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
		} else
			P2PLog.w(TAG, "Method not found in list: setFrequencyBand");

		return success;
	}

	/**
	 * Disables every saved network except the target, skipping those already DISABLED, then
	 * persists the configuration.
	 */
	private void disableAllConfig() {
		P2PLog.v(TAG, "Disable Networks");
		List<WifiConfiguration> configuredNetworks = mWiFiMgr
				.getConfiguredNetworks();
		if (configuredNetworks != null) {
			for (WifiConfiguration config : configuredNetworks) {
				if (config != null) {
					P2PLog.v(TAG, "Config "+ config.SSID);
					if (isSSIDSame(config.SSID, mSSID)) {
						P2PLog.v(TAG, "is unchanged.");
						continue;
					}

					if (config.status != WifiConfiguration.Status.DISABLED) {
						if (mWiFiMgr.disableNetwork(config.networkId)) {
							config.status = WifiConfiguration.Status.DISABLED;
							P2PLog.v(TAG, "is DISABLED now.");
						} else {
							P2PLog	.v(TAG,
									"Disable network failed on "
											+config.networkId);
						}
					} else {
						P2PLog.v(TAG, "is already DISABLED.");
					}
				}
			}
			mWiFiMgr.saveConfiguration();
		} else {
			P2PLog.v(TAG, "WifiConfiguration list is null, wifi is off?");
		}
	}

	/**
	 * Re-enables every saved network not marked ENABLED, with disableOthers false. The network
	 * matching mInitialSSID is held back and enabled last on its own thread with disableOthers
	 * true, which steers the device back to it.
	 */
	private void enableAllConfig() {
		P2PLog.v(TAG, "Enable Networks");
		WifiConfiguration prevConfig = null;
		List<WifiConfiguration> configuredNetworks = mWiFiMgr
				.getConfiguredNetworks();
		if (configuredNetworks != null) {
			for (WifiConfiguration config : configuredNetworks) {

				if (config != null) {
					P2PLog	.v(TAG,
							"Config name: " + config.SSID + "  Config status: "
									+ statusToString(config.status));
					if (isSSIDSame(mInitialSSID, config.SSID)) {
						prevConfig = config;
						continue;
					}

					if (config.status != WifiConfiguration.Status.ENABLED) {
						if (mWiFiMgr.enableNetwork(config.networkId, false)) {
							config.status = WifiConfiguration.Status.ENABLED;
							P2PLog.v(TAG, "is ENABLED now.");
						} else {
							P2PLog.v(TAG,
									"ENABLED network failed on "
											+config.networkId);
						}
					}
				}
			}
			if (prevConfig != null) {
				NetworkEnabler networkEnabler = new NetworkEnabler(mWiFiMgr,
						prevConfig.networkId, true);
				new Thread(networkEnabler).start();
				P2PLog	.v(TAG,
						"Will restore connection to " + prevConfig.SSID);
			} else {
				P2PLog.v(TAG, "nothing to restore connection to.");
			}
			mWiFiMgr.saveConfiguration();
		} else {
			P2PLog.v(TAG, "WifiConfiguration list is null, wifi is off?");
		}

	}

	/**
	 * Follows the WifiConfiguration.Status numbering (CURRENT 0, DISABLED 1, ENABLED 2) for
	 * logging only.
	 */
	private String statusToString(int status) {
		String s;
		switch (status) {
		case 0:
			s = "CURRENT";
			break;
		case 1:
			s = "DISABLED";
			break;
		case 2:
			s = "ENABLED";
			break;
		default:
			s = "UNKNOWN";
			break;
		}
		return s;
	}
}
