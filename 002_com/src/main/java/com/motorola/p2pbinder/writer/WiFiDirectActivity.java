package com.motorola.p2pbinder.writer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;
import android.widget.ViewFlipper;

import com.motorola.p2pbinder.reader.MessageHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * This activity handles the NFC+QR part of the Frictionless feature. It binds to the service
 * com.motorola.p2pbinder.writer.WriterConnectionService and shares the Wi-Fi group information over NFC and QR code.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class WiFiDirectActivity extends Activity implements ActionMode.Callback {

    private static final String TAG = "WiFiDirectActivity: ";
    private static final String PROGRESS_TAG = "progress_dialog"; // Tag of the dialog for showing progress
    private static final String AP_DISCONNECT_TAG = "ap_disconnect_dialog"; // Tag of the dialog showing Ap Disconnect
    /**
     * Static, so the value outlives any single instance and is what NDEFCallback reads when a push
     * is requested. Example: SSID "DIRECT-ab", password "x1y2" and session "42" give
     * "DIRECT-ab;x1y2;42". It is null whenever the SSID or the password is missing, which
     * suppresses both the QR code and the NDEF message.
     */
    private static String mConnectivityData; // Connectivity data to be sent over NFC, of the form: SSID;Pass;SessionId
    private static final String SEPARATOR = ";"; // Special separator between SSID, Password and SessionId
    private static final int NONE = -1;// Special value for No Pending Command
    private static final int DEVICE_READY_VIEW = 1;
    private static final float DEFAULT_BRIGHTNESS = 0.7f;
    private static final int SDK_VESRION_L = 21;
    private static final String GOOGLE_PS_PACKAGE = "com.android.vending";
    private static final String FRICTIONLESS_PACKAGE_NAME = "com.motorola.migrate";
    private static final String URI_ANDROID_STORELISTING = "market://details?id=" + FRICTIONLESS_PACKAGE_NAME;
    private static final String URI_BROWSER_STORELISTING =
            "http://play.google.com/store/apps/details?id=" + FRICTIONLESS_PACKAGE_NAME;
    private static final String URI_CHINA_STORELISTING =
            "http://www.lenovomm.com/appstore/psl/com.motorola.migrate?cnum=88894";

    /**
     * The handler to receive messages
     */
    private WiFiHandler mHandler = new WiFiHandler(this);

    private static String mSsid; // SSID of the WiFi Group
    private static ImageView mBitImage;
    private static ImageView mApkBitImage;
    private static String mPass;
    /**
     * Static and only assigned when the launch intent carries "sessionId", so an intent without it
     * leaves the id from an earlier launch in this process in place.
     */
    private static String mSessionId = null; // Unique identifier to identify a migration session between two devices.

    private NfcAdapter mAdapter;
    private IBinder mBinder;
    private Messenger mMessenger = null;

    private boolean mInitialNFCState = false;
    private boolean mNFCStateChangeSuccess = false;
    private static final String P2PREADER_PACKAGE_NAME = "com.motorola.p2pbinder.reader";
    private static final String PACKAGE = "com.motorola.migrate";
    private NDEFCallback mNDEFCallback;

    //Name of the WriterConnectionService
    private final static String WRITER_SERVICE = "com.motorola.p2pbinder.writer.WriterConnectionService";
    //Timeout to the screen wake lock; 5 minutes represented in milliseconds
    private static final int WAKELOCK_SCREEN_TIMEOUT = 5 * 60 * 1000;

    /**
     * Holds one command only, so a later unsent command replaces an earlier one. It is reset to
     * NONE in onPause and onStop.
     */
    private int mPendingCommand = -1; // Pending command to be send after binding is complete

    private Toolbar mToolbar1, mToolbar2, mToolbar3, mToolbar4;

    // Power management for the screen wake lock
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mScreenWakeLock = null;

    // instance variable for controlling flow of execution.  If we are waiting for a result from a subactivity
    // we do not need to do the normal disconnect and resetresult and finish.
    private boolean mWaitingForResult = false;

    // Boolean variable to decide whether to show AP Disconnect dialog or not.
    private boolean mApDisconnectWasShown = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays registered for the whole
     * life of the instance, including while another activity covers it.
     */
    private UserSwitchReceiver mUserSwitchReceiver = new UserSwitchReceiver();

    /**
     * Receiver for Account switch. Will kill the P2PBinder Service in case user switches accounts
     * and goes to background.
     */
    public class UserSwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final boolean userSentBackground =
                    intent.getAction().equals(Intent.ACTION_USER_BACKGROUND);

            if (userSentBackground) {
                P2PLog.d(TAG, "User switched account before Migration began. Stop P2PBinder");
                // Send message to Binder to disconnect
                sendMessageToBinder(2);
                // Same result code and flag as the onStop teardown path.
                setResultAndFinish(3, 5);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if this app is a System app or an APK installed from Play Store.
        if(isGooglePSAvailable(this)){
            setContentView(R.layout.welcome_to_migrate);
        } else {
            setContentView(R.layout.welcome_to_migrate_china);
            generateApkQRImage();
        }

        createLToolbar();

        Intent i = getIntent();
        if (i.hasExtra("EXTRA_IS_SHOW_UPDATEAPP")) {
            boolean updateAppNeeded = i.getBooleanExtra("EXTRA_IS_SHOW_UPDATEAPP", false);
            if (updateAppNeeded) {
                P2PLog.d(TAG, "Showing link to update the app from play store");
                // Shows the update bar handled by onCreateActionMode and onActionItemClicked.
                startActionMode(this);
            }
        }

        // Retrieve the Session Id of the current session from the intent
        if (i.hasExtra("sessionId")) {
            mSessionId = i.getStringExtra("sessionId");
        } else {
            P2PLog.w(TAG, "Bundle does not contain sessionId.");
        }

        // Loads the reflected NFC methods before onResume looks up "enable" and onPause looks up
        // "disable".
        P2PInternalApiLoader.loadAllMethodsAndFields();

        mAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mAdapter != null) {
            mNDEFCallback = new NDEFCallback(this);
            // Callbacks are registered only when the device has an NFC adapter. Without one, only
            // the QR code carries the connection data.
            mAdapter.setOnNdefPushCompleteCallback(mNDEFCallback, this);
            mAdapter.setNdefPushMessageCallback(mNDEFCallback, this);
        } else {
            P2PLog.w(TAG, "Device is not NFC enabled");
        }
        // Initialize the PowerManager
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // The wake lock that will is acquired to keep the screen on while on the QR screen.
        // But it is released in onPause() so the screen can be turned off after migration
        // (or cancellation).
        mScreenWakeLock = mPowerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE,
                TAG + "Screen");
        // Not reference counted, so the single release() in onPause undoes however many acquire()
        // calls onResume made.
        mScreenWakeLock.setReferenceCounted(false);

        IntentFilter intentFilter= new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        registerReceiver(mUserSwitchReceiver, intentFilter);
        P2PLog.v(TAG, "Register user switch receiver");
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();

        P2PLog.v(TAG, "onResume");
        if (mAdapter != null) {
            // Remembered so that onPause turns NFC back off only when this activity was the one
            // that turned it on.
            mInitialNFCState = mAdapter.isEnabled();
            if (!mInitialNFCState) {
                mNFCStateChangeSuccess = false;
                Pair<Class, Method> mPair = P2PInternalApiLoader.getMethod("enable");
                if (mPair != null) {
                    Method methodToInvoke = (Method) mPair.second;
                    try {
                        // The reflected call returns whether enabling worked. Any reflection
                        // failure leaves mNFCStateChangeSuccess false, and onPause then leaves NFC
                        // alone.
                        mNFCStateChangeSuccess = (Boolean) methodToInvoke.invoke(mAdapter);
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
                    P2PLog.w(TAG, "Method not found in list: " + "enable");
                }
                if (!mNFCStateChangeSuccess) {
                    P2PLog.e(TAG, "Unable to turn on NFC");
                }
            }
        }

        /*
         * In this section, we set the display configurations for various elements of our GUI here
         */
        setDisplay();

        // Keep the screen on while the QR/NFC screen is shown.
        mScreenWakeLock.acquire(WAKELOCK_SCREEN_TIMEOUT);
        // The lock is acquired with a 5 * 60 * 1000 = 300000 ms timeout, so the screen is released
        // after five minutes even if onPause never comes. The display is set up before group
        // creation so that mBitImage exists when the reply arrives. Because binding is
        // asynchronous, command 1 usually finds mBinder null on the first resume. It is then
        // parked in mPendingCommand and sent from onServiceConnected.
        P2PLog.v(TAG, "Acquired screen lock");

        //bind to the service
        bindToService();

        // Send message to Binder to show creation of group message and create group
        sendMessageToBinder(1);
    }

    private void setDisplay() {
        mBitImage = (ImageView) findViewById(R.id.qr_image_id);
        TextView tview =
                (TextView) findViewById(R.id.china_body_head_prepare_reader_tview);
        if (tview != null) {
            tview.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    // On L we do not need the next and prev button anymore since we added the Toolbar with overflow menu.
    private void createLToolbar() {
        if (isAndroidLCompatible()) {
            mToolbar1 = (Toolbar) findViewById(R.id.toolbar1);
            inflateToolbarMenu(mToolbar1);
            mToolbar2 = (Toolbar) findViewById(R.id.toolbar2);
            inflateToolbarMenu(mToolbar2);
            if (!isGooglePSAvailable(this)) {
                mToolbar3 = (Toolbar) findViewById(R.id.toolbar3);
                inflateToolbarMenu(mToolbar3);
                mToolbar4 = (Toolbar) findViewById(R.id.toolbar4);
                inflateToolbarMenu(mToolbar4);
            }
        }
    }

    /**
     * Called when the system is about to start resuming another activity.
     * onResume of next activity will be called after this.
     */
    @Override
    protected void onPause() {
        super.onPause();

        P2PLog.v(TAG, "onPause");

        hideProgress();

        // Reset the pending command
        mPendingCommand = NONE;

        // Reverses the enable done in onResume. This only happens when NFC was off at resume time
        // and the enable call reported success.
        if (!mInitialNFCState && mNFCStateChangeSuccess) {
            boolean successNFCDisabled = false;
            Pair<Class, Method> mPair = P2PInternalApiLoader.getMethod("disable");
            if (mPair != null) {
                Method methodToInvoke = (Method) mPair.second;
                try {
                    successNFCDisabled = (Boolean) methodToInvoke.invoke(mAdapter);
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
                P2PLog.w(TAG, "Method not found in list: " + "enable");
            }
            if (!successNFCDisabled) {
                P2PLog.e(TAG, "Unable to turn on NFC");
            }
        }

        // Release Wake Lock that will keep the Screen on while we are still in QR/NFC Screen
        mScreenWakeLock.release();
        P2PLog.v(TAG, "Released screen lock");
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been resumed and is
     * now in the foreground, or this activity is being destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        P2PLog.v(TAG, "onStop");

        // We will only do the following if we are not returning from another activity.
        // if the flag mWaitingForResult is true, it means we are returning from another activity
        // so we do not need to disconnect and setResultAndFinish.
        if (!isFinishing() && !mWaitingForResult) {
            // Send message to disconnect service
            P2PLog.v(TAG, "onStop() and not finishing, disconnect, setResult, finish");
            // Leaving the screen without finishing, and without waiting on the settings activity,
            // tears the group down. It sends disconnect (2), then result code 3 with flag 5.
            // mWaitingForResult, set in onSettingsClicked, keeps this from firing while the
            // settings screen covers this one.
            Toast.makeText(this, R.string.disconnecting_toast, Toast.LENGTH_SHORT).show();
            sendMessageToBinder(2);
            setResultAndFinish(3, 5);
        }

        // Unbind from service
        if (mBinder != null && mConnection != null) {
            // Clearing mBinder makes the next onResume bind again and queue commands until the
            // connection comes back.
            P2PLog.v(TAG, "Un binding to service");
            unbindService(mConnection);
            mBinder = null;
        } else {
            P2PLog.e(TAG, "Service object is null");
        }

        // Reset the pending command
        mPendingCommand = NONE;
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        P2PLog.v(TAG, "onDestroy");
        unregisterReceiver(mUserSwitchReceiver);
        P2PLog.v(TAG, "Unregister user switch receiver");
    }

    /**
     * Entry point for a layout click handler. It behaves exactly like the hardware back key.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        P2PLog.v(TAG, "onBackPressed");
        Toast.makeText(this, R.string.disconnecting_toast, Toast.LENGTH_SHORT).show();
        sendMessageToBinder(2);
        // Back always disconnects first and reports RESULT_CANCELED with flag 5.
        setResultAndFinish(RESULT_CANCELED, 5);
    }

    /**
     * super is not called, so neither view state nor the dialog fragments are carried over to a
     * recreated instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved
    }

    /**
     * Displays the migrate_menu when the menu button is pressed. The menu contains the options
     * to open the settings and launch the help webpage.
     *
     * @param menu The menu to use.
     *
     * @return boolean if the menu needs to be displayed or not.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On API 21 and above the same menu is inflated into the toolbars by createLToolbar, so it
        // is not added here.
        if (!isAndroidLCompatible()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.migrate_menu, menu);
        }
        //return true so that the menu is shown, return false if you don't want to show the options menu
        return true;
    }

    /**
     * Detect when an option is selected in the menu.
     *
     * @param item The menu item that was selected
     *
     * @return boolean Returns false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = false;

        switch (item.getItemId()) {
            case R.id.menu_item_settings:
                onSettingsClicked();
                isProcessed = true;
                break;
            case R.id.menu_item_help:
                onHelpClicked();
                isProcessed = true;
                break;
            default:
                isProcessed = super.onOptionsItemSelected(item);
                break;
        }
        return isProcessed;
    }

    /**
     * Launches the migrate help web page.
     */
    protected void onHelpClicked() {
        String helpUrl = "http://help.example/hc/apps/migrate";

        // Varoius locale related strings.
        Locale locale = getResources().getConfiguration().locale;
        String localeStr = locale.toString();
        if (localeStr != null) {
            // For example, locale "en_US" becomes "en-us".
            localeStr = localeStr.replace('_', '-').toLowerCase(locale);
        }
        String verName = null;

        // Current versionName.
        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                if (pi != null) {
                    verName = pi.versionName;
                    if (verName != null) {
                        // Query parameters are only appended when a versionName is known.
                        // Otherwise the bare help URL is opened. The hl value is not URI-encoded,
                        // unlike model, OS and product.
                        helpUrl += "/?" + "av=" + verName;
                        helpUrl += "&hl=" + localeStr;
                        helpUrl += "&m=" + Uri.encode(Build.MODEL);
                        helpUrl += "&os=" + Uri.encode(Build.VERSION.RELEASE);
                        helpUrl += "&product=" + Uri.encode(Build.PRODUCT);
                        helpUrl += "&country=" + getCountry();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                P2PLog.e(TAG, "NameNotFoundException getting package info! e=[" + e.getMessage() + "]");
            }
        }

        Uri url = Uri.parse(helpUrl);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, url);
        try {
            // Without a browser the click is only logged.
            startActivity(launchBrowser);
        } catch (ActivityNotFoundException e) {
            P2PLog.e(TAG, e.getLocalizedMessage());
        }
    }

    private String getCountry() {
        String country = "Unknown";
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Network country comes first, then SIM country, then "Unknown". An empty string counts as
        // missing.
        if (tm.getNetworkCountryIso() != null && tm.getNetworkCountryIso().length() > 0)
            country = tm.getNetworkCountryIso();
        else if (tm.getSimCountryIso() != null && tm.getSimCountryIso().length() > 0)
            country = tm.getSimCountryIso();

        return country;
    }

    /**
     * Detect when preference button is clicked. If clicked, take the user to the migrate settings.
     */
    private void onSettingsClicked() {
        P2PLog.v(TAG, "onSettingsClicked");
        Intent i = new Intent("com.motorola.frictionless.intent.action.MANAGE_MIGRATE");
        i.putExtra("migrate_state", "before");
        // Request code 4 is what onActivityResult matches to handle the settings result.
        i.putExtra("selected_method", 2);

        // remember that we started an activity so our activity won't be destroyed while this
        // other activity is resumed.
        // Be sure to set/reset this flag to false somewhere if and only if we have not invoked the
        // sendMessage(MSG_DISCONNECT) because we do not want to disconnect the wifi.
        startActivityForResult(i, 4);
        // Set right after starting the settings activity so the onStop that follows does not
        // disconnect and finish.
        mWaitingForResult = true;
    }

    /**
     * Parse the bundle which is returned from the {@link WriterConnectionService}
     *
     * @param data Bundle data to be parsed
     */
    private void parseBundle(Bundle data) {
        // Only the credentials come from the service. The session id comes from the launch intent
        // and is appended only when present, for example "ssid;pass" without it and "ssid;pass;id"
        // with it.
        mSsid = data.getString("ssid");
        mPass = data.getString("passwd");

        if (mSessionId != null) {
            mConnectivityData = mSsid + SEPARATOR + mPass + SEPARATOR + mSessionId;
        } else {
            mConnectivityData = mSsid + SEPARATOR + mPass;
        }

        // These null checks run after the string is built, because concatenation would otherwise
        // turn a null into the text "null".
        if (mSsid == null) {
            mConnectivityData = null;
            P2PLog.w(TAG, "SSID is null");
        }
        if (mPass == null) {
            mConnectivityData = null;
            P2PLog.w(TAG, "Password is null");
        }
    }

    /**
     * Set the result to be sent back to calling activity and finish.
     *
     * @param resultCode Resulting code
     * @param resultFlag flag containing transfer method or error
     */
    public void setResultAndFinish(int resultCode, int resultFlag) {
        Intent result = new Intent();
        result.putExtra("resultflag", resultFlag);
        // Only flag 4 (peer connected) returns the credentials to the caller.
        if (resultFlag == 4) {
            result.putExtra("ssid", mSsid);
            result.putExtra("passwd", mPass);
        }

        // When embedded in a parent activity, the result must go through the parent to reach the
        // caller.
        if (getParent() == null) {
            setResult(resultCode, result);
        } else {
            getParent().setResult(resultCode, result);
        }
        finish();
    }

    /**
     * Generates the QR code from the combination of SSID/Password and sets it in the ImageView on
     * the GUI.
     */
    private void generateQRImage() {
        // A QR code is shown only after parseBundle has produced complete data.
        if ((mConnectivityData) != null) {
            Bitmap bitmap = QRHelper.generateQR(this, mConnectivityData);
            mBitImage.setVisibility(View.VISIBLE);
            mBitImage.setAlpha(getQRAlpha());
            mBitImage.setImageBitmap(bitmap);
            P2PLog.v(TAG, "SSID:" + mSsid);
            P2PLog.v(TAG, "Width=" + mBitImage.getWidth() + "Height=" + mBitImage.getHeight());
        } else {
            P2PLog.w(TAG, "Cannot generate QR image, SSID/PASS is null");
        }
    }

    private void generateApkQRImage() {
        Bitmap bitmap = QRHelper.generateQR(this, URI_CHINA_STORELISTING);
        mApkBitImage = (ImageView) findViewById(R.id.china_qr_image_id);
        mApkBitImage.setVisibility(View.VISIBLE);
        mApkBitImage.setAlpha(getQRAlpha());
        mApkBitImage.setImageBitmap(bitmap);
        P2PLog.v(TAG, "Width=" + mApkBitImage.getWidth() + "Height=" + mApkBitImage.getHeight());
    }

    /**
     * SCREEN_BRIGHTNESS is on the 0..255 scale. A darker screen gets a more opaque QR code, for
     * example 60 -> 1.0, 100 -> 0.8, 150 -> 0.7 and 220 -> 0.6. If the setting is missing, 0.7 is
     * used.
     */
    private float getQRAlpha() {
        float desiredBrightnessValue = DEFAULT_BRIGHTNESS;

        try {
            int curBrightnessValue = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);

            P2PLog.v(TAG, "Brightness: " + Float.toString(curBrightnessValue));

            if (curBrightnessValue < 80) {
                desiredBrightnessValue = 1.0f;
            } else if (curBrightnessValue < 125) {
                desiredBrightnessValue = 0.8f;
            } else if (curBrightnessValue < 200) {
                desiredBrightnessValue = DEFAULT_BRIGHTNESS;
            } else { // (curBrightnessValue >= 200)
                desiredBrightnessValue = 0.6f;
            }

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return desiredBrightnessValue;
    }

    /**
     * Send a message to the service
     *
     * @param what Message to be sent to the service
     */
    public void sendMessageToBinder(int what) {
        // A fresh Messenger is wrapped around the binder on each call. Command 1 (create group)
        // also shows the progress dialog, which any reply from the service hides again.
        if (mBinder != null) {
            mMessenger = new Messenger(mBinder);
            switch (what) {
                case 1 : P2PLog.v(TAG,"Sending Create Wifi Group Message");
                    showProgress();
                    break;
            }

            MessageHelper.sendMessage(what, mMessenger);
        } else {
            P2PLog.w(TAG, "Not connected to service; bind before sending message.");
            // Not bound yet, so the command waits for onServiceConnected.
            mPendingCommand = what;
        }
    }

    /**
     * Send the handler to receive messages. This needs to be sent to the service so that
     * the messages can be passed back to the UI
     */
    private void sendMessengerToBinder() {
        if (mBinder != null) {
            mMessenger = new Messenger(mBinder);

            // Message what=3 carries the reply Messenger in obj. The service needs it before it
            // can report anything back to WiFiHandler.
            Message messengerMsg =  Message.obtain(null, 3, 0, 0);
            Messenger messenger = new Messenger(mHandler);
            messengerMsg.obj = messenger;

            MessageHelper.sendMessage(messengerMsg, mMessenger);

        } else {
            P2PLog.w(TAG, "Not connected to service, bind before sending message.");
        }
    }

    /**
     * Setup and bind to {@link WriterConnectionService}
     */
    private void bindToService() {
        if (mBinder == null) {
            P2PLog.v(TAG, "Bind to service");
            Intent serviceIntent = new Intent();
            // An explicit component plus a versioned action selects the writer service in the
            // other package.
            serviceIntent.setComponent(new ComponentName(PACKAGE, WRITER_SERVICE));
            serviceIntent.setAction("com.motorola.p2pbinder.writer.intent.action.CONNECT_WIFI_VER_1_1");
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            P2PLog.d(TAG, "Do not bind, already binded to service.");
        }
    }

    // Implementation of the Service Connection with the Writer Binder.
    // Methods are called when binding to and unbinding from the service.
    // It contains a mechanism to send a pending command if the passed command was sent before
    // binding to the service finished.
    protected final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the binder used to talk to the service.
            mBinder = service;
            P2PLog.v(TAG, "Connected to Service");

            // Send the Messenger
            sendMessengerToBinder();

            // Runs after the reply Messenger is sent, so the service can already answer the
            // replayed command.
            if (mPendingCommand != NONE) {
                sendMessageToBinder(mPendingCommand);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBinder = null;

            P2PLog.v(TAG, "Disconnected from Service");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // We are no longer waiting for a result from a subactivity.
        mWaitingForResult = false;

        if (requestCode == 2) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                P2PLog.v(TAG, "Use NFC ?" + bundle.getBoolean("usenfc"));
            }
        } else if (requestCode == 4) {
            // The settings screen returned OK, so the current group is dropped first. If bit 1 is
            // set in the returned method, the reader is launched in a new, cleared task and this
            // screen finishes. The default of 4 has bit 1 clear, so nothing is launched.
            if (resultCode == RESULT_OK) {
                sendMessageToBinder(2);

                int tMethod = data.getIntExtra("selected_method", 4);
                if ((tMethod & 1) != 0) {
                    Intent i = new Intent("com.motorola.fslibrary.reader.ACTION_LAUNCHREADER_VER_1_1");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    /**
     * Handles the event when the "Next" button is clicked.
     */
    public void onNextClicked(View v) {
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.next_viewflipper);
        viewFlipper.setInAnimation(this, R.anim.slide_in_right);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
        // Stops at the last page without wrapping around. onPreviousClicked stops at the first
        // page the same way.
        if(viewFlipper.getDisplayedChild() < (viewFlipper.getChildCount() - 1))
            viewFlipper.showNext(); // shows next view in the flipper
    }

    /**
     * Handles when the "Previous" button is clicked.
     */
    public void onPreviousClicked(View v) {
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.next_viewflipper);
        viewFlipper.setInAnimation(this, android.R.anim.slide_in_left);
        viewFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
        if(viewFlipper.getDisplayedChild() > 0)
            viewFlipper.showPrevious(); //shows previous view in the flipper
    }

    /**
     * Show a progress dialog on current screen
     */
    public void showProgress() {
        P2PLog.v(TAG, "Show Progress");

        FragmentManager fragmentMngr = getFragmentManager();
        ConnectionProgressFragment progressFrag = (ConnectionProgressFragment) fragmentMngr.findFragmentByTag(PROGRESS_TAG);

        if (progressFrag != null) {
            P2PLog.v(TAG, "found existing progress dialog, dismissing it");
            // Dismissing first keeps at most one dialog under the tag. dismissAllowingStateLoss is
            // used because this can run after state has been saved.
            progressFrag.dismissAllowingStateLoss();
        }

        // Only show the dialog while the activity is not finishing.
        if (!isFinishing()) {
            progressFrag = new ConnectionProgressFragment();
            progressFrag.show(fragmentMngr, PROGRESS_TAG);
        }
    }


    /**
     * Hide the progress dialog on the UI
     */
    public void hideProgress() {
        P2PLog.v(TAG, "Hide Progress");

        ConnectionProgressFragment progressFrag = (ConnectionProgressFragment) getFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (progressFrag != null) {
            progressFrag.dismissAllowingStateLoss();
        }
    }

    public void mccContinueClicked() {
        P2PLog.v(TAG, "mccContinueClicked()");
        // Command 4 tells the service to go ahead despite the required AP disconnect.
        sendMessageToBinder(4);
    }

    public void mccCancelMigrate() {
        P2PLog.v(TAG, "dialog cancelled, set result and finish");
        Toast.makeText(this, R.string.disconnecting_toast, Toast.LENGTH_SHORT).show();
        sendMessageToBinder(2);
        setResultAndFinish(RESULT_CANCELED, 5);
    }

    /**
     * Show the Ap Disconnect Dialog.
     */
    public void showApDisconnect() {
        P2PLog.v(TAG, "Show ap disconnect dialog");

        FragmentManager fragmentMngr = getFragmentManager();
        ApDisconnectFragment progressFrag = (ApDisconnectFragment) fragmentMngr
                .findFragmentByTag(AP_DISCONNECT_TAG);
        if (progressFrag != null) {
            P2PLog.v(TAG, "found existing ap disconnect dialog, dismissing it");
            progressFrag.dismissAllowingStateLoss();
        }

        if (!isFinishing()) {
            progressFrag = new ApDisconnectFragment();
            progressFrag.show(fragmentMngr, AP_DISCONNECT_TAG);
        }
    }

    /**
     * Hide Ap Disconnect Dialog on the UI
     */
    public void hideApDisconnect() {
        P2PLog.v(TAG, "hideApDisconnect");

        ApDisconnectFragment adf = (ApDisconnectFragment) getFragmentManager()
                .findFragmentByTag(AP_DISCONNECT_TAG);
        if (adf != null) {
            adf.dismissAllowingStateLoss();
        }
    }

    /**
     * Ap Disconnect Dialog
     */
    public static class ApDisconnectFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction

            AlertDialog mcc_unsupp_dialog =
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.mcc_unsupported_title)
                    .setMessage(R.string.mcc_unsupported_message)
                    .setPositiveButton(R.string.mcc_continue,
                            new DialogInterface.OnClickListener() {
                                // Also records the choice, so a later message 7 continues without
                                // asking again.
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ((WiFiDirectActivity) getActivity()).mccContinueClicked();
                                    ((WiFiDirectActivity) getActivity()).mApDisconnectWasShown =
                                            true;
                                }
                            }
                    )
                    .setNegativeButton(R.string.later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // cancel() triggers onCancel below, so "later" ends the migration just
                            // like cancelling the dialog.
                            dialog.cancel();
                        }
                    }
            )
            .setCancelable(true)
            .create();
            // Tapping outside does nothing. Only the buttons or back close the dialog, and back
            // also runs onCancel.
            mcc_unsupp_dialog.setCanceledOnTouchOutside(false);
            return mcc_unsupp_dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            ((WiFiDirectActivity) getActivity()).mccCancelMigrate();
        }
    }

    /**
     * Fragment for creating the Progress Dialog and setting its properties.
     * Creates an indeterminate progress dialog which can be cancelled by back key press.
     * The search key is consumed; other key presses are passed on.
     */
    public static class ConnectionProgressFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            P2PLog.v(TAG, "Creating progress dialog");
            final ProgressDialog progDialog = new ProgressDialog(getActivity());
            progDialog.setMessage(getResources().getString(R.string.writer_creating_message));
            progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDialog.setIndeterminate(true);
            progDialog.setMax(100);
            progDialog.setCancelable(true);
            // Hide the progress number and percentage
            try {
                // Null formats hide the "n/100" and percent labels. The catch keeps dialog
                // creation going if the platform rejects a null format.
                progDialog.setProgressNumberFormat(null);
                progDialog.setProgressPercentFormat(null);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            progDialog.setCanceledOnTouchOutside(false);
            progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    boolean retval = true;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_SEARCH : //consume search key
                            break;

                        case KeyEvent.KEYCODE_BACK: // abort back key
                            // Acting only on ACTION_DOWN makes one key press trigger a single
                            // disconnect. Back here reports flag 2, unlike flag 5 on the other
                            // cancel paths.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                P2PLog.w(TAG, "Disconnecting, back key pressed.");
                                progDialog.setMessage(getResources().getString(R.string.cancelling_message));
                                localSendMessageToBinder(2);
                                localSetResultAndFinish(Activity.RESULT_CANCELED, 2);
                            }
                            break;
                        default :
                            // Let all other key presses through
                            retval = false;
                            break;
                    }
                    return retval;
                }
            });

            return progDialog;
        }

        private void localSendMessageToBinder(int msg) {
            ((WiFiDirectActivity) getActivity()).sendMessageToBinder(msg);
        }

        private void localSetResultAndFinish(int resCode, int resFlag) {
            ((WiFiDirectActivity) getActivity()).setResultAndFinish(resCode, resFlag);
        }

        @Override
        public void onSaveInstanceState(Bundle state) {
            // Don't save it. Progress dialogs can not be revived.
        }
    }

    /**
     * The Service's messages are handled here. The binder sends different messages to the UI.
     * The UI acts accordingly to the different Messages.
     */
    protected static final class WiFiHandler extends Handler {
        /**
         * The service holds this handler through the Messenger. A weak reference lets the activity
         * be collected, and replies that arrive after that are dropped.
         */
        WeakReference<WiFiDirectActivity> weakParent;

        WiFiHandler(WiFiDirectActivity a) {
            weakParent = new WeakReference<WiFiDirectActivity>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            WiFiDirectActivity parent = weakParent.get();
            if (parent == null) {
                return;
            }

            P2PLog.v(TAG, "Received Message :" + msg.what);

            // Any reply from the service ends the "creating" progress dialog.
            parent.hideProgress();

            switch (msg.what) {
                case 1 :
                    P2PLog.v(TAG, "\t: MSG_WIFI_GROUP_CREATED");
                    Bundle data = msg.getData();
                    if (data != null) {
                        // Group created: the credentials are stored, then turned into the QR code.
                        // The NDEF payload is rebuilt from the same data on the next push.
                        parent.parseBundle(data);
                        parent.generateQRImage();
                    }
                    break;
                case 2 :
                    P2PLog.w(TAG, "\t: MSG_WIFI_GROUP_CREATION_FAILED");
                    // Creation failed reports result code 2 with flag 2. A peer disconnect below
                    // reports result code 2 with flag 6.
                    parent.setResultAndFinish(2, 2);
                    break;
                case 4 :
                    P2PLog.v(TAG, "\t: MSG_PEER_CONNECTED");
                    parent.setResultAndFinish(RESULT_OK, 4);
                    break;
                case 6 :
                    P2PLog.v(TAG, "\t: MSG_PEER_DISCONNECTED");
                    parent.setResultAndFinish(2, 6);
                    break;
                case 7:
                    P2PLog.v(TAG, "\t: MSG_AP_DISCONNECT_REQUIRED");
                    // The dialog is shown only until the user has chosen to continue once. After
                    // that, command 4 is sent directly.
                    if (parent.mApDisconnectWasShown) {
                        parent.sendMessageToBinder(4);
                    } else {
                        parent.showApDisconnect();
                    }
                    break;
                default :
                    super.handleMessage(msg);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected final class NDEFCallback
    implements NfcAdapter.OnNdefPushCompleteCallback, NfcAdapter.CreateNdefMessageCallback {

        WeakReference<WiFiDirectActivity> weakParent;

        NDEFCallback(WiFiDirectActivity a) {
            weakParent = new WeakReference<WiFiDirectActivity>(a);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public NdefMessage createNdefMessage(NfcEvent event) {
            WiFiDirectActivity parent = weakParent.get();
            NdefMessage msg = null;
            P2PLog.v(TAG, "Creating NDEF Message");
            // Returning null pushes nothing. This happens when the activity is gone or no group
            // data exists yet.
            if (parent != null) {

                if (mConnectivityData != null) {
                    // The MIME record carrying the connection string comes first, followed by two
                    // application records for the receiving packages. The bytes use the platform
                    // default charset.
                    NdefRecord appUriRec = NdefRecord.createMime("application/com.motorola.p2pbinder", mConnectivityData.getBytes());
                    NdefRecord frictionlessApp = NdefRecord.createApplicationRecord(FRICTIONLESS_PACKAGE_NAME);
                    NdefRecord p2pApp = NdefRecord.createApplicationRecord(P2PREADER_PACKAGE_NAME);
                    NdefRecord[] recs = new NdefRecord[]{appUriRec, frictionlessApp, p2pApp};
                    msg = new NdefMessage(recs);
                    P2PLog.v(TAG, "Ready to send NFC TAG.");
                } else {
                    P2PLog.d(TAG, "Unable to create NDEF, data is null.");
                }
            }
            return msg;
        }

        @Override
        public void onNdefPushComplete(NfcEvent event) {
            P2PLog.d(TAG, "onNdefPushComplete()");
        }
    };

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean res = false;
        if (item.getItemId() == R.id.menu_update) {
            try {
                // Tries the store app first and falls back to the web listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URI_ANDROID_STORELISTING)));
            } catch (ActivityNotFoundException e) {
                P2PLog.w(TAG, "Unable to open Play store. Falling back to opening browser");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URI_BROWSER_STORELISTING)));
            }
            res = true;
        }

        return res;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        boolean res = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_updateapp, menu);
            mode.setTitle(R.string.updateapp);
            res = true;
        }
        return res;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Nothing in the menu changes after creation, so false is returned.
        return false;
    }

    /**
     * Check to see device is ANdroid L compatible
     *
     * @return True if device is corresponding API level, otherwise false.
     */
    public static boolean isAndroidLCompatible() {
        // 21 is the Lollipop API level.
        return (Build.VERSION.SDK_INT >= SDK_VESRION_L);
    }

    /**
     * Check Google Play Store exist in device.
     */
    public static boolean isGooglePSAvailable(Context context) {
        return isSystemPackage(context, GOOGLE_PS_PACKAGE);
    }

    /**
     * Check if a package is system package.
     * @param context used to get package manager
     * @param packageName of the package to check
     * @return true if it is a system package, otherwise false
     */
    private static boolean isSystemPackage(Context context, String packageName) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();

        if (pm != null) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName , 0);

                if (info != null) {
                    // Missing packages throw inside getApplicationInfo, land in the catch, and
                    // yield false.
                    result = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true : false;
                }
            } catch (Exception e) {
                P2PLog.e(TAG, "Exception getting package info! e=[" + e.getMessage() + "]");
            }
        }
        return result;
    }

    private void inflateToolbarMenu(Toolbar toolbar) {
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.migrate_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Settings and help are consumed here. Other items are left for default
                    // handling.
                    boolean isProcessed = true;

                    switch (item.getItemId()) {
                        case R.id.menu_item_settings:
                            onSettingsClicked();
                            break;
                        case R.id.menu_item_help:
                            onHelpClicked();
                            break;
                        default:
                            isProcessed = false;
                            break;
                    }
                    return isProcessed;
                }
            });
        }
    }

    /**
     * Handles the events when "Press here to ..." text is clicked. It jumps to the third page of the flipper.
     */
    public void onClickPressHere(View v) {
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.next_viewflipper);
        // Index 2 is the third page, so the flipper must hold at least three children.
        viewFlipper.setDisplayedChild(2);
    }
}
