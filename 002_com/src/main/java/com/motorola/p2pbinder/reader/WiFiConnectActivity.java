package com.motorola.p2pbinder.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/***
 * This class is used to pair two devices over WiFi to transfer 
 * data using NFC or QR code and set up WiFi connection between two devices. 
 */
public final class WiFiConnectActivity extends Activity {
    private static final String TAG = "WiFiConnectActivity: ";
    private static final String SEPERATOR = ";";
    private static final String URI_CHINA_STORELISTING = "http://www.lenovomm.com/appstore/psl/com.motorola.migrate?cnum=88894";
    private static final String FONT_ROBOTO_THIN = "fonts/Roboto-Thin.ttf";
    private static final int NONE = -1;
    private static final String CALLING_PACKAGE_KEY = "mCallingPackage";
    private static final String WAITING_KEY = "mWaitingForResult";
    
    // Launcher app package and service name
    private static final String PACKAGE = "com.motorola.migrate";
    
    // P2PBinder reader service name
    private static final String READER_SERVICE = "com.motorola.p2pbinder.reader.ReaderConnectionService";
    
    // Device models mapped to the minimum SDK level at which the standard capture activity is used
    private static final HashMap<String, Integer> map = new HashMap<String, Integer>() {
        {
            put("ST25i", 9);
            put("MT27i", 9);
            put("ST25a", 9);
            put("GT-S5831i", 9);
            put("GT-S6102", 9);
            put("GT-S5360L", 9);
            put("USCC-US760", 8);
            put("DROID4", 9);
        }
    };

    // Progress dialog for connecting
    private ProgressDialog mConnectionProgress = null;

    // WiFi Handler
    private WiFiHandler mHandler = new WiFiHandler(this);

    // Command queue
    private int mPendingCommand = NONE;

    private IBinder mBinder;
    private Messenger mMessenger;
    // WiFi SSID, WiFi password
    private String[] mDevInfo;

    // Retrieved from P2PBinder Service
    private String[] mIPAddress;
    private int mWifiSpeed;
    
    private NFCHelper mNfcHelper;
    private boolean mUseNFC = false;
    private boolean mConnecting = false;
    private boolean mWaitingForResult = false;
    private boolean mConnected = false;
    private PowerManager.WakeLock mWakeLock;

    private UserSwitchReceiver mUserSwitchReceiver = new UserSwitchReceiver();

    private String mCallingPackage;

    /**
     * Called when the activity is first created. Handles updating activity from previous state
     * if restored, otherwise sets up the UI for the selected pairing method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        P2PLog.v(TAG, "onCreate");
        setContentView(R.layout.wifi_conn_activity);

        // p2p binder service will be involved only if connection is through modes QR code and Cloud Pairing
        // this service gets started when Pairing screen (QR / Cloud Pairing Screen) launched.
        // it will be stopped when the screen exits.
        mCallingPackage = this.getCallingPackage(); 
        boolean isRestored = false;
        if (savedInstanceState != null) {
            // restore this activity to the previous state.
            isRestored = true;
            P2PLog.v(TAG, "Restore WiFiConnectActivity to previous state");
            mCallingPackage = savedInstanceState.getString(CALLING_PACKAGE_KEY);
            mWaitingForResult = savedInstanceState.getBoolean(WAITING_KEY);
            P2PLog.v(TAG, "Restored mCallingPackage: " + mCallingPackage + ", mWaitingForResult: " + mWaitingForResult);
        }

        mNfcHelper = new NFCHelper(this, true);
        // start the service here for both normal launch and restored launch (service must be bound)
        startAndBindToService();
        int method = initPairingMethod(getIntent());
        mUseNFC = (method == 0);
        if (!isRestored) {
            // no need to set up the UI in onCreate if Activity has been restored 
            switch (method) {
                case 0:
                    setNFCDisplay();  // set the UI to NFC pairing screen
                    break;
                case 2:
                    mDevInfo = initDevInfoFromIntent(getIntent());
                    (this).showProgress();
                    sendMessageToBinder(1);
                    break;
                default:
                    setQRDisplay();  // set the UI to QR pairing screen
                    launchQRCaptureActivity();
                    break;
            }
        }
        PowerManager pm = (PowerManager)(this.getSystemService(POWER_SERVICE));
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        TextView h1_text = (TextView)findViewById(R.id.h1_text);
        try {
            Typeface typeFace = Typeface.createFromAsset(getAssets(), FONT_ROBOTO_THIN);
            h1_text.setTypeface(typeFace);
        } catch (Exception e) {
            P2PLog.w(TAG, "Unable to set Roboto typeface");
        }
        // Receive user switches
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_BACKGROUND");
        registerReceiver(mUserSwitchReceiver, filter);
        P2PLog.v(TAG, "Register user switch receiver");
    }

    /**
     * Called each time the activity resumes from the background
     * to obtain the data sent by the Writer using NFC.
     * Enables NFC dispatch
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A WakeLock is acquired to prevent the display
        // from turning off while connecting
        mWakeLock.acquire();
        P2PLog.v(TAG, "onResume");
        this.getDeviceInfo();
        if (mUseNFC) {
            mNfcHelper.enableForegroundDispatch();
            enableNFC();
        }
    }

    /**
     * Called when the activity receives a new intent. 
     * Updates the stored intent with the new intent received
     */
    @Override
    protected void onNewIntent(Intent intent) {
        P2PLog.v(TAG, "onNewIntent");
        setIntent(intent);
    }

    /**
     * Called each time the activity pauses to go to background.
     * Disables NFC dispatch
     */
    @Override
    protected void onPause() {
        super.onPause();
        P2PLog.v(TAG, "onPause");
        if (mUseNFC) {
            mNfcHelper.disableForegroundDispatch();
            mNfcHelper.disableSilently();
        }
        if (mWakeLock != null) {
                mWakeLock.release();
        }
    }

    /**
     * Called when the activity is called to save its state
     * Preserves the values in member variables
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        P2PLog.v(TAG, "onSaveInstanceState()" );
        if (outState != null) {
            outState.putString(CALLING_PACKAGE_KEY, mCallingPackage);           
            outState.putBoolean(WAITING_KEY, mWaitingForResult);
        }
    }

    /**
     * This method will be called when the application is going 
     * in the background to stop the rest of the connection.
     * onDestroy doesn't explicitly send the disconnect, so this sends it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // if not finished, not waiting for a result, and still in the process of connecting,
        // send disconnect, etc.
        if (!isFinishing() && 
                !mWaitingForResult && 
                mConnecting) {
            // this could have happened if user used the lockscreen to unlock their phone and the app went to the
            // background or the user pressed the home key and then selected this app from the recent apps.
            P2PLog.v(TAG, "activity onStop() and not finishing.  disconnect, setResult, finish");
            // Notify the user so that they don't leave the 2 phones and later think it's broken
            Toast.makeText(this, R.string.disconnecting_toast, Toast.LENGTH_SHORT).show();
            sendMessageToBinder(2);
            setResultAndFinish(2, 3);
        }    
    }
    
    /**
     * Unbinds from the service, stops it if no connection was made,
     * and unregisters the user switch receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        P2PLog.v(TAG, "onDestroy ");
        hideProgress();
 
        
        if (mBinder != null) {
            unbindService(mConnection);
            if (mConnected) {
                P2PLog.v(TAG, "Connected  - unbind from service.");
            } else {
                P2PLog.v(TAG, "Not connected  - stop service.");
                // stop the service
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(PACKAGE, READER_SERVICE));
                intent.setAction("com.motorola.p2pbinder.reader.intent.action.CONNECT_WIFI_VER_1_1");
                stopService(intent);
            }
            mBinder = null;
        }
        if (mUserSwitchReceiver != null) {
            unregisterReceiver(mUserSwitchReceiver);
        }
    }

    /**
     * Get the device info from the message received through an NFC Connection
     * and start connecting if it was parsed.
     */
    private final boolean getDeviceInfo() {
        boolean isParseSuccess = mNfcHelper.parseDeviceInfo();
        if (isParseSuccess) {
            this.setNFCDisplay();
            showProgress();
            mDevInfo = mNfcHelper.getDeviceInfo();
            sendMessageToBinder(1);
        }
        return isParseSuccess;
    }

    /***
     * Tries to turn NFC on if the device supports it. If that is not possible,
     * the user is asked to use QR code or open the NFC settings.
     */
    private void enableNFC() {
        if (mNfcHelper.isDeviceNfcCapable() && mUseNFC && !mNfcHelper.isNfcOn()) {
            //attempt to put NFC on silently first so
            //we don't have to cause the ui to appear in another activity
            boolean autoOn = mNfcHelper.enableSilently();

            if (!autoOn) {// could not auto-enable, prompt the user to see what they 
                //want to do instead
                showDialog();
            }
        }
    }

    /**
     * Shows a dialog letting the user choose between QR code pairing and the NFC settings
     */
    private void showDialog() {

        DialogInterface.OnClickListener qrButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                P2PLog.v(TAG, "Using QR");
                setQRDisplay();
                launchQRCaptureActivity();
            }
        };
        DialogInterface.OnClickListener nfcButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                P2PLog.v(TAG, "Launching NFC settings");
                setNFCDisplay();
                launchNFCSettings();
            }
        };
        
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.nfc_enable_title);
            builder.setMessage(R.string.enable_nfc_promt);
            builder.setNegativeButton(R.string.use_qr, qrButton);
            builder.setPositiveButton(R.string.nfc_setting, nfcButton);
            builder.show();
        }
    }

    /**
     * Launch's NFC settings screen so the user can turn NFC on.
     */
    public void launchNFCSettings() {
        Intent settingIntent = new Intent("android.settings.NFC_SETTINGS");
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            startActivity(settingIntent);
        } catch (Exception e) {
            P2PLog.e(TAG, "Error starting NFC Settings screen");
            P2PLog.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Sets the display to show QR related screen
     */
    private void setQRDisplay() {
        mUseNFC = false;
        LinearLayout viewToHide = (LinearLayout)findViewById(R.id.action_linearlayout);
        viewToHide.setVisibility(View.GONE);
        ImageView imageToHide = (ImageView)findViewById(R.id.app_image);
        imageToHide.setVisibility(View.GONE);
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Sets the display to show NFC related screen
     */
    private void setNFCDisplay() {
        mUseNFC = true;
        this.setContentView(R.layout.wifi_conn_activity);
        ActivityCompat.invalidateOptionsMenu(WiFiConnectActivity.this);
    }

    /**
     * Finish the activity and sets results accordingly
     * @param resultFlag
     * @param resultCode
     */
    private final void setResultAndFinish(int resultFlag, int resultCode) {
        Intent wifiConnectIntent = new Intent("com.motorola.frictionless.intent.action.START_MIGRATE"); // for launcher
        wifiConnectIntent.putExtra("resultflag", resultFlag); // for launcher
        if ((mCallingPackage != null )) {
            P2PLog.v(TAG, "Set result for Launcher Activity and finish");
            
            if (resultFlag == 1) {
                wifiConnectIntent.putExtra("ipaddress", mIPAddress);
                wifiConnectIntent.putExtra("wifispeed", mWifiSpeed);
            }
            if (this.getParent() == null) {
                setResult(resultCode, wifiConnectIntent);
            } else {
                this.getParent().setResult(resultCode, wifiConnectIntent);
            }
        } else {
            P2PLog.v(TAG, "Start Launcher Activity and finish");
            if (resultFlag == 1 && mIPAddress.length > 0) {
                wifiConnectIntent.putExtra("ipaddress", mIPAddress[0]); // for launcher
            }
            wifiConnectIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // for launcher
            
            startActivity(wifiConnectIntent);    // for launcher
        }
        finish();
    }

    /**
     * Show a progress dialog to notify the user of the status.
     */
    @SuppressLint("NewApi")
    public void showProgress() {
        if (mConnectionProgress == null && !isFinishing()) {
            P2PLog.v(TAG, "Show Progress");
            mConnectionProgress = new ProgressDialog(this);
            mConnectionProgress.setTitle(getResources().getString(R.string.creating_title));
            mConnectionProgress.setMessage(getResources().getString(R.string.reader_creating_message)); 
            mConnectionProgress.setCanceledOnTouchOutside(false);
            mConnectionProgress.setIndeterminate(true);
            mConnectionProgress.setMax(100);
            mConnectionProgress.setCancelable(true);
            
            if(Build.VERSION.SDK_INT > 10){
                mConnectionProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                try {
                    mConnectionProgress.setProgressNumberFormat(null);
                    mConnectionProgress.setProgressPercentFormat(null);
                } catch(NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
            mConnectionProgress.show();
            mConnectionProgress.setOnKeyListener(new DialogInterface.OnKeyListener() { // prevent showing the search fragment:
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean consumed = true;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                P2PLog.v(TAG, "Disconnecting, back key pressed.");
                                if (mConnectionProgress != null) {
                                    mConnectionProgress.setMessage(getResources().getString(R.string.cancel_connecting));
                                }
                                sendMessageToBinder(2);
                            }
                            break;
                        case KeyEvent.KEYCODE_SEARCH:
                            // assume that they are trying to open the search dialog again.
                            break;
                        default:
                            consumed = false;
                            break;
                    }
                    return consumed;
                }
            });
        }
    }

    /**
     * Hides the progress dialog
     */
    public void hideProgress() {
        P2PLog.v(TAG, "Hide Progress");
        if (mConnectionProgress != null) {
            mConnectionProgress.dismiss();
            mConnectionProgress = null;
        }
    }

    /**
     * Starts the reader connection service and binds to it
     * to exchange messages, unless already bound
     */
    private void startAndBindToService() {
        if (mBinder == null) {
            P2PLog.v(TAG, "Bind to service.");
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(PACKAGE, READER_SERVICE));
                intent.setAction("com.motorola.p2pbinder.reader.intent.action.CONNECT_WIFI_VER_1_1");
                startService(intent);
                bindService(intent,
                        mConnection,
                        BIND_AUTO_CREATE);
            } catch (java.lang.SecurityException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                P2PLog.e(TAG, "Package is: " + mCallingPackage);
                Toast toast = Toast.makeText(this, R.string.security_exception_toast, Toast.LENGTH_LONG);
                toast.show();
                finish();
            }

        } else {
            P2PLog.v(TAG, "Do not bind, already binded to service.");
        }
    }

    private void sendMessengerToBinder() {
        if (mBinder != null) {
            mMessenger = new Messenger(mBinder);
            Message msg = Message.obtain(null, 3, 0, 0);
            Messenger messenger = new Messenger(mHandler);
            msg.obj = messenger;
            MessageHelper.sendMessage(msg, mMessenger);
        } else {
            P2PLog.w(TAG, "Not connected to service, bind before sending message.");
        }
    }

    /**
     * Send message to the binder
     * @param what
     */
    private void sendMessageToBinder(int what) {
        if (mBinder != null) {
            mMessenger = new Messenger(mBinder);
            Message connectMessage = Message.obtain(null, what, 0, 0);
            switch (what) {
                case 1: // connect
                    mConnecting = true;
                    mConnected = false;
                    if (mDevInfo != null) {                      
                        connectMessage.obj = mDevInfo;
                        P2PLog.v(TAG, "Sending connect message with device info");
                    } else {
                        P2PLog.e(TAG, "Sending null device info");
                    }
                    break;
                case 3:
                    P2PLog.v(TAG, "Setting Messenger as null for service");
                    break;
                default:
                    break;
            }
            MessageHelper.sendMessage(connectMessage, mMessenger);
        } else {
            P2PLog.w(TAG, "Not connected to service, need to bind before sending message.");
            addToQueue(1);
        }
    }

    // Only one pending command is kept
    private void addToQueue(int command) {
        mPendingCommand = command;
    }

    /**
     * Send pending message if bind connection was not available 
     * and a message has come to send to the binder
     */
    private void sendFromQueue() {
        sendMessageToBinder(mPendingCommand);
    }

    /**
     * Launch the QR code capture activity to read the device info
     * shared from Writer to Reader
     */
    private void launchQRCaptureActivity() {
        P2PLog.v(TAG, "Launch QR Code Generator");
        Intent intent;
        String deviceName = Build.MODEL;
        if (map.containsKey(deviceName) && Build.VERSION.SDK_INT >= map.get(deviceName)) {
            intent = new Intent(this, CaptureActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setAction("com.google.zxing.client.android.SCAN");
        } else {
            intent = new Intent(this, com.google.zxing.motclient.android.CaptureActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setAction("com.google.zxing.client.android.YOUTUBE_SCAN");
        }
        startActivityForResult(intent, 2);
        mWaitingForResult = true;
    }
    
    private void onSettingsClicked() {
        //Launch Settings screen in Launcher
        Intent intent = new Intent("com.motorola.frictionless.intent.action.MANAGE_MIGRATE");
        intent.putExtra("migrate_state", "before");
        intent.putExtra("selected_method", 1);
        startActivityForResult(intent, 4);
    }

    /**
     * Install handler for callback messages from ReaderConnectionService.
     */
    protected static final class WiFiHandler extends Handler {

        WeakReference<WiFiConnectActivity> weakParent;

        WiFiHandler(WiFiConnectActivity wifiConnectActivity) {
            weakParent = new WeakReference<WiFiConnectActivity>(wifiConnectActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            WiFiConnectActivity parent = weakParent.get();
            if (parent != null) {
                switch (msg.what) {

                    case 1: // connection established
                        if (msg.obj != null) {
                            parent.mIPAddress = (String[]) msg.obj;
                            parent.mWifiSpeed = msg.arg1;
                            parent.hideProgress();
                            parent.mConnecting = false;
                            parent.mConnected = true;
                            parent.setResultAndFinish(1, RESULT_OK);
                        }
                        break;

                    case 2: // connection failed
                        if (msg.arg1 == 1){
                            P2PLog.e(TAG, "Unable to turn on the wifi, launch wifi settings ?");
                        }

                        P2PLog.w(TAG, "MSG_CONNECTION_FAILED");
                        parent.hideProgress();
                        parent.setResultAndFinish(2, 2);
                        break;

                    case 3: // disconnect done
                        P2PLog.d(TAG, "Disconnect Done");
                        parent.hideProgress();
                        if (!parent.mUseNFC) {
                            parent.setResultAndFinish(3, RESULT_CANCELED);
                        }
                        break;

                    case 4: // disconnect failed
                        if (msg.arg1 == 0) {
                            P2PLog.w(TAG, "Unable to disconnect, ARG_UNKNOWN_ERROR");
                        }
                        parent.hideProgress();
                        if (!parent.mUseNFC) {
                            parent.setResultAndFinish(4, 2);
                        }
                        break;

                    default:
                        P2PLog.v(TAG, "Handle message: " + msg.what);
                        super.handleMessage(msg);
                        break;
                }
            } else {
                P2PLog.e(TAG, "Parent is null");
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Callback once the binding is completed
     * Once bind is completed to the service message will be sent to the p2pbinder service
     */
    protected final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            P2PLog.v(TAG, "ReaderConnectionService :: onServiceConnected()");
            mBinder = service;
            sendMessengerToBinder();
            // Send message from pending queue
            sendFromQueue();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mMessenger = null;
            mBinder = null;
            P2PLog.v(TAG, "ReaderConnectionService :: onServiceDisconnected()");
        }
    };
    
    /**
     * Get the Device Info from the bundle.
     * @param intent for from which device info to be parsed.
     * @return String[]
     * Device information for the wireless connection, including
     * index 0 - WiFi SSID
     * index 1 - WiFi password
     */
    private String[] initDevInfoFromIntent(Intent intent) {
        String[] res = {
                intent.getStringExtra("EXTRA_STR_SSID"),
                intent.getStringExtra("EXTRA_STR_SSIDPASSWORD")
        };
        return res;
    }
    
    /**
     * Initialize pairing method via the given intent.
     * @param intent to check for the pairing method. 
     * @return int 
     * Connection mode, QR code by default
     * 0 = Connect via shared over NFC
     * 1 = Connect via shared over QR code
     * 2 = Connect via shared over Cloud Pairing
     */
    private int initPairingMethod(Intent intent) {
        // check what pairing method was requested
        int method;
        if (intent != null && intent.hasExtra("connection_method")) {
            method = intent.getIntExtra("connection_method", -1);
            if (method != 0
                         && method != 1
                         && method != 2) {
                // If we encounter a connection method we don't recognize, we're going to fall back on QR code pairing
                P2PLog.w(TAG, "Encountered an unsupported method type " + method + ". Falling back to QR code pairing");
                method = 1;
            } else if (method == 2) {
                // Ensure that the parameters we need to perform a cloud pairing were supplied.
                // If they were not, fall back to QR pairing
                if (!intent.hasExtra("EXTRA_STR_SSID") 
                    || !intent.hasExtra("EXTRA_STR_SSIDPASSWORD")) {
                    P2PLog.w(TAG, "Missing required parameters for cloud pairing. Falling back to QR code pairing");
                    method = 1;
                }
            }
        } else if (intent != null && mNfcHelper.isNfcIntent()) {
            method = 0;
        } else {
            // default to QR code pairing
            method = 1; 
        }
        return method;
    }
    
    /**
     * Handles the result of the QR code capture activity and of the settings screen.
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 2:
            mWaitingForResult = false;
            // Make sure the request was successful
            if (resultCode != RESULT_OK || data == null) {
                P2PLog.w(TAG, "Result not OK for QR");
                setResultAndFinish(5, RESULT_CANCELED);
                break;
            }
            Bundle result = data.getExtras();
            if (result == null) { // Shouldn't happen, but just in case...
                break;
            }
            int selectedPairingMethod = data.getIntExtra("connection_method", -1);
            int selectedTransferMethod = data.getIntExtra("selected_method", -1);
            if (selectedPairingMethod == 1) {
                P2PLog.v(TAG, "User changed connection Method to QR");
                mUseNFC = false;
                setQRDisplay();
                launchQRCaptureActivity();
            } else if (selectedPairingMethod == 0) {
                P2PLog.v(TAG, "User changed connection Method to NFC");
                mUseNFC = mNfcHelper.isDeviceNfcCapable();
                if (mUseNFC) {
                    setNFCDisplay();
                } else {
                    P2PLog.w(TAG, "But device is not NFC capable!");
                    setResultAndFinish(5, RESULT_CANCELED);
                }
            } else if (selectedTransferMethod == 2) {
                // user wanted to switch to writer mode.  Launch migration and finish this activity
            	P2PLog.v(TAG, "User changed transfer mode to Writer");
                Intent launchIntent = new Intent("com.motorola.frictionless.action.LAUNCH_MIGRATION");
                launchIntent.putExtra("EXTRA_ISFROM_SETUP", false);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);
                finish();
            } else { // (QR code pairing)
                // Retrieve the result
                //Get WiFi AP SSID and WiFi AP password from the QR code.
                String contents = result.getString("SCAN_RESULT");
                if (contents != null) {
                    P2PLog.v(TAG, "Received QR : " + contents);
                    if (contents.equals(URI_CHINA_STORELISTING)) {
                     // user must have scanned the wrong qr
                        P2PLog.v(TAG, "User scanned wrong QR");
                        showPromptToScanCorrectQR();
                    } else { // sender QR scanned, we are ok.
                        mDevInfo = contents.split(SEPERATOR);
                        showProgress();
                        sendMessageToBinder(1);
                    }
                }
            }
            break;
        case 4:
            if (resultCode != RESULT_OK || data == null) {
                break;
            }
            Bundle results = data.getExtras();
            if (results == null) { // Shouldn't happen, but just in case...
                break;
            }
            int selectedConnectMode = data.getIntExtra("connection_method", -1);
            int selectedTransMode = data.getIntExtra("selected_method", -1);
            if (selectedConnectMode == 1) {
                P2PLog.v(TAG, "User changed connection Method to QR");
                mUseNFC = false;
                setQRDisplay();
                launchQRCaptureActivity();
            } else if (selectedConnectMode == 0) {
                P2PLog.v(TAG, "User changed connection Method to NFC");
                mUseNFC = mNfcHelper.isDeviceNfcCapable();
                if (mUseNFC) {
                    setNFCDisplay();
                } else {
                    P2PLog.w(TAG, "But device is not NFC capable!");
                    setResultAndFinish(5, RESULT_CANCELED);
                }
            } else if (selectedTransMode == 2) {
                // user wanted to switch to writer mode.  Launch migration and finish this activity
                P2PLog.v(TAG, "User changed transfer mode to Writer");
                Intent launchIntent = new Intent("com.motorola.frictionless.action.LAUNCH_MIGRATION");
                launchIntent.putExtra("EXTRA_ISFROM_SETUP", false);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);
                finish();
            }
            
            break;
        default:
            P2PLog.v(TAG, "Request Code is different");
        }
    }

    /**
     * Broadcast receiver that disconnects and finishes this activity when
     * the current user is switched to the background
     */
    public class UserSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean userSentBackground = action.equals("android.intent.action.USER_BACKGROUND");
            if (userSentBackground) {
                P2PLog.d(TAG, "User switched account before Migration began. Stop P2PBinder");
                sendMessageToBinder(2);
                setResultAndFinish(2, 3);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.migrate_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean res = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_settings) {
            onSettingsClicked();
        } else if (itemId == R.id.menu_item_help) {
            onHelpClicked();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
    
    protected void onHelpClicked() {
        // open the help web page
        String helpUrl = "http://help.motorola.com/hc/apps/migrate";
        Locale locale = getResources().getConfiguration().locale;
        String localeStr = locale.toString().replace('_', '-').toLowerCase(locale);
        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                 PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                 if (pi != null) {
                     String verName = pi.versionName;
                     if(verName != null) {
                     helpUrl =  helpUrl + "/?av="  +  verName + "&hl=" +localeStr + "&m=" +
                     Uri.encode(Build.MODEL) + "&os=" + Uri.encode(Build.VERSION.RELEASE) + "&product="+ Uri.encode(Build.PRODUCT) + "&country="+ getCountry();
                     }
                 }
            } catch (PackageManager.NameNotFoundException e) {
                P2PLog.e(TAG,"NameNotFoundException getting package info! e=[" + e.getMessage() + "]");
            }
        }
        Uri url = Uri.parse(helpUrl);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, url);
        try {
           startActivity(launchBrowser);
        } catch (ActivityNotFoundException e) {
           P2PLog.e(TAG, e.getLocalizedMessage());
        }   
    }
    
    private String getCountry() {
        TelephonyManager tm = ((TelephonyManager)(this.getSystemService(TELEPHONY_SERVICE)));
        return (tm.getNetworkCountryIso() != null && tm.getNetworkCountryIso().length()>0)?tm.getNetworkCountryIso():
                (tm.getSimCountryIso() != null && tm.getSimCountryIso().length() > 0)?tm.getSimCountryIso():"Unknown";
    }
    
    private void showPromptToScanCorrectQR() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.wrong_qr_message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.scan, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setQRDisplay();
                    launchQRCaptureActivity();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();   
                }
            });  
            builder.show();
        }
    }
}
