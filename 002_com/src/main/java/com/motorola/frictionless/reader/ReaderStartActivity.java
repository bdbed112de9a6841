/*
 * Start screen of the receiving ("reader") side of a migration: it binds to a Wi-Fi connection
 * service, starts the pairing activity and, once pairing returns an IP address, hands off to the
 * transfer activity. The service connection first hands this activity's Messenger to the service
 * and then requests device info; replies arrive in ServiceHandler, which may ask the service to
 * switch the Wi-Fi band to Auto and stores the outcome in static fields and shared preferences.
 * onActivityResult routes results by request code: 1 for pairing and 2 for settings. A separate
 * Play store version check reports back through the PlayHelper callbacks and offers an update
 * action or dialog.
 */
package com.motorola.frictionless.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.motorola.frictionless.common.Constants;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.FSDialogFactory;
import com.motorola.frictionless.common.PlayHelper;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.ReaderSessionAnalytics;
import com.motorola.migrate.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;

public class ReaderStartActivity extends FSBaseActivity implements PlayHelper.AppInfoCallback {

    static final String TAG =  FLSUtils.SummaryTag.FS_Rdr.prefix("RdrStart");
    /**
     * Dual-band support reported by the service (arg1 of message 5); -1 means no report yet. It is
     * static, so it outlives this activity instance and is read later when the transfer activity
     * is launched.
     */
    static int mDualBand = -1;
    /**
     * Current Wi-Fi band from the service (arg2 of message 5), set to 0 after a successful switch
     * to Auto; -1 means unknown.
     */
    static int mWifiFreq = -1;
    /**
     * Receives the service's replies; a Messenger wrapping it is sent to the service as the reply
     * channel.
     */
    private Handler mHandler = new ServiceHandler(this);
    /**
     * Outgoing channel to the service, built from the binder in sendMessengerToBinder and cleared
     * on disconnect; while it is null, sendMessage only logs.
     */
    private Messenger mMessenger;
    private IBinder mBinder;

    /**
     * Connection callbacks for ReaderConnectionService; when connected, the reply Messenger must
     * be registered before the device-info request so the service has somewhere to answer.
     */
    protected final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            FLSUtils.i(TAG, "ReaderConnectionService :: onServiceConnected()");
            // The binder must be stored first, because sendMessengerToBinder does nothing without
            // it.
            mBinder = iBinder;
            mWiFiConnServiceBound = true;
            sendMessengerToBinder();
            // request device info from the service
            sendMessage(4, -1,
                    mMessenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing both references makes later sends log "Messenger Null", and lets
            // startAndBindWiFiService bind again.
            mMessenger = null;
            mBinder = null;
            FLSUtils.i(TAG, "ReaderConnectionService :: onServiceDisconnected()");
        }
    };

    private PlayHelper mPlayHelper;
    /**
     * Guards unbindWiFiConnectionService so unbindService runs at most once per successful
     * connection.
     */
    private boolean mWiFiConnServiceBound = false;

    /**
     * Current state of the logging menu toggle, written to preferences by onLogClicked.
     */
    private boolean NEED_LOG = false;
    private boolean LOGS_OFF = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // logging is off at start
        saveLogsPref(false );

        Intent myIntent = getIntent();

        if (myIntent != null) {
            int flags = myIntent.getFlags();
            // If the launch intent carries neither RESET_TASK_IF_NEEDED nor NEW_TASK (for example
            // flags = 0), the activity relaunches itself with the same flags plus
            // RESET_TASK_IF_NEEDED and finishes, so the rest of setup only runs in the relaunched
            // instance.
            if (Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED != (flags & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    && Intent.FLAG_ACTIVITY_NEW_TASK != (flags & Intent.FLAG_ACTIVITY_NEW_TASK)) {
                Intent i = new Intent(this, ReaderStartActivity.class);
                i.setFlags(flags);
                i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(i);
                finish();
                return;
            }
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel all previous notifications
        notificationManager.cancelAll();

        setContentView(R.layout.activity_reader_start);

        //Check if old reader apk exists
        File readerapk = new File("/system/app/P2PReader.apk");
        // A reader APK at this system path means a second copy is installed; the dialog's OK
        // button starts uninstalling it and then finishes.
        if (readerapk.exists()) {
            FLSUtils.w(TAG, "File /system/app/P2PReader.apk exists on the device.  " +
                    "This is a sign that Migrate app is not upgradable on this device");
            showDialog(DIALOG_MULTIPLE_READER_APK);
        }

        // initialize Google play store for version check
        mPlayHelper = new PlayHelper(this);
        // Results arrive asynchronously in onSuccess or onError below.
        mPlayHelper.retrieveAppInfo(this);

        // Set up and bind to the service that handles Wifi connection
        startAndBindWiFiService();
        // Reset freq band in SharedPreferences
        saveFreqBand(0);

        // Set up title
        TextView header = (TextView)findViewById(R.id.h1_text);

        // A missing or unreadable font asset only leaves the default typeface; it is logged and
        // setup continues.
        try {
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
            header.setTypeface(tf);
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to change typeface");
        }
    }

    /**
     * Truncates the file to zero length: opening a PrintWriter on an existing file discards its
     * contents. If the file cannot be opened, for example because its directory is missing, the
     * error is logged and nothing else happens.
     */
    private void eraseFile(File logFile) {
        PrintWriter logWriter = null;
        try {
            if (logFile != null) {
                logWriter = new PrintWriter(logFile);
                if (logWriter != null) {
                    logWriter.print("");
                }
            }
        } catch (FileNotFoundException e) {
            FLSUtils.e(TAG, e.getMessage());
        } finally {
            if (logWriter != null) {
                logWriter.close();
            }
        }
    }

    /**
     * clear() removes every other key in "log_pref" first, so "write_log" is the only entry left
     * afterwards; commit writes synchronously.
     */
    private void saveLogsPref(boolean needlog) {
        SharedPreferences pref2 = this.getApplicationContext().getSharedPreferences("log_pref", 0);
        SharedPreferences.Editor edit = pref2.edit();
        edit.clear();
        edit.putBoolean("write_log", needlog);
        edit.commit();
    }

    /**
     * Wraps msgId in what and value in arg1 (arg2 is 0); for example, sendMessage(5, 0, m) sends
     * what=5, arg1=0.
     */
    private void sendMessage(int msgId, int value, Messenger mMessenger) {
        FLSUtils.i(TAG, "Sending message");
        Message msg = Message.obtain(null, msgId, value, 0);
        sendMessage(msg, mMessenger);
    }

    /**
     * Send failures such as a dead service are caught and logged, so callers are never interrupted
     * by them.
     */
    private void sendMessage(Message msg, Messenger mMessenger) {
        try {
            if (mMessenger != null){
                mMessenger.send(msg);
                FLSUtils.i(TAG, "Message Sent");
            } else {
                FLSUtils.i(TAG, "Messenger Null");
            }
        } catch (Exception e) {
            FLSUtils.e(TAG, "Exception sending message! Follow stack trace");
            e.printStackTrace();
        }
    }

    /**
     * Builds the outgoing Messenger from the binder and sends message 3, whose obj is a Messenger
     * over mHandler, so the service can reply to this activity.
     */
    private void sendMessengerToBinder() {
        if (mBinder != null){
            mMessenger = new Messenger(mBinder);
            // register this activity's messenger with the service
            Message msg = Message.obtain(null, 3,
                    0, 0);
            Messenger messenger = new Messenger(mHandler);
            msg.obj = messenger;
            sendMessage(msg, mMessenger);
        } else {
            FLSUtils.w(TAG, "Not connected to service, bind before sending message.");
        }
    }

    private void startAndBindWiFiService() {
        FLSUtils.i(TAG, "startAndBindWiFiService");

        // Binding is skipped while a binder is held, so repeated calls do not create a second
        // connection.
        if (mBinder == null) {
            FLSUtils.i(TAG, "Bind to service.");
            Intent intent = new Intent("com.motorola.p2pbinder.reader.intent.action.CONNECT_WIFI_VER_1_1");
            intent.setComponent(new ComponentName("com.motorola.migrate",
                    "com.motorola.p2pbinder.reader.ReaderConnectionService"));

            try {
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then runs
                // asynchronously.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException se) {
                FLSUtils.e(TAG, se.getLocalizedMessage());
                // Without permission to bind, the screen cannot pair, so the activity closes.
                finish();
            }

        } else {
            FLSUtils.i(TAG, "Do not bind, already binded to service.");
        }
    }

    private void unbindWiFiConnectionService() {
        if(mWiFiConnServiceBound) {
            FLSUtils.d(TAG, "unbindWiFiConnectionService");
            unbindService(mConnection);
            mWiFiConnServiceBound = false;
        }
    }

    /**
     * Opens the settings screen with request code 2; its result is handled in case 2 of
     * onActivityResult.
     */
    @Override
    protected void onSettingsClicked() {
        // launch Settings Activity from Frictionless
        Intent i = new Intent("com.motorola.frictionless.intent.action.MANAGE_MIGRATE");
        i.putExtra("migrate_state", "before");
        i.putExtra("selected_method", 1);
        startActivityForResult(i, 2);
    }

    @Override
    protected void onLogClicked(MenuItem item) {
        if (item.isChecked()) {
            // If item already checked then un-check it
            NEED_LOG = false;
            item.setChecked(NEED_LOG);
            item.setTitle(R.string.enable_logging);
        } else {
            // If item is unchecked then check it
            // Before that erase the existing file
            File logFile = new File(getFilesDir(), "/log/migrate.log");
            // Clears the previous log only when logging is switched on, so each logging session
            // starts from an empty file.
            eraseFile(logFile);

            NEED_LOG = true;
            item.setChecked(NEED_LOG);
            item.setTitle(R.string.disable_logging);
        }

        // The toggle is persisted in "log_pref" and pushed to the logging utility, keeping the two
        // in step.
        saveLogsPref(NEED_LOG);
        FLSUtils.writeLogsToFile(NEED_LOG);
    }


    /**
     * Click handler for the start button: it resets the previous session's analytics and marks the
     * start of pairing before the pairing activity opens.
     */
    public void onStartClicked(View v) {
        //clear data from the last session first
        ReaderSessionAnalytics analytics = ReaderSessionAnalytics.getAnalytics(this);
        if (analytics != null) {
            analytics.clear();
            analytics.markPairingStart();
        }

    	launchWiFiConnectActivity();
    }

    /**
     * Starts pairing with request code 1; the same method is the retry action of the init-error
     * dialog.
     */
    private void launchWiFiConnectActivity() {
        FLSUtils.d(TAG, "launch WiFiConnectActivity");
    	Intent i = new Intent("com.motorola.p2pbinder.reader.intent.action.CONNECT_P2P_TRANSPORT_VER_1_1");

    	//Get user selected connection methods
        int method = getConnectionMethod();
        // fall back to QR when the stored method is unknown:
        MigrateAttempt.PairingMode mode = MigrateAttempt.PairingMode.fromOrdinal(method);
        // fromOrdinal yields null for a stored value that matches no pairing mode, and QR is used
        // in its place.
        if (mode == null) {
            mode = MigrateAttempt.PairingMode.QR;
        }
        ReaderSessionAnalytics ra = ReaderSessionAnalytics.getAnalytics(this);
        ra.setPairingMode(mode);

    	// The mode's ordinal, not the raw stored value, is sent, so an unknown preference reaches
    	// the pairing activity as QR.
    	i.putExtra("connection_method", mode.ordinal());
        startActivityForResult(i, 1);
    }

    private void unInstallDuplicateApp() {
        FLSUtils.d(TAG, "Uninstall duplicate app");

        Intent i = FLSUtils.getUninstallIntent(this);
        startActivity(i);
    }

    /**
     * Reads the user's pairing method from "FsPrefsFile", defaulting to the QR constant when none
     * is stored.
     */
    private int getConnectionMethod() {

    	int method = Constants.CONNECTION_METHOD_QR;

    	SharedPreferences settings = getSharedPreferences("FsPrefsFile", MODE_PRIVATE);

    	method = settings.getInt("connection_method", Constants.CONNECTION_METHOD_QR);

    	return method;
    }

    /**
     * Request code 1 is the pairing result and request code 2 is the settings result; other codes
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check which sub-activity has ended by its req code:
        switch(requestCode) {
            case 1:
                FLSUtils.d(TAG, "Got result from WiFiConnectActivity: " + resultCode);

                // The connection service is released as soon as pairing returns, whatever the
                // outcome.
                unbindWiFiConnectionService();

                // RESULT_CANCELED keeps the start screen with no dialog; 3 (home pressed) is only
                // logged; 2 and a RESULT_OK without data show the init-error dialog; anything else
                // is treated as carrying an address.
                if (resultCode != RESULT_CANCELED) {
                    if (resultCode == 3) { // canceled by pressing home button
                        FLSUtils.d(TAG, "User cancelled while pairing by pressing home.");
                    } else if (resultCode == 2) {
                        data.getIntExtra("resultflag", -1);
                        showDialog(DIALOG_INIT_ERROR);
                    } else if (resultCode == RESULT_OK && data == null) {
                        FLSUtils.e(TAG, "ERROR!!! - WiFiConnectActivity does not retuan any data");
                        showDialog(DIALOG_INIT_ERROR);
                    } else {
                        // Received ip address. Launch ReaderTransferActivity
                        String ipAddress = getIpAddress(data);
                        // A null or empty address counts as a pairing failure and shows the
                        // init-error dialog instead of proceeding.
                        if (ipAddress != null && ipAddress.length() != 0) {

                            FLSUtils.d(TAG, "ip address of remote server is: " + ipAddress);
                            // Update migrate state here
                            FLSUtils.setMigrateState(FLSUtils.MigrateState.TRANSFER);


                            // The transfer activity receives the address, plus a
                            // "<package>.launcher" extra set to "activity".
                            Intent i = new Intent(this, ReaderTransferActivity.class);
                            i.putExtra("ipaddress", ipAddress);
                            i.putExtra(getApplicationContext().getPackageName() +
                                    ".launcher", "activity");
                            // Negotiation is requested only when the device reported no dual-band
                            // support (0) and a band of 0; for example, dual band 0 with band 0
                            // gives true, while dual band -1 (no report) or band 2 gives false.
                            if (mDualBand == 1 || mDualBand == -1 ||
                                    mWifiFreq != 0)
                            {
                                i.putExtra("capability_negotiate", false);
                            } else {
                                i.putExtra("capability_negotiate", true);
                            }

                            startActivity(i);

                            //for analytics:
                            ReaderSessionAnalytics ra = ReaderSessionAnalytics.getAnalytics(this);
                            // Pairing ends here for analytics, after the transfer screen has
                            // started.
                            ra.markPairingEnd();

                            // The start screen closes, so going back from the transfer screen does
                            // not return here.
                            finish();
                        } else {
                            FLSUtils.e(TAG, "ERROR-Could not get ip address!");
                            showDialog(DIALOG_INIT_ERROR);
                        }
                    }
                }
                break;
            case 2: {
                if (resultCode == RESULT_OK) {
                    int selectedTransport = data.getIntExtra("selected_method", 4);
                    // Bit 2 of "selected_method" marks a wireless choice: 6 has that bit set and
                    // relaunches migration in a cleared task, while the default 4 does not, so the
                    // reader UI stays.
                    boolean isWireless = (selectedTransport & 2) != 0;
                    if (isWireless) {
                        Intent i = new Intent("com.motorola.frictionless.action.LAUNCH_MIGRATION");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    } // else, show Reader UI
                } // if resultcode not OK, show Reader UI
            }
            break;
        }
    }

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_MULTIPLE_READER_APK = 8;
    private static final int DIALOG_INIT_ERROR = 6;

    private static final int DIALOG_UPDATE_APP = 12;
    private static final int DIALOG_WIFI_FREQ_CHANGE_5GHZ = 13;
    private static final int DIALOG_WIFI_FREQ_CHANGE_2GHZ = 14;
    /**
     * Builds every dialog this screen shows; cancelling any dialog that uses cListener, or
     * pressing OK on a band-change dialog, finishes the activity.
     */
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        //do the button click handling here:
        FSDialogFactory.OnTwoOptionClickListener gListener = new FSDialogFactory.OnTwoOptionClickListener() {

            // In the init-error dialog, the negative button opens help and the positive button
            // retries pairing.
            @Override
            public void onNegativeClicked() {
                onHelpClicked();
            }

            @Override
            public void onPositiveClicked() {
                launchWiFiConnectActivity();
            }
        };

        DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                doCancel();
            }
        };
        FSDialogFactory.OnOneOptionClickListener oklistener = new FSDialogFactory.OnOneOptionClickListener() {
            @Override
            public void onPositiveClicked() {
                doCancel();
            }
        };

        FSDialogFactory factory = FSDialogFactory.getFactory();
        Dialog d;
        switch(id) {
        case DIALOG_MULTIPLE_READER_APK:
        {
            // OK starts the uninstall of the duplicate app and then closes this screen.
            FSDialogFactory.OnOneOptionClickListener oneListener = new FSDialogFactory.OnOneOptionClickListener() {

                @Override
                public void onPositiveClicked() {
                    unInstallDuplicateApp();
                    finish();
                }
            };
            d = factory.build(this
                    , R.string.reader_app_name
                    , R.string.error_multiple_app_msg
                    , R.string.ok_button
                    , oneListener
                    , cListener
                    );
            break;
        }
        case DIALOG_INIT_ERROR:
        {
            d = factory.build(this
                    , R.string.error_init_title
                    , R.string.error_init_mesg
                    , R.string.help
                    , R.string.try_again
                    , gListener
                    , cListener
                    );

            break;
        }
        case DIALOG_UPDATE_APP: {
            // The update prompt has no message (-1) and no cancel listener; only the positive
            // choice acts, by opening the store listing.
            FSDialogFactory.OnTwoOptionClickListener listener = new FSDialogFactory.OnTwoOptionClickListener() {

                @Override
                public void onPositiveClicked() {
                    updateAppVersion();
                }

                @Override
                public void onNegativeClicked() {
                    // Do nothing.
                }
            };

            d = factory.build(this
                    , R.string.updateapp
                    , -1
                    , android.R.string.cancel
                    , android.R.string.yes
                    , listener
                    , null);

            break;
        }
        // Shown when switching to Auto failed; the dialog chosen depends on the band that was in
        // use.
        case DIALOG_WIFI_FREQ_CHANGE_2GHZ: {

            d = factory.build(this
                    , R.string.title_change_wifi_freq
                    , R.string.change_wifi_freq_from_2ghz
                    , R.string.ok_button
                    , oklistener
                    , cListener
                    );
            break;
        }

        case DIALOG_WIFI_FREQ_CHANGE_5GHZ: {
            d = factory.build(this
                    , R.string.title_change_wifi_freq
                    , R.string.change_wifi_freq_from_5ghz
                    , R.string.ok_button
                    , oklistener
                    , cListener
                    );
            break;
        }

        // Unknown ids are left to the base class.
        default:
            d = super.onCreateDialog(id, args);
            break;
        }

        return d;
    }

    private void doCancel() {
        finish();
    }

    /**
     * Returns the first entry of the "ipaddress" string array extra, or null when there is no
     * intent or no such array.
     */
    private String getIpAddress(Intent data) {

        String ipAddress = null;

        if (data == null) {
            ipAddress = null;
        } else {
            Bundle extras = data.getExtras();
            String[] ipaddressarray = extras.getStringArray("ipaddress");
            if (ipaddressarray != null) {
                ipAddress = ipaddressarray[0];
            }
        }

        return ipAddress;
    }

    /*****************************************************
     * Play store version check
     *********************************************/

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        @SuppressLint("NewApi")
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the update menu into the action mode shown when a newer store version
            // exists.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_updateapp, menu);
            mode.setTitle(R.string.updateapp);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework nothing in the menu changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the update item is handled; any other item returns false.
            switch (item.getItemId()) {
                case R.id.menu_update:
                    updateAppVersion();
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

    }

    /**
     * PlayHelper callback with the store's version comparison; only CURRENT_LESSTHAN_LATEST leads
     * to an update prompt.
     */
    @Override
    @SuppressLint("NewApi")
    public void onSuccess(String version, String versionCode, Result result) {
        // do something if current version is lesser than google play version
        if (result == Result.CURRENT_LESSTHAN_LATEST) {
            FLSUtils.i(TAG, "Starting writer mode." +
                    " Got latest Google Store version " + version + ", result " + result);
            // Both branches post to the UI thread; Honeycomb and later get an action mode, while
            // older releases get the update dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        startActionMode(new ActionModeCallback());
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(DIALOG_UPDATE_APP);
                    }
                });
            }
        }
    }

    @Override
    public void onError() {
        FLSUtils.w(TAG, "Error getting version");
    }

    /**
     * Tries the store app's listing URI first; if no activity can handle it, the browser listing
     * URI is opened.
     */
    private void updateAppVersion() {
        try {
            // create an intent to open google play store
            Intent intent = new Intent(Intent.ACTION_VIEW, Constants.URI_ANDROID_STORELISTING);
            startActivity(intent);
        }catch (ActivityNotFoundException e) {
            FLSUtils.w(TAG, "Unable to open Play store. Falling back to opening browser");
            Intent intent = new Intent(Intent.ACTION_VIEW, Constants.URI_BROWSER_STORELISTING);
            startActivity(intent);
        }
    }

    /**
     * Static handler for service replies; it reaches the activity only through the weak reference,
     * so queued messages do not keep a finished activity in memory.
     */
    protected static final class ServiceHandler extends Handler {
        WeakReference <ReaderStartActivity> weakParent;
        /**
         * Band in use before the switch to Auto was requested; it is saved on success and chooses
         * the band-change dialog on failure.
         */
        int mUserFreqBand = -1;

        ServiceHandler(ReaderStartActivity parent) {
            weakParent = new WeakReference<ReaderStartActivity>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            ReaderStartActivity parent = weakParent.get();

            // Replies that arrive after the activity has been collected are dropped.
            if (parent != null) {
                switch (msg.what) {
                    case 5: // device info: arg1 dual band support, arg2 current freq band
                        mDualBand = msg.arg1;
                        mWifiFreq = msg.arg2;
                        FLSUtils.i(TAG, "MSG_DEVICE_INFO received dualSupport: " +
                                mDualBand + " freqBand: " + mWifiFreq);

                        // Only a device reporting dual band 0 with a nonzero band asks for Auto;
                        // for example, arg1 0 and arg2 2 records 2 and sends what=5 with arg1 0.
                        if (mDualBand == 0 && mWifiFreq != 0) {
                            FLSUtils.i(TAG, "Set freq band to Auto");
                            mUserFreqBand = mWifiFreq;
                            parent.sendMessage(5,
                                            0,
                                            parent.mMessenger);
                        }
                        break;
                    case 6: // result of setting the freq band
                        // Message 6 carries a Boolean in obj telling whether the band change
                        // succeeded.
                        boolean success = (Boolean) msg.obj;
                        if (success) {
                            // set local variable
                            FLSUtils.i(TAG, "Successfully set freq to Auto");
                            // With the band now Auto, the transfer launch sees a band of 0, and
                            // capability_negotiate becomes true when dual band is also 0.
                            mWifiFreq = 0;
                            // set settings
                            parent.saveFreqBand(mUserFreqBand);
                        } else {
                            // On failure, a stored band of 2 shows the 2 GHz dialog and any other
                            // value shows the 5 GHz one.
                            FLSUtils.i(TAG, "Unable to set freq to Auto");
                            // let user change
                            if (mUserFreqBand == 2) {
                                parent.showDialog(DIALOG_WIFI_FREQ_CHANGE_2GHZ);
                            } else {
                                parent.showDialog(DIALOG_WIFI_FREQ_CHANGE_5GHZ);
                            }
                        }
                        break;
                    default: break;
                }
            }
        }
    }

    /**
     * Writes "wifi_freq" to "flsPref" synchronously; onCreate resets it to 0, and a successful
     * switch to Auto stores the band the device used before.
     */
    private void saveFreqBand(int bandsetting) {
        SharedPreferences flSPrefs = getSharedPreferences("flsPref", MODE_PRIVATE);
        SharedPreferences.Editor flspeditor = flSPrefs.edit();
        flspeditor.putInt("wifi_freq", bandsetting);
        flspeditor.commit();
    }
}
