package com.motorola.p2pbinder.reader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Joins the Wi-Fi group of the new phone, through WiFiServiceHelper, and reports to the
 * registered messenger.
 * In: 1 connect (obj String[] {SSID, password}), 2 disconnect, 3 register messenger (obj),
 * 4 get device info, 5 set Wi-Fi band (arg1), 6 reconnect.
 * Out: 1 connected (obj String[] {address}, arg1 link speed), 2 connection failed,
 * 3 disconnected, 4 disconnect failed, 5 device info (arg1 dual band, arg2 band),
 * 6 band set (obj Boolean), 7 reconnecting.
 */
public final class ReaderConnectionService extends Service {

    private static final String TAG = "ReaderConnectionService: ";

    private final Messenger mInMessenger = new Messenger(new IncomingHandler(this));

    protected Messenger mOutMessenger = null;

    private WiFiServiceHelper mWiFiServiceHelper;

    private ReaderBroadcastReceiver mReceiver;

    private String[] mDevInfo = new String[2];

    @Override
    public IBinder onBind(Intent intent) {
        P2PLog.v(TAG, "onBind");
        return mInMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        P2PLog.v(TAG, "onCreate");
        mWiFiServiceHelper = new WiFiServiceHelper(this);
        mReceiver = new ReaderBroadcastReceiver(mWiFiServiceHelper);
        mReceiver.registerReceiver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        P2PLog.v(TAG, "onStartCommand");
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        P2PLog.v(TAG, "onDestroy");
        mReceiver.unRegisterReceiver(this);
        mWiFiServiceHelper.disconnect();
    }

    /**
     * The Incoming Handler for the Service
     */
    protected static final class IncomingHandler extends Handler {

        private WeakReference<ReaderConnectionService> weakParent;

        IncomingHandler(ReaderConnectionService readerConnectionService) {
            weakParent = new WeakReference<ReaderConnectionService>(readerConnectionService);
        }

        @Override
        public void handleMessage(Message msg) {
            ReaderConnectionService parent = weakParent.get();

            if (parent != null) {
                WiFiServiceHelper helper = parent.mWiFiServiceHelper;
                switch (msg.what) {

                    case 1:
                        // connect to the group: {SSID, password}, anything after is not needed
                        String[] devInfo = (String[]) msg.obj;
                        parent.mDevInfo = devInfo != null ? Arrays.copyOf(devInfo, 2) : new String[2];
                        helper.storeInitialWifiState();
                        helper.connect(parent.mDevInfo[0], parent.mDevInfo[1]);
                        break;

                    case 2:
                        P2PLog.w(TAG, "MSG_DISCONNECT RECEIVED");
                        helper.disconnect();
                        break;

                    case 3:
                        // register the controller's messenger
                        parent.mOutMessenger = (Messenger) msg.obj;
                        break;

                    case 4:
                        // get device info
                        MessageHelper.sendMessage(5, helper.isDualBandSupported(),
                                helper.getWifiFrequencyBand(), parent.mOutMessenger);
                        break;

                    case 5:
                        // set wifi band
                        MessageHelper.sendMessage(6, helper.setWifiFrequencyBand(msg.arg1),
                                parent.mOutMessenger);
                        break;

                    case 6:
                        // reconnect to the same group
                        helper.connect(parent.mDevInfo[0], parent.mDevInfo[1]);
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }
}
