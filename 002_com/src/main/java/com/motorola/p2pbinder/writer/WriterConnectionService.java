/*
 * Runs a bound Android service that, on request from a client messenger, creates a Wi-Fi Direct
 * group, reports its name and passphrase, and later removes it and puts Wi-Fi and P2P back to the
 * state saved at startup. Requests arrive as Message objects in IncomingHandler. That handler
 * chooses the group band and starts creation either at once or after a delay. Creation may first
 * turn Wi-Fi on or drop the current access point, and it waits on Timer tasks that share the
 * single mTimer field and a set of volatile flags. Group changes arrive through
 * onGroupInfoAvailable. Removal chains RemoveGroupListener into deletePersistentGroup, then
 * DeletePersistentGroupListener, then restore, which runs on a background thread.
 */
package com.motorola.p2pbinder.writer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Pair;

import com.motorola.p2pbinder.reader.MessageHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public final class WriterConnectionService extends Service implements GroupInfoListener {

    /**
     * SSID value that isConnectedToAp treats as "not connected"; it is compared ignoring case.
     */
    protected static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * Another SSID value that isConnectedToAp rejects, also compared ignoring case.
     */
    protected static final String ZERO_X = "0x";

    /**
     * Band codes handed to WiFiDirectGroup; handler case 1 picks P2P_5GHZ only when arg1 is 1.
     */
    protected static final int P2P_2GHZ = 1;

    private static final String TAG = "WriterConnectionService: ";

    protected static final int P2P_5GHZ = 2;

    private static long STAY_ON_GROUP = -1;

    /**
     * Milliseconds ConnectTimerTask waits after Wi-Fi is switched on before reporting failure (40
     * s).
     */
    private static long MAX_WAIT_TIME = 40000;

    /**
     * Second delay in the recreate path, used only when Wi-Fi is still off after the first 5 s
     * wait.
     */
    private static long GROUP_RECREATE_WAIT_TIME = 25000;

    /**
     * Used twice in the recreate path: RecreateStart fires after 5 s, and createGroupWithWait adds
     * another 5 s, so with Wi-Fi on a dropped group is recreated about 10 s later.
     */
    private static long GROUP_CREATE_WAIT_TIME = 5000;

    protected WifiP2pManager mP2pManager;

    protected Channel mChannel;

    /**
     * The handler holds only a weak reference to this service; its binder is what onBind returns
     * to clients.
     */
    private final Messenger mInMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Reply channel for every outbound message; it stays null until the client sends message 3.
     */
    protected Messenger mOutMessenger = null;

    private WriterBroadcastReceiver mReceiver = null;

    /**
     * Null means no known group; onGroupInfoAvailable compares the old and new values to tell a
     * new group from an update or a drop.
     */
    protected WifiP2pGroup mGroup = null;

    /**
     * Primary peer of the current group; createGroup resets it so the next client list picks a new
     * one.
     */
    private WifiP2pDevice mPeerDevice = null;

    public WifiManager mWifiManager;

    /**
     * Replaced by handler cases 1 and 6 before each creation request, so the band follows the
     * latest request.
     */
    private WiFiDirectGroup mWiFiDirectGroup = new WiFiDirectGroup(this, P2P_2GHZ);

    private RemoveGroupListener mRemoveGroupListener = new RemoveGroupListener();

    private DeletePersistentGroupListener mDeletePersistentGroupListener = new DeletePersistentGroupListener();

    private GroupChannelListener mGroupChannelListener = new GroupChannelListener();

    protected PeerListener mPeerListener = new PeerListener();

    private WifiP2pInfoListener mWifiP2pInfoListener = new WifiP2pInfoListener();

    /**
     * These flags are written on the main looper and read from Timer threads, hence volatile. This
     * one stays set while waiting for Wi-Fi to come on after turning it on.
     */
    private volatile boolean mSwitchingWifiOn = false;

    /**
     * Set by message 2 so that the group drop caused by our own shutdown does not trigger a
     * recreate.
     */
    private volatile boolean mDisconnecting = false;

    /**
     * Lets onWifiEnable resume a pending recreate when Wi-Fi comes back on.
     */
    private volatile boolean mRecreating = false;

    /**
     * Set by message 4; onWifiDisconnect consumes it to start group creation once the AP link is
     * gone.
     */
    private volatile boolean mDisconnectAndCreateGroup = false;

    /**
     * When set, a newly formed group is removed at once and its credentials are returned, instead
     * of being kept.
     */
    private volatile boolean mRetrievingGroupInfo = false;

    /**
     * Result of setting the band to auto; when true the first create request waits 5 s, after
     * which it is cleared so later requests start at once.
     */
    private boolean mWait = true;

    /**
     * A new group's credentials are sent to the client only while this is true.
     */
    protected boolean mCreatingGroup = false;

    /**
     * -1 means no network id is known; deletePersistentGroup then skips the delete and just
     * restores.
     */
    private int mGroupNetId = -1;

    /**
     * A cancelled Timer cannot accept new tasks, so each scheduling path cancels the old one and
     * builds a fresh Timer.
     */
    private Timer mTimer;

    private TimerTask mWifiConnect;

    private CreateGroupTimerTask mCreateGroupTimerTask;

    private SettingTask mSettingTask;

    /**
     * Null whenever no lock is held; grabWifiHighPerfLock creates it at most once per group.
     */
    private WifiLock mWifiHighPrefLock;

    @Override
    public IBinder onBind(Intent intent) {
        P2PLog.v(TAG, "onBind");
        // Clients talk to this service only by sending Messages through this binder.
        return mInMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        P2PLog.v(TAG, "onCreate");
        mP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel is bound to the main looper, so P2P callbacks run on the main thread.
        mChannel = mP2pManager.initialize(this, getMainLooper(), mGroupChannelListener);
        mWifiManager = (WifiManager) super.getSystemService(Context.WIFI_SERVICE);
        mReceiver = new WriterBroadcastReceiver(mP2pManager, mChannel, this);
        mReceiver.register();
        // Initial P2P and Wi-Fi states are saved before anything is changed, so restore can return
        // to them.
        WiFiUtility.saveInitialP2PState(this);
        WiFiUtility.saveInitialWifiState(mWifiManager);
        mWait = WiFiUtility.setWifiBandToAuto(mWifiManager);
    }

    /**
     * Group has been dropped. Try to recreate it unless we dropped it ourselves.
     */
    private void groupDropped() {
        // A drop only triggers a recreate when neither our disconnect nor a group removal caused
        // it.
        if (!mDisconnecting && !WiFiDirectGroup.sRemovingGroup) {
            P2PLog.v(TAG, "!mDisconnecting and !sRemovingGroup");
            P2PLog.v(TAG, "We didn't drop the group, so recreate it");
            recreateGroupTimer();
        }

        // The removal flag is consumed here so that the next unexpected drop is recreated again.
        if (WiFiDirectGroup.sRemovingGroup) {
            WiFiDirectGroup.sRemovingGroup = false;
        }
    }

    private void recreateGroupTimer() {
        // cleanUp clears mRecreating, so the flag must be set after it and not before.
        cleanUp();

        mRecreating = true;
        mTimer = new Timer();
        RecreateStart reCreateGroupStart = new RecreateStart();
        mTimer.schedule(reCreateGroupStart, GROUP_CREATE_WAIT_TIME);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        P2PLog.v(TAG, "onStartCommand");
        // The system will not restart this service on its own after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        P2PLog.v(TAG, "onDestroy");
        if (mReceiver != null) {
            // The receiver is unregistered before disconnect, and disconnect then removes the
            // group and starts the restore chain.
            mReceiver.unRegister(this);
            mReceiver = null;
        }
        disconnect();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        P2PLog.v(TAG, "onUnbind");
        // Returning false means onRebind is never called for later binds.
        return false;
    }

    /**
     * Start group creation, turning wifi on first if needed
     */
    private void startGroupCreation() {
        // Three paths. If Wi-Fi is on and linked to an AP, a group is made only if the MCC check
        // in WifiP2pInfoListener passes. If Wi-Fi is on with no AP link, the group is made now. If
        // Wi-Fi is off, it is turned on and onWifiEnable or ConnectTimerTask continues.
        if (mWifiManager.isWifiEnabled()) {
            if (isConnectedToAp()) {
                P2PLog.v(TAG, "request mcc value");
                mP2pManager.requestConnectionInfo(mChannel, mWifiP2pInfoListener);
            } else {
                createGroup();
            }
        } else {
            WiFiUtility.turnWifiOn(mWifiManager);
            waitForWifiConnection();
        }
    }

    private void createGroup() {
        // With no group helper, the client gets message 2 instead of a group.
        if (null != mWiFiDirectGroup) {
            mWiFiDirectGroup.createGroup(STAY_ON_GROUP);
            mPeerDevice = null;
        } else {
            P2PLog.w(TAG, "mWiFiDirectGroup is Null: Unable to create group.");
            MessageHelper.sendMessage(2, mOutMessenger);
        }
    }

    private boolean isConnectedToAp() {
        WifiInfo connInfo = mWifiManager.getConnectionInfo();
        boolean connected = false;
        // A null info or a DISCONNECTED or INACTIVE state counts as not connected. Otherwise a
        // non-null SSID that is neither "0x" nor "<unknown ssid>" is needed. For example, state
        // COMPLETED with SSID "<unknown ssid>" gives false.
        if (connInfo == null || connInfo.getSupplicantState() == SupplicantState.DISCONNECTED
                || connInfo.getSupplicantState() == SupplicantState.INACTIVE) {
            P2PLog.v(TAG, "not connected to AP");
        } else {
            P2PLog.v(TAG, "current state is " + connInfo.getSupplicantState());
            P2PLog.v(TAG, "Currently connected to " + connInfo.getSSID());
            String ssid = connInfo.getSSID();
            if (ssid != null && !ZERO_X.equalsIgnoreCase(ssid)
                    && !UNKNOWN_SSID.equalsIgnoreCase(ssid)) {
                connected = true;
            }
        }
        return connected;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (group != null) {
            // The transition null to group is a new group, group to group is an update, group to
            // null is a drop, and null to null is ignored.
            if (null == mGroup) {
                P2PLog.v(TAG, "New Group formed");
                mGroup = group;
                // The high-performance lock is taken for any new group, before the branches decide
                // what to report.
                grabWifiHighPerfLock();

                // group formed - check
                // if we need to retrieve the group info
                if (mRetrievingGroupInfo) {
                    P2PLog.v(TAG, "Group info retrieved");
                    // tentativeDisconnect relies on mGroup being set just above.
                    tentativeDisconnect();
                } else if (mCreatingGroup) {
                    sendGroupInfo(1);
                } else {
                    P2PLog.v(TAG, "We were not creating group. Ignore this broadcast.");
                }
            } else {
                // For an existing group only the client list is checked, to track the primary
                // peer.
                mGroup = group;
                P2PLog.v(TAG, "Group info updated.");
                processClientList(mGroup.getClientList());
            }
        } else if (mGroup != null) {
            mGroup = group;
            // Lock is released before groupDropped, which may schedule a recreate.
            releaseWifiHighPerfLock();
            groupDropped();
            P2PLog.v(TAG, "Group Dropped");
        } else {
            P2PLog.v(TAG, "Group Info is null");
        }
    }

    protected void sendGroupInfo(int msgWhat) {
        if (mGroup != null) {
            P2PLog.v(TAG, "Sending group Info message - ");
            P2PLog.v(TAG, "\tSSID:" + mGroup.getNetworkName());
            // The message carries the caller's what code, a QR built from "name;passphrase" in
            // obj, and the same two values in a Bundle. For example, name DIRECT-ab and passphrase
            // pw give "DIRECT-ab;pw".
            Message msg = Message.obtain(null, msgWhat, 0, 0);
            msg.obj = QRHelper.generateQR(this, mGroup.getNetworkName()
                    + ";" + mGroup.getPassphrase());
            Bundle b = new Bundle();
            b.putString("ssid", mGroup.getNetworkName());
            b.putString("passwd", mGroup.getPassphrase());
            msg.setData(b);
            MessageHelper.sendMessage(msg, mOutMessenger);
        } else {
            P2PLog.v(TAG, "Group null, cannot send group info message");
        }
    }

    private void tentativeDisconnect() {
        // clean up
        cleanUp();

        boolean removeGroupCalled = false;

        // at least we have associated, get the Info
        String ssid = mGroup.getNetworkName();
        String passwd = mGroup.getPassphrase();
        if (!removeGroupCalled) {
            // The removal result goes to mRemoveGroupListener, which deletes the persistent record
            // and restores state on its own path.
            mP2pManager.removeGroup(mChannel, mRemoveGroupListener);
        }
        // stop timer since we are done with this group
        mWiFiDirectGroup.resetTimer();

        // remove lock
        releaseWifiHighPerfLock();

        // return wifi and p2p to their initial state
        WiFiUtility.returnWifiToInitialState(mWifiManager);
        // Wi-Fi, P2P and the saved AP are restored here right away, then message 11 carries the
        // credentials without a QR.
        WiFiUtility.returnP2PToInitialState(this, mP2pManager, mChannel);
        WiFiUtility.restoreInitialWifiAp(mWifiManager);

        // send the retrieved group info
        Message msg = Message.obtain(null, 11, 0, 0);
        Bundle b = new Bundle();
        b.putString("ssid", ssid);
        b.putString("passwd", passwd);
        msg.setData(b);
        MessageHelper.sendMessage(msg, mOutMessenger);
        // Cleared last so the next new group is treated as a normal creation.
        mRetrievingGroupInfo = false;
    }

    /**
     * Disconnect operation as normal - broadcast should come soon if group is
     * destroyed
     */
    private void disconnect() {
        // The network id is read by reflection before removal, since deletePersistentGroup needs
        // it after RemoveGroupListener has cleared mGroup.
        cleanUp();

        if (mGroup != null) {
            Pair<Class, Method> pair = P2PInternalApiLoader.getMethod("getNetworkId");
            if (pair != null) {
                Method methodToInvoke = pair.second;
                Object result;
                try {
                    result = methodToInvoke.invoke(mGroup);
                    // The reflected result is cast to Integer; if the lookup or call fails,
                    // mGroupNetId keeps its earlier value.
                    mGroupNetId = (Integer) result;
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
                P2PLog.w(TAG, "Method not found in list: getNetworkId");
            }

        }

        // removeGroup is called even when mGroup is null; the listener then decides how to
        // continue.
        mP2pManager.removeGroup(mChannel, mRemoveGroupListener);
        // stop timer since we are done with this group
        // we should wait for a broadcast that this group is destroyed
        // before we proceed to reset back
        mWiFiDirectGroup.resetTimer();
    }

    private void deletePersistentGroup() {
        // The internal delete method is invoked reflectively with channel, network id and
        // listener, and that listener then calls restore. If the id is -1 or the method is
        // missing, restore runs directly.
        if (mGroupNetId != -1) {
            P2PLog.v(TAG, "Deleting persistent group info");
            Pair<Class, Method> pair = P2PInternalApiLoader.getMethod("deletePersistentGroup");
            if (pair != null) {
                Method methodToInvoke = pair.second;
                try {
                    methodToInvoke.invoke(mP2pManager, mChannel, mGroupNetId, mDeletePersistentGroupListener);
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
                P2PLog.w(TAG, "Method not found in list: getNetworkId");
                restore();
            }
        } else {
            restore();
        }
    }

    /**
     * Processes new client list. In case primary client disconnected,
     * notify controller
     *
     * @param P2PDeviceList Collection of WifiP2pDevice
     */
    private void processClientList(Collection<WifiP2pDevice> P2PDeviceList) {
        // With no primary peer, each listed client is taken in turn, so mPeerDevice ends as the
        // last one and peerConnected runs once per client. An empty list sends nothing.
        Iterator<WifiP2pDevice> iterator = P2PDeviceList.iterator();
        Boolean peerDropped = true;
        if (mPeerDevice == null) {
            while (iterator.hasNext()) {
                WifiP2pDevice device = iterator.next();
                mPeerDevice = device;
                P2PLog.v(TAG, "New device has been connected");
                mWiFiDirectGroup.peerConnected();
            }
            peerDropped = false;
        } else {
            // With a primary peer, it counts as dropped unless its address is in the list. For
            // example, primary aa and list [bb] gives message 6 and a null peer, and the next
            // update then adopts bb.
            while (iterator.hasNext()) {
                WifiP2pDevice device = iterator.next();
                if (mPeerDevice.deviceAddress.equals(device.deviceAddress)) {
                    P2PLog.v(TAG, "Previous device reconnected");
                    peerDropped = false;
                }
            }
        }

        if (peerDropped) {
            mPeerDevice = null;
            P2PLog.v(TAG, "Primary peer got disconnected.");
            MessageHelper.sendMessage(6, mOutMessenger);
        }
    }

    private void grabWifiHighPerfLock() {
        // The lock is created and acquired only once, but the sleep policy is set on every call.
        if (mWifiHighPrefLock == null) {
            P2PLog.v(TAG, "acquire wifi high perf lock");
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            mWifiHighPrefLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            mWifiHighPrefLock.acquire();
        }
        WiFiUtility.setWifiSleepPolicy(this);
    }

    private void releaseWifiHighPerfLock() {
        // The field is nulled whether or not release worked, so the next grab makes a fresh lock;
        // release errors are logged and ignored.
        if (mWifiHighPrefLock != null) {
            if (mWifiHighPrefLock.isHeld()) {
                P2PLog.v(TAG, "release wifi high perf lock");
                try {
                    mWifiHighPrefLock.release();
                } catch (Exception e) {
                    P2PLog.e(TAG, "Exception while releasing wifi lock!");
                    e.printStackTrace();
                }
            } else {
                P2PLog.v(TAG, "Wifi high perf lock is not held");
            }
            mWifiHighPrefLock = null;
        }
        WiFiUtility.resetWifiSleepPolicy(this);
    }

    /**
     * Clean up function
     */
    protected void cleanUp() {
        // Clears both waiting flags and stops the shared timer; callers that need a flag set it
        // after this call.
        mSwitchingWifiOn = false;
        mRecreating = false;

        if (null != mTimer) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    private void waitForWifiConnection() {
        // The flag lets onWifiEnable continue and lets ConnectTimerTask report failure after 40 s.
        mSwitchingWifiOn = true;
        P2PLog.v(TAG, "Waiting for wifi connectivity");
        if (null != mTimer) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mWifiConnect = new ConnectTimerTask();
        mTimer.schedule(mWifiConnect, MAX_WAIT_TIME);
    }

    private void createGroupWithWait() {
        P2PLog.v(TAG, "Waiting for wifi settings to be enabled");
        if (null != mTimer) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mSettingTask = new SettingTask();
        // After 5 s SettingTask calls startGroupCreation on the timer thread.
        mTimer.schedule(mSettingTask, GROUP_CREATE_WAIT_TIME);
    }

    /**
     * Wi-Fi enable events are ignored unless we are waiting for switch-on or for a recreate.
     */
    protected void onWifiEnable() {
        if (mSwitchingWifiOn) {
            P2PLog.v(TAG, "Wifi is enabled now, create group");

            // clean up
            cleanUp();

            mSwitchingWifiOn = false;

            createGroupWithWait();
        } else if (mRecreating) {
            cleanUp();

            createGroupWithWait();
        }

    }

    /**
     * On Wifi disconnect. If a group creation waits for the disconnect, start it now
     */
    protected void onWifiDisconnect() {
        // The flag is cleared first so a later AP disconnect does not start a second creation.
        if (mDisconnectAndCreateGroup) {
            mDisconnectAndCreateGroup = false;
            startGroupCreation();
        }
    }

    /**
     * Restore settings
     */
    private void restore() {
        // Runs on its own thread, releasing the lock and then restoring Wi-Fi state, P2P state and
        // the saved AP in that order.
        Thread disconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                releaseWifiHighPerfLock();
                WiFiUtility.returnWifiToInitialState(mWifiManager);
                WiFiUtility.returnP2PToInitialState(WriterConnectionService.this, mP2pManager, mChannel);
                WiFiUtility.restoreInitialWifiAp(mWifiManager);
            }
        });
        disconnectThread.start();

    }

    /**
     * Main timer task to wait for connection to wifi to happen
     */
    private class ConnectTimerTask extends TimerTask {
        @Override
        public void run() {
            // The flag is still set only if onWifiEnable never ran within 40 s; the client then
            // gets message 2 with arg 1.
            if (mSwitchingWifiOn) {
                // still wanting to switch on
                cleanUp();

                // wifi failed - send message
                MessageHelper.sendMessage(2, 1,
                        mOutMessenger);

                // return wifi to its initial state
                WiFiUtility.returnWifiToInitialState(mWifiManager);
            }
        }
    }

    private class SettingTask extends TimerTask {
        @Override
        public void run() {
            // Re-checks Wi-Fi and AP state at the time the task fires, not when it was scheduled.
            startGroupCreation();
        }
    }

    /**
     * The Incoming Handler for the Service
     */
    protected static final class IncomingHandler extends Handler {

        /**
         * Once the service is collected, incoming messages are dropped silently.
         */
        private WeakReference<WriterConnectionService> weakParent;

        /**
         * Constructor
         * 
         * @param wifiConnectionService wifiConnectionService
         */
        IncomingHandler(WriterConnectionService wifiConnectionService) {
            weakParent = new WeakReference<WriterConnectionService>(wifiConnectionService);
        }

        @Override
        public void handleMessage(Message msg) {
            WriterConnectionService parent = weakParent.get();

            if (parent != null) {
                switch (msg.what) {

                    case 1:
                        // create wifi group
                        int freq = msg.arg1;
                        // Only arg1 == 1 selects 5 GHz; for example arg1 = 0 or 2 gives P2P_2GHZ.
                        if (freq == 1) {
                            parent.mWiFiDirectGroup = new WiFiDirectGroup(
                                    parent,
                                    WriterConnectionService.P2P_5GHZ);
                            P2PLog.v(TAG, "MSG_CREATE_WIFI_GROUP : 5GhZ");
                        } else {
                            parent.mWiFiDirectGroup = new WiFiDirectGroup(
                                    parent,
                                    WriterConnectionService.P2P_2GHZ);
                            P2PLog.v(TAG, "MSG_CREATE_WIFI_GROUP : 2.4GhZ");
                        }

                        // check if we need to wait some time to start
                        if (parent.mWait) {
                            parent.createGroupWithWait();
                            parent.mWait = false;
                        } else {
                            parent.startGroupCreation();
                        }
                        break;

                    case 2:
                        P2PLog.w(TAG, "MSG_REMOVE_WIFI_GROUP RECEIVED");
                        // Set before stopSelf so the group drop caused by onDestroy's disconnect
                        // is not recreated.
                        parent.mDisconnecting = true;
                        parent.stopSelf();
                        break;

                    case 100:
                        P2PLog.w(TAG, "MSG_TRANSFER_COMPLETED");
                        // Removes the group and restores state but keeps the service running.
                        parent.disconnect();
                        break;

                    case 3:
                        // register the controller's messenger
                        parent.mOutMessenger = (Messenger) msg.obj;
                        break;

                    case 4:
                        // disconnect
                        P2PLog.v(TAG, "Create group, disconnect current AP");
                        parent.mDisconnectAndCreateGroup = true;
                        // The AP is saved before disconnecting so restoreInitialWifiAp can
                        // reconnect later; creation resumes in onWifiDisconnect.
                        WiFiUtility.saveInitialWifiAp(parent.mWifiManager);
                        parent.mWifiManager.disconnect();
                        break;

                    case 5:
                        // get wifi band
                        int supported = WiFiUtility.isDualBandSupported(parent.mWifiManager);
                        int freqInt = WiFiUtility.getWifiFrequency(parent.mWifiManager);
                        MessageHelper.sendMessage(
                                10,
                                supported,
                                freqInt,
                                parent.mOutMessenger);
                        break;

                    case 6:
                        // retrieve group info
                        parent.mRetrievingGroupInfo = true;
                        // arg1 is read here, but the group below is always built with P2P_2GHZ.
                        freq = msg.arg1;
                        // just create a P2P group
                        parent.mWiFiDirectGroup = new WiFiDirectGroup(parent,
                                WriterConnectionService.P2P_2GHZ);
                        // check if we need to wait some time to start
                        if (parent.mWait) {
                            parent.createGroupWithWait();
                            parent.mWait = false;
                        } else {
                            parent.startGroupCreation();
                        }
                        break;

                    default:
                        // Unknown message codes go to the default Handler behaviour.
                        super.handleMessage(msg);
                }
            }
        }
    }

    protected final class GroupChannelListener implements ChannelListener {

        @Override
        public void onChannelDisconnected() {
            P2PLog.e(TAG, "Lost Framework communication");
            // The client gets message 5 with arg 2 and Wi-Fi is put back; the channel is not
            // re-initialized here.
            MessageHelper.sendMessage(5, 2, mOutMessenger);
            // returning wifi to initial state, if needed
            WiFiUtility.returnWifiToInitialState(mWifiManager);
        }
    }

    protected final class PeerListener implements PeerListListener {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            // Same primary-peer tracking as processClientList, but only devices whose status is
            // CONNECTED count as present.
            Collection<WifiP2pDevice> P2PDeviceList = peers.getDeviceList();
            Iterator<WifiP2pDevice> iterator = P2PDeviceList.iterator();
            Boolean peerDropped = true;
            if (mPeerDevice == null) {
                while (iterator.hasNext()) {
                    WifiP2pDevice device = iterator.next();
                    if (device.status == WifiP2pDevice.CONNECTED) {
                        mPeerDevice = device;
                        P2PLog.v(TAG, "New device has been connected");
                        mWiFiDirectGroup.peerConnected();
                    } else {
                        P2PLog.v(TAG, "Device is not connected");
                    }
                }
                peerDropped = false;
            } else {
                while (iterator.hasNext()) {
                    WifiP2pDevice device = iterator.next();
                    if ((device.status == WifiP2pDevice.CONNECTED)
                            && mPeerDevice.deviceAddress
                            .equals(device.deviceAddress)) {
                        P2PLog.v(TAG, "Previous device reconnected");
                        peerDropped = false;
                    }
                }
            }

            if (peerDropped) {
                mPeerDevice = null;
                P2PLog.v(TAG, "Primary peer got disconnected.");
                MessageHelper.sendMessage(6, mOutMessenger);
            }
            P2PLog.v(TAG, "Peer List Listener");
        }

    }

    protected final class WifiP2pInfoListener implements ConnectionInfoListener {

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            P2PLog.v(TAG, "received wifiP2p info, checking mcc value");
            boolean mccEnabled = false;
            // mccMode is read by reflection. If the field is missing or cannot be read, mccEnabled
            // stays false and the client gets message 7 instead of a group.
            Pair<Class, Field> pair = P2PInternalApiLoader.getField("mccMode");
            if (pair != null) {
                Field fld = pair.second;
                try {
                    P2PLog.v(TAG, "field value: " + fld.get(info));
                    mccEnabled = (Boolean) fld.get(info);
                    P2PLog.v(TAG, "mccEnabled = " + mccEnabled);
                } catch (IllegalAccessException e) {
                    P2PLog.e(TAG, "IllegalAccessException!");
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    P2PLog.e(TAG, "IllegalArgumentException!");
                    e.printStackTrace();
                }
            }
            if (mccEnabled) {
                createGroup();
            } else {
                // MCC not enabled: notify the controller
                MessageHelper.sendMessage(7, mOutMessenger);
            }
        }
    }

    protected final class RemoveGroupListener implements ActionListener {

        /**
         * Clearing mGroup makes the later null group info fall into the "null to null" case, so no
         * recreate is scheduled.
         */
        @Override
        public void onSuccess() {
            P2PLog.v(TAG, "Remove Group Success");
            mGroup = null;
            deletePersistentGroup();
            MessageHelper.sendMessage(8, mOutMessenger);
        }

        @Override
        public void onFailure(int reason) {
            P2PLog.v(TAG, "Remove Group failed. Reason : " + reason);
            deletePersistentGroup();
            MessageHelper.sendMessage(9, mOutMessenger);
            // Codes 0 to 3 match the WifiP2pManager failure constants named in the logs.
            switch (reason) {
                case 0:
                    P2PLog.v(TAG, "ERROR");
                    break;

                case 1:
                    P2PLog.v(TAG, "P2P_UNSUPPORTED");
                    break;

                case 2:
                    P2PLog.v(TAG, "BUSY");
                    break;

                case 3:
                    P2PLog.v(TAG, "NO_SERVICE_REQUESTS");
                    break;            
            }
            WiFiDirectGroup.sRemovingGroup = false;
        }

    }

    protected final class DeletePersistentGroupListener implements ActionListener {

        /**
         * Success and failure both lead to restore, so settings come back either way.
         */
        @Override
        public void onSuccess() {
            P2PLog.v(TAG, "Delete Persistent Group Success");
            restore();
        }

        @Override
        public void onFailure(int reason) {
            P2PLog.v(TAG, "Delete Persistent Group failed. Reason : " + reason);
            restore();
            switch (reason) {
                case 0:
                    P2PLog.v(TAG, "ERROR");
                     break;
                     
                case 1:
                    P2PLog.v(TAG, "P2P_UNSUPPORTED");
                     break;
                 
                case 2:
                    P2PLog.v(TAG, "BUSY");
                     break;
                 
                case 3:
                    P2PLog.v(TAG, "NO_SERVICE_REQUESTS");
                     break;
            }
            P2PLog.v(TAG, "Removing Group");
        }
    }

    /**
     * Runs on mTimer's thread. With Wi-Fi on it hands off to createGroupWithWait, which replaces
     * the timer; otherwise it queues CreateGroupTimerTask on the same timer for 25 s later.
     */
    private class RecreateStart extends TimerTask {
        @Override
        public void run() {
            if (mWifiManager.isWifiEnabled()) {
                P2PLog.d(TAG, "Wifi is on, create group");
                createGroupWithWait();
            } else {
                P2PLog.d(TAG, "Wifi is off, set timer");
                mCreateGroupTimerTask = new CreateGroupTimerTask();
                mTimer.schedule(mCreateGroupTimerTask, GROUP_RECREATE_WAIT_TIME);
            }
        }
    }

    /**
     * Last step of the recreate path: it creates the group if Wi-Fi is on, or turns Wi-Fi on and
     * waits up to 40 s more.
     */
    private class CreateGroupTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mWifiManager.isWifiEnabled()) {
                startGroupCreation();
            } else {
                P2PLog.d(TAG, "Wifi is off turning it on, will turn it off once done");
                WiFiUtility.turnWifiOn(mWifiManager);
                waitForWifiConnection();
            }
        }
    }
}
