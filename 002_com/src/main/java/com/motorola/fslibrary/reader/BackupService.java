/*
 * Runs a background service on the reader phone that copies its data to a writer phone at a given
 * IP address and reports results to a bound client through a ResultReceiver as integer codes with
 * Bundles. A client binds, calls init to create the WebClient and SocketClient, then may call
 * checkCapability (which can ask a separately bound WiFi connection service to reconnect) and
 * checkStorage (which fills mUserSelected, sometimes by polling the writer until its user picks
 * data types). backup then queues the backup tasks, sums their progress units and starts the
 * first; each onSuccess callback starts the next, and onProgress turns unit increments into a
 * percentage shown in a foreground notification. Errors set mErrorOccurred, which stops the chain.
 * mCancelling and a null mResultReceiver make most callbacks return early, and onDestroy cancels
 * the tasks, tells the writer, disconnects WiFi and quits the handler thread.
 */
package com.motorola.fslibrary.reader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.motorola.fslibrary.DataType;
import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.MigrateMode;
import com.motorola.fslibrary.analytics.ReaderSessionAnalytics;
import com.motorola.fslibrary.reader.tasks.BackupDeviceSettings;
import com.motorola.fslibrary.reader.tasks.BackupMedia;
import com.motorola.fslibrary.reader.tasks.BackupMms;
import com.motorola.fslibrary.reader.tasks.BackupSms;
import com.motorola.fslibrary.reader.tasks.BackupTask;
import com.motorola.fslibrary.reader.tasks.SendAnalytics;
import com.motorola.fslibrary.reader.tasks.SendLogs;
import com.motorola.migrate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BackupService extends Service implements BackupTask.Callback {
    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("BackupSvc");
    private static PowerManager mPowerManager = null;
    /**
     * Created in onCreate and made non-reference-counted there, so one release frees it however
     * many times backup acquired it.
     */
    private static PowerManager.WakeLock mCpuWakeLock = null;

    //Binder given to the client
    private final IBinder mBinder = new BackupBinder();

    /**
     * Last percentage reported, kept between 1 and 99 while tasks run; only the completion path in
     * onSuccess sets 100, and the WiFi handler checks for 100 to ignore connection failures after
     * the transfer has finished.
     */
    private int mPercentProgress = 0;

    /**
     * Created by init with the writer's IP; the socket client is handed to the web client and also
     * used directly by the media task. cancelAndCleanup sets mWebClient back to null.
     */
    private WebClient mWebClient = null;
    private SocketClient mSocketClient = null;
    private NotificationManager mNotificationMgr = null;
    private Notification mNotification = null;
    /**
     * Set only once the connection callback has run, so bindWiFiConnectionService and
     * unbindWiFiConnectionService skip a second bind or an unbind that was never made.
     */
    private boolean mWiFiConnServiceBound = false;
    /**
     * Background thread created in onCreate; its looper runs both the storage polling and the
     * handler for replies from the WiFi connection service, and cancelAndCleanup quits it last.
     */
    private HandlerThread mThread = null;
    /**
     * Stays null until the WiFi connection service connects; the disconnect, reconnect and
     * frequency-restore methods log and return while it is null.
     */
    private Messenger mWiFiConnServiceMessenger = null;

    /**
     * Holds the tasks not yet started: the head is polled off when a task starts, so an empty poll
     * in onSuccess means every task has finished.
     */
    private LinkedList<BackupTask> mBackupTasks;
    /**
     * The maximum is the sum of every queued task's units, computed in backup before the first
     * task starts; the current value adds up the increments the tasks report.
     */
    private int mTotalProgressMax, mTotalProgressCurrent;
    private String mCurrentCategory = null;
    /**
     * Switched to RESTART_AFTER_SHUT_DOWN when onStartCommand receives a null intent, so a client
     * can tell the service was recreated by the system.
     */
    private Constants.StartType mStartType = Constants.StartType.REGULAR_START;
    /**
     * Set in onTaskRemoved; cleanup then skips waiting for the writer's cancel reply and does not
     * send the cancel code to the receiver.
     */
    private boolean mTaskRemoved = false;

    private ReaderSessionAnalytics mAnalytics;

    /**
     * Data types to migrate, filled by checkStorage or the polling runnable and read by backup to
     * decide which tasks to queue.
     */
    private Set<DataType> mUserSelected;

    /**
     * Set true only by cancelAndCleanup and reset to false by backup; callbacks check it so
     * results arriving after cancellation are dropped.
     */
    private boolean mCancelling = false;
    /**
     * Set by sendErrorAndAddNotification so onSuccess stops starting further tasks; backup clears
     * it for a new run.
     */
    private boolean mErrorOccurred = false;

    /**
     * Set by init or setReceiver and cleared when the backup completes or during cleanup; while it
     * is null most callbacks do nothing.
     */
    private ResultReceiver mResultReceiver = null;

    /**
     * Bound to mThread's looper in onCreate so the repeated polls for the writer's selected types
     * run off the main thread.
     */
    private Handler mGetSelectedHandler;

    //Class used for the client Binder.
    public class BackupBinder extends Binder {
        /**
         * Returns the enclosing service so a bound client can call init, checkStorage, backup and
         * the getters directly.
         */
        BackupService getService() {
            FLSUtils.d(TAG, "BackupBinder: getService" + BackupService.this);
            return BackupService.this;
        }
    }

    /**
     * Bound from onCreate; once connected it hands the remote service a Messenger so replies
     * arrive on mThread through WiFiConnServiceHandler.
     */
    private ServiceConnection mWiFiServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,IBinder binder) {
            FLSUtils.d(TAG, "onServiceConnected for WiFiConnectionService");
            sendMessengerToService(binder);
            mWiFiConnServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mWiFiConnServiceBound = false;
            FLSUtils.d(TAG, "onServiceDisconnected for WiFiConnectionService");
        }

        // Wraps the remote binder and sends it a message with what 3 whose obj is a reply
        // Messenger on mThread's looper. This needs mThread, which onCreate starts before binding;
        // if the binder or thread is null nothing is sent and the outgoing messenger stays null.
        private void sendMessengerToService(IBinder binder) {
            if ((binder != null) && (mThread != null)) {
                mWiFiConnServiceMessenger = new Messenger(binder);
                Message msg = Message.obtain(null,
                        3, 0, 0);
                WiFiConnServiceHandler wifiConnServiceHandler =
                        new WiFiConnServiceHandler(mThread.getLooper());
                Messenger inMessenger = new Messenger(wifiConnServiceHandler);
                msg.obj = inMessenger;
                try {
                    mWiFiConnServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    FLSUtils.e(TAG, "Unable to send messenger to WiFiConnectService",e);
                }
            } else {
                FLSUtils.d(TAG, "Not connected to connection service, bind before sending message.");
            }
        }
    };

    @Override
    public void onProgress(int increment, int speed, int timeLeftInSecs) {
        FLSUtils.d(TAG, "progress[" + increment + "] speed[" + speed + "] time left[" + timeLeftInSecs + "]");
        if (mCancelling) {
            return;
        } else if (mResultReceiver == null) {
            return;
        }

        if (speed != -1) {
            // Every report at or below the 524288 threshold sends code 1008 with the speed and
            // remaining time, not just the first one.
            if (speed <= 524288) {
                FLSUtils.d(TAG, "onProgress: low transferring speed encounteredd");
                if (mResultReceiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("transfer_speed", speed);
                    bundle.putInt("time_to_finish", timeLeftInSecs);
                    mResultReceiver.send(1008, bundle);
                }
            }
        }
        if (increment != 0) {
            // Without summed units the percentage would divide by zero, for example when a
            // progress report arrives before backup has added up the task units.
            if (mTotalProgressMax <= 0) {
                FLSUtils.w(TAG, "No total progress units.  The notion of progress is invalid. Aborting onProgress");
                return;
            } else {
                synchronized (this) {
                    mTotalProgressCurrent += increment;
                    // The product is divided in integer arithmetic before the float cast, so with
                    // a max of 400, a current of 50 gives 5000 / 400 = 12, and ceil leaves 12.
                    mPercentProgress = (int) Math.round(Math.ceil((float)(mTotalProgressCurrent * 100 / mTotalProgressMax)));
                    // A small first increment, say 5 of 1000 units, computes 0; it is raised to 1
                    // so the bar shows that the transfer has started.
                    if (mPercentProgress == 0) {
                        mPercentProgress = 1;
                    }
                }
            }
            FLSUtils.i(TAG, "FS mPercentProgress " + mPercentProgress);
            // Increments can add up past the maximum; 100 is kept for the completion path in
            // onSuccess, so anything at or above it shows as 99.
            if (mPercentProgress >= 100) {
                FLSUtils.w(TAG,"From incremental progress, "+increment+
                        " and total progress "+mTotalProgressCurrent+
                        ", Calculated an invalid progress value, "+mPercentProgress+
                        ". Defaulting to 99");
                mPercentProgress = 99;
            }
            // The same percentage goes to the writer, the notification and the receiver with code
            // 1003, in that order.
            if (mWebClient != null) {
                mWebClient.sendProgress(mPercentProgress, null);
            }
            updateProgressNotification(mPercentProgress);
            Bundle b = new Bundle();
            b.putInt("progress_percentage", mPercentProgress);
            if (mResultReceiver != null) {
                mResultReceiver.send(1003, b);
            }
            FLSUtils.d(TAG, "From incremental progress " + increment + " and maxProgress " + mTotalProgressMax + " and currentProg " + mTotalProgressCurrent +
                    ", determined percent progress to be " + mPercentProgress);
        }

    }

    @Override
    public void onProgress(String category) {
        if (mCancelling) {
            return;
        } else if (mResultReceiver == null) {
            return;
        }

        if (category == null) {
            FLSUtils.e(TAG, "onProgress passing in NULL category");
            return;
        }
        mCurrentCategory = category;
        updateProgressNotification(category);
        Bundle b = new Bundle();
        b.putString("category", category);
        if (mResultReceiver != null) {
            mResultReceiver.send(1007, b);
        }
        FLSUtils.d(TAG,"Sending "+category);
    }

    @Override
    public void onError(BackupTask.BackupError error) {
        sendErrorAndAddNotification(1);
    }

    @Override
    public void onSuccess() {
        if (mCancelling) {
            return;
        } else if (mResultReceiver == null) {
            return;
        }

        BackupTask task = mBackupTasks.poll();

        // After an error the polled task is dropped without starting, and the tasks left in the
        // queue wait for cleanup to cancel them.
        if (mErrorOccurred) {
            FLSUtils.i(TAG, "Error occurred, do not start the next task");
        } else if (task == null) {
            FLSUtils.i(TAG, "All tasks complete. Backup complete");
            // The completion category must be sent before the receiver is cleared, because
            // onProgress(String) returns early on a null receiver; clearing it afterwards makes
            // any late callback a no-op. Then the writer is told 100 and the wake lock is
            // released.
            mPercentProgress = 100;
            updateProgressNotification(mPercentProgress);

            String completeStr = getString(R.string.transfer_complete);
            onProgress(completeStr);
            if (mResultReceiver != null) {
                mResultReceiver.send(1000, new Bundle());
            }
            mResultReceiver = null;
            if (mWebClient != null) {
                mWebClient.sendProgress(100, null);
            }
            releaseCpuWakeLock();
        } else {
            FLSUtils.i(TAG, "Finished pending task, and starting on " + task.getClass().getSimpleName());
            task.start();
        }
    }

    @Override
    public void onCreate() {
        FLSUtils.d(TAG, "onCreate()");
        mThread = new HandlerThread("BackupServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();

        mGetSelectedHandler = new Handler(mThread.getLooper());

        mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mBackupTasks = new LinkedList<BackupTask>();
        mTotalProgressCurrent = 0;
        mTotalProgressMax = 0;

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mCpuWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG+"Cpu");
        mUserSelected = new HashSet<DataType>();
        mCpuWakeLock.setReferenceCounted(false);
        bindWiFiConnectionService();

        mAnalytics = ReaderSessionAnalytics.getAnalytics(this);
        if (mAnalytics == null) {
            FLSUtils.e(TAG, "Analytics not available. ");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        FLSUtils.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed; the flag makes the later onDestroy cleanup skip the
        // acknowledgement wait and the cancel code, and the app's backup helper is unbound if the
        // Application implements HasReaderCapabilities.
        mTaskRemoved = true;

        //Unbind from the active Activity too.
        Application app = getApplication();
        if (app instanceof HasReaderCapabilities) {
            ((HasReaderCapabilities)app).getBackupHelper().unbind();
        }

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets up the clients used to talk to the writer phone at the given address.
     * @param rReceiver receives the results sent back
     * @param ip contact server at this ip address (might be null)
     */
    public void init(ResultReceiver rReceiver, String ip) {
        if (ip != null) {
            FLSUtils.d(TAG, "About to start WebClient to connect with server: " + ip);
            mWebClient = new WebClient(this, ip,false);
            mSocketClient = new SocketClient(this, ip);
            mWebClient.mSocketClient = mSocketClient;
            mResultReceiver = rReceiver;
        } else {
            FLSUtils.e(TAG, "ERROR!!! - Could not get service ip address");
            sendErrorAndAddNotification(1);
        }
    }

    /**
     * Asks the writer about capability, sending 1 or 0 for wifiFreqAuto, and does nothing before
     * init. A 603 status sends 1011 and any other failure sends nothing. On success with
     * WIFI_RECONNECT 1 the writer is acknowledged and WiFi is reconnected, with 1011 later coming
     * from the connect-done message in WiFiConnServiceHandler; otherwise 1011 is sent at once.
     */
    public void checkCapability(boolean wifiFreqAuto) {
        FLSUtils.d(TAG, "checkCapability");
        if (mWebClient != null) {
            mWebClient
                    .checkCapability(
                            ((wifiFreqAuto) ? 1 : 0),
                            new WebClient.OnTaskCompleteCallback() {
                                @Override
                                public void onRequestCompleted(WebClient.Result result) {
                                    if (mCancelling) {
                                        return;
                                    } else if (mResultReceiver == null) {
                                        return;
                                    }

                                    if (result.status != 200) {
                                        FLSUtils.d(TAG, "Could not checkCapability");
                                        if (!mCancelling && mResultReceiver != null) {
                                            if (result.status == 603) {
                                                mResultReceiver.send(1011, null);
                                            }
                                        }
                                    } else {
                                        int reconnect = result.data.getInt("WIFI_RECONNECT");
                                        FLSUtils.d(TAG, "Should reconnect ? " + reconnect);
                                        if (reconnect == 1) {
                                            mWebClient
                                                    .sendReconnectAck(new WebClient.OnTaskCompleteCallback() {
                                                        @Override
                                                        public void onRequestCompleted(WebClient.Result result) {
                                                            if (!mCancelling && mResultReceiver != null) {
                                                                if (result.status == 603) {
                                                                    mResultReceiver.send(1011, null);
                                                                } else {
                                                                    reconnectWiFi();
                                                                }
                                                            }
                                                        }
                                                    });
                                        } else {
                                            if (mResultReceiver != null) {
                                                mResultReceiver.send(1011, null);
                                            }
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Polls the writer for the types its user picked after a storage shortage, reposting itself
     * every 5000 ms; starting at 0 from checkStorage, polls 0 to 120 make 121 requests, about ten
     * minutes plus request time, before error 17.
     */
    private class GetSelectedTypes implements Runnable {

        private int mNumPolls;

        public GetSelectedTypes(int numPolls) {
            mNumPolls = numPolls;
        }

        @Override
        public void run() {
            FLSUtils.d(TAG, "Poll #: " + mNumPolls + ", checking whether user selected data types yet");
            mWebClient
            .getSelectedTypes(new WebClient.OnTaskCompleteCallback() {
                @Override
                public void onRequestCompleted(WebClient.Result result) {
                    // Get list of selected types of data from web server
                    if (result.status != 200) {
                        FLSUtils.w(TAG, "WebClient encountered a server error code");
                        // Errors 15 (server status), 16 (missing keys) and 17 (too many polls) are
                        // reported as error_type with code 1002 through handleError.
                        handleError(15);
                    } else {
                        FLSUtils.d(TAG, "data " + result.data + ", keys " + ((result.data != null) ? result.data.keySet() : null));
                        if ((result.data == null) ||
                                !result.data.containsKey("DATA_STRARRAYLIST_SELECTEDTYPES") ||
                                !result.data.containsKey("DATA_BOOL_USER_SELECTEDTYPES")) {
                            FLSUtils.w(TAG, "Missing required data and expected parameters");
                            handleError(16);
                        } else {
                            ArrayList<String> res = result.data.getStringArrayList("DATA_STRARRAYLIST_SELECTEDTYPES");
                            boolean isUserSelectedTypes = result.data.getBoolean("DATA_BOOL_USER_SELECTEDTYPES", false);
                            FLSUtils.d(TAG, "IsUserSelected? " + isUserSelectedTypes + ", # selected is " + res.size());
                            if (isUserSelectedTypes) {
                                handleBackupSelected(res);
                            } else {
                                // Delay before polling again for selected types of data to migrate
                                if (mNumPolls < 120) {
                                    FLSUtils.d(TAG, "Polling again");
                                    mGetSelectedHandler.postDelayed(new GetSelectedTypes(mNumPolls+1), 5000L);
                                } else {
                                    FLSUtils.w(TAG, "Reached limit of retries");
                                    handleError(17);
                                }
                            }
                        }
                    }
                }

                // Names that do not match a DataType constant make valueOf throw and are logged
                // and skipped. Only the types listed in the storage-error user choices are then
                // added to or removed from mUserSelected; other types chosen in checkStorage stay.
                // For example, if a choice covers MMS and SMS and the writer returns only SMS, SMS
                // is added and MMS removed. Code 1010 then tells the client to go on.
                private void handleBackupSelected(List<String> res) {
                    Set<DataType> selected = new HashSet<DataType>();
                    for (String typeS : res) {
                        try {
                            DataType t = DataType.valueOf(typeS);
                            if (t != null) {
                                selected.add(t);
                            }
                        } catch (Exception e) {
                            FLSUtils.w(TAG, "Unable to parse type " + typeS);
                        }
                    }
                    // Add or remove data depending upon the user's choice
                    for (MigrateMode.UserChoice choice : MigrateMode.UserChoice.sUserChoicesAfterStorageError) {
                        for (DataType t : choice.types) {
                            if (selected.contains(t)) {
                                mUserSelected.add(t);
                            } else {
                                mUserSelected.remove(t);
                            }
                        }
                    }
                    FLSUtils.d(TAG, "Given not enough space, user chose to migrate the following " + mUserSelected);
                    if (mResultReceiver != null) {
                        mResultReceiver.send(1010, null);
                    }
                }

                // Unlike sendErrorAndAddNotification, this sets no error flag and posts no
                // notification; it only sends code 1002 with the given error type.
                private void handleError(int errorDialog) {
                    FLSUtils.w(TAG, "Unable to check user selected types");
                    Bundle b = new Bundle();
                    b.putInt("error_type", errorDialog);
                    if (mResultReceiver != null) {
                        mResultReceiver.send(1002, b);
                    }
                    return;
                }
            });
        }
    }


    /**
     * On status 200 with a type list, the listed types are added to mUserSelected, which is not
     * cleared first. With enough space 1010 is sent; otherwise polling starts after 5000 ms.
     */
    public void checkStorage() {
        if (mWebClient != null) {
            mWebClient
                    .checkStorage(new WebClient.OnTaskCompleteCallback() {
                        @Override
                        public void onRequestCompleted(WebClient.Result result) {
                            if (mCancelling) {
                                return;
                            } else if (mResultReceiver == null) {
                                return;
                            }
                            try {
                                if (result.status != 200) {
                                    throw new Exception("Could not invoke checkStorage on server. Could be older writer.");
                                } else {
                                    ArrayList<String> selectedTypesStr = result.data.getStringArrayList("DATA_STRARRAYLIST_SELECTEDTYPES");
                                    if (selectedTypesStr == null) {
                                        throw new Exception("Failed to get info from new phone, assume device will not be full");
                                    } else {
                                        initUserSelectedTypes(selectedTypesStr);
                                        boolean isEnoughSpace = result.data.getBoolean("DATA_BOOL_ENOUGHSPACE");
                                        if (isEnoughSpace) {
                                            if (mResultReceiver == null) {
                                                throw new Exception("Result receiver unavailable");
                                            }
                                            mResultReceiver.send(1010, null);
                                            return;
                                        } else {
                                            FLSUtils.d(TAG, "For the first time, waiting for user on Writer to select data types");
                                            mGetSelectedHandler.postDelayed(new GetSelectedTypes(0), 5000L);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure here, such as a non-200 status, a missing list, null
                                // data or no receiver, selects every DataType and still sends 1010
                                // if a receiver exists, so the backup goes ahead with all types.
                                FLSUtils.w(TAG, "Ignoring error and will attempt migrate anyway. Unable to check storage. " + e.getMessage());
                                mUserSelected.addAll(Arrays.asList(DataType.values()));
                                //Pretend like there is no error and we have checked enough space
                                if (mResultReceiver != null) {
                                    mResultReceiver.send(1010, null);
                                }
                            }
                        }

                        private void initUserSelectedTypes(ArrayList<String> selectedTypesStr) {
                            for (String typeStr : selectedTypesStr) {
                                try {
                                    DataType t = DataType.valueOf(typeStr);
                                    if (t != null) {
                                        mUserSelected.add(t);
                                    }
                                } catch (Exception e) {
                                    FLSUtils.w(TAG, "Skipping unknown type " + typeStr);
                                }
                            }
                            FLSUtils.d(TAG,"User selected types " + mUserSelected);
                        }
                    });
        }
    }

    /**
     * Needs init to have set both clients and a receiver; otherwise it only logs. Tasks run in
     * order: analytics, device settings, media over the socket client, MMS and SMS only if
     * selected, analytics again, and logs when log_pref has write_log set.
     */
    public void backup() {
        mCpuWakeLock.acquire();
        if ((mWebClient != null) && (mResultReceiver != null)) {
            mCancelling = false;
            FLSUtils.i(TAG, "Backing up the following data types only " + mUserSelected);

            mBackupTasks.clear();
            mBackupTasks.add(new SendAnalytics(this, mWebClient));
            mBackupTasks.add(new BackupDeviceSettings(this, mWebClient, mUserSelected));
            mBackupTasks.add(new BackupMedia(this, mSocketClient, mUserSelected));

            if (mUserSelected.contains(DataType.MMS)) {
                mBackupTasks.add(new BackupMms(this, mWebClient));
            }
            if (mUserSelected.contains(DataType.SMS)) {
                mBackupTasks.add(new BackupSms(this, mWebClient));
            }
            mBackupTasks.add(new SendAnalytics(this, mWebClient));
            SharedPreferences readerPref = getSharedPreferences("log_pref", MODE_PRIVATE);

            if (readerPref.getBoolean("write_log", false)) {
                mBackupTasks.add(new SendLogs(this, mWebClient));
            }
            mTotalProgressMax = 0;
            mTotalProgressCurrent = 0;
            mPercentProgress = 0;

            mErrorOccurred = false;
            // Units are summed over the whole queue before anything starts, so percentages cover
            // the whole run; with units 10, 40, 300 and 50 the max is 400. Every task gets this
            // service as callback, plus analytics when available.
            for (BackupTask t : mBackupTasks) {
                int increment = t.getTotalUnitsProgress();
                FLSUtils.d(TAG,"For backup task, "+t+", progress units are: "+increment);
                mTotalProgressMax += increment;
                t.setCallback(this);

                if (mAnalytics != null) {
                    t.setAnalytics(mAnalytics);
                }
            }

            // Only the first task is started here; each later one is started by onSuccess when the
            // one before it succeeds.
            BackupTask first = mBackupTasks.poll();
            if (first != null) {
                FLSUtils.i(TAG, "Starting backup with task " + first.getClass().getSimpleName());
                first.start();
            }
            FLSUtils.d(TAG,"backup: reinitializing list of "+mBackupTasks.size()+" tasks to execute and found total progress-units: "+mTotalProgressMax);
        } else {
            FLSUtils.e(TAG, "Not initialized properly");
        }
    }

    /**
     * Lets a client that binds again reattach; after completion or cleanup the receiver is null
     * and most callbacks drop their results until this is called.
     */
    public void setReceiver(ResultReceiver rReceiver) {
        mResultReceiver = rReceiver;
    }

    /**
     * Lets a client that rebinds show the last percentage without waiting for the next progress
     * report.
     */
    public int getCurrentProgress() {
        return mPercentProgress;
    }

    public String getCurrentCategory() {
        return mCurrentCategory;
    }

    public Constants.StartType getStartedType(){
        return mStartType;
    }

    /**
     * Scans the running services for this class's name; a null ActivityManager or a null service
     * list is treated as not running.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            FLSUtils.d(TAG, "service is NOT running");
            return false;
        }
        List<ActivityManager.RunningServiceInfo> runningServices = manager
                .getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            FLSUtils.d(TAG, "service is NOT running");
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service == null) {
                continue;
            }
            if (service.service == null) {
                continue;
            }
            if (service.service.getClassName().equals(
                    BackupService.class.getName())) {
                FLSUtils.d(TAG, "service is running");
                return true;
            }
        }
        FLSUtils.d(TAG, "service is NOT running");
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        FLSUtils.d(TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FLSUtils.d(TAG, "onUnbind");
        return true;
    }

    @Override
    public void onDestroy() {
        FLSUtils.setMigrateState(FLSUtils.MigrateState.NONE);
        FLSUtils.d(TAG, "onDestroy. mAnalytics = "+mAnalytics);
        if (mAnalytics != null) {
            FLSUtils.i(TAG, "Perceived Reader Analytics: " + mAnalytics);
        }

        cancelAndCleanup(!mTaskRemoved); //Send an ack if we are not exiting forcefully
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FLSUtils.i(TAG, "Received start id " + startId + ": " + intent);
        if (intent == null) {
            mStartType = Constants.StartType.RESTART_AFTER_SHUT_DOWN;
            // Restarted by the system after the service got killed
            stopForeground(true);
            showErrorNotification(1);
        }

        return START_STICKY;
    }

    /**
     * Ignored while cancelling; otherwise it sets mErrorOccurred so onSuccess starts no further
     * task, sends code 1002 with the error type and posts an error notification.
     */
    private void sendErrorAndAddNotification(int error) {
        if (mCancelling) {
            return;
        }

        mErrorOccurred = true;
        Bundle bundle = new Bundle();
        bundle.putInt("error_type", error);
        if (mResultReceiver != null) {
            mResultReceiver.send(1002, bundle);
        }
        showErrorNotification(error);
    }

    /**
     * Uses id 1001 like the progress notification, so it replaces it. Tapping brings
     * ReaderTransferActivity to the front with the error type; only types 1 and 3 get a title,
     * text and tap action. A new content view is attached after posting, so later progress updates
     * reuse it.
     */
    private void showErrorNotification(int errorType) {
        FLSUtils.d(TAG, "showErrorNotification for type: " + errorType);
        NotificationCompat.Builder n = new NotificationCompat.Builder(this);
        n.setSmallIcon(R.drawable.ic_notification);
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.setComponent(new ComponentName(this, ReaderTransferActivity.class));
        i.putExtra(getApplicationContext().getPackageName()+ ".launcher", "notification");
        i.putExtra("notificaiton_type", 1);
        i.putExtra("error_type", errorType);

        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        switch (errorType) {
            case 1:
                n.setContentTitle(getString(R.string.error_default_title))
                        .setContentText(getString(R.string.error_default_mesg))
                        .setContentIntent(pi);
                break;

            case 3:
                n.setContentTitle(getString(R.string.error_wifi_title))
                        .setContentText(getString(R.string.error_wifi_mesg))
                        .setContentIntent(pi);
                break;
        }

        mNotification = n.build();
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationMgr.notify(1001, mNotification);

        // Create a ContentView
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.transfer_notification_layout);
        mNotification.contentView = contentView;
    }

    /**
     * If no notification exists yet, one is built through the int overload first. The completion
     * string also switches the tap target to ReaderCompletedActivity; any other category is shown
     * as the generic transferring text, not its own name.
     */
    private void updateProgressNotification(String category) {
        FLSUtils.d(TAG, "updateProgressNotification category " + category);
        if (mNotification == null) {
            updateProgressNotification((mPercentProgress > 0) ? mPercentProgress : 1);
        }
        if (mNotification.contentView != null && category != null) {
            String completeType = getString(R.string.transfer_complete);
            if (category.equals(completeType)) {
                Intent intent = new Intent();
                intent.putExtra(getApplicationContext().getPackageName()+ ".launcher", "notification");
                intent.setComponent(new ComponentName(this, ReaderCompletedActivity.class));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotification.contentIntent = pendingIntent;
            } else {
                category = getString(R.string.transferring);
            }
            // Display the status text
            mNotification.contentView.setTextViewText(R.id.status_text, category);
            mNotificationMgr.notify(1001, mNotification);
        }
    }

    /**
     * Progress 100 makes a tap open ReaderCompletedActivity in a new cleared task; lower values
     * reopen the transfer screen with notification type 0.
     */
    private void updateProgressNotification(int progress) {
        FLSUtils.d(TAG, "updateProgressNotification with progress: " + progress);
        Intent notificationIntent = new Intent();
        if (progress == 100) {
            notificationIntent.setComponent(new ComponentName(this, ReaderCompletedActivity.class));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            notificationIntent.setComponent(new ComponentName(this, ReaderTransferActivity.class));
            notificationIntent.putExtra(getApplicationContext().getPackageName()+ ".launcher", "notification");
            notificationIntent.putExtra("notificaiton_type", 0);
        }
        PendingIntent intent = PendingIntent.getActivity(
                this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Reuses the current content view when there is one, so the status text written by the
        // string overload stays; otherwise it inflates the transfer layout.
        RemoteViews contentView = (mNotification == null) ?
                new RemoteViews(getPackageName(), R.layout.transfer_notification_layout) : (mNotification.contentView != null) ?
                        mNotification.contentView :
                            new RemoteViews(getPackageName(), R.layout.transfer_notification_layout);
        try {
            contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_notification);
            contentView.setProgressBar(R.id.status_progress, 100, progress, false);
            contentView.setTextViewText(R.id.time, SimpleDateFormat
                    .getTimeInstance(SimpleDateFormat.SHORT).format(Calendar.getInstance().getTime()));
            // The bar is drawn out of 100, with the time of the update in short format; the status
            // line shows either the completion string or the generic transferring text.
            if (mCurrentCategory != null) {
                String completeType = getString(R.string.transfer_complete);
                String transferStatus = mCurrentCategory.equals(completeType) ? completeType : getString(R.string.transferring);
                contentView.setTextViewText(R.id.status_text, transferStatus);
            }
        }catch (RemoteViews.ActionException e) {
            // If a view action fails, the notification is not posted or made foreground.
            FLSUtils.d(TAG, "Unable to update notification" + e);
            return;
        }

        // The first call builds a notification with empty title and text, since the custom content
        // view carries what is shown; startForeground with id 1001 keeps the service in the
        // foreground during the transfer.
        if (mNotification == null) {
            mNotification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
        }
        mNotification.contentView = contentView;
        mNotification.contentIntent = intent;
        startForeground(1001, mNotification);
        mNotificationMgr.notify(1001, mNotification);
    }

    /**
     * Sets mCancelling first so task and network callbacks that arrive during teardown are
     * dropped. When logging is enabled it starts a SendLogs task and blocks the calling thread for
     * 300 ms so the logs can go out.
     */
    private void cancelAndCleanup(boolean waitForAck) {
        FLSUtils.d(TAG, "Dismissing notification item, canceling webclient and all tasks");
        mCancelling = true;

        SharedPreferences readerPref = getSharedPreferences("log_pref", MODE_PRIVATE);
        if (readerPref.getBoolean("write_log", false)) {
            BackupTask bt = new SendLogs(this, mWebClient);
            bt.start();
            try {
                Thread.sleep(300L); // 300 ms delay in hoping logs will be sent out
            } catch (InterruptedException e) {
                FLSUtils.e(TAG, e.getMessage());
            }
        }

        releaseCpuWakeLock();

        for (BackupTask task : mBackupTasks) {
            task.cancel();
        }
        mBackupTasks.clear();

        if (mWebClient != null) {
            // When waiting for an acknowledgement, WiFi disconnect and unbind happen only in the
            // writer's cancel reply; otherwise they happen at once. Either way mCancelling is
            // already true, which disconnectWiFi needs before it sends anything.
            if (waitForAck) {
                mWebClient
                .cancel(new WebClient.OnTaskCompleteCallback() {
                    @Override
                    public void onRequestCompleted(WebClient.Result result) {
                        disconnectWiFi();
                        unbindWiFiConnectionService();
                    }
                });
            } else {
                mWebClient
                .cancel(null);
                disconnectWiFi();
                unbindWiFiConnectionService();
            }
            mWebClient = null;
        } else {
            disconnectWiFi();
            unbindWiFiConnectionService();
        }
        // Code 1006 tells a remaining client that the service has cancelled; it is skipped when
        // the task was removed.
        if ((mResultReceiver != null) && !mTaskRemoved) {
            mResultReceiver.send(1006, null);
            mResultReceiver = null;
        }
        stopForeground(true);
        // Quitting the looper drops any poll still waiting on mGetSelectedHandler, so it comes
        // after everything that might post to it.
        mThread.quit();
    }

    private void releaseCpuWakeLock() {
        // The lock is not reference counted, so one release frees it and the check keeps a
        // repeated call from releasing an unheld lock.
        if (mCpuWakeLock.isHeld()) {
            mCpuWakeLock.release();
        }
    }

    /**
     * Handles replies from the WiFi connection service on mThread. Connect done (1) sends 1011,
     * which finishes the reconnect path of checkCapability; connection failed (2) reports error
     * type 3 and releases the wake lock unless the transfer already reached 100; disconnect done
     * (3) is only logged.
     */
    private final class WiFiConnServiceHandler extends Handler {

        public WiFiConnServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            FLSUtils.d(TAG, "Receive message from WiFiConnectionService: " + msg.what);
            switch (msg.what) {
                case 1:
                    FLSUtils.d(TAG,"Receive MSG_CONNECT_DONE");
                    if (mResultReceiver != null) {
                        mResultReceiver.send(1011, null);
                    }
                    break;
                case 2:
                    FLSUtils.d(TAG,"Receive MSG_CONNECTION_FAILED");
                    if (mPercentProgress != 100) {
                        sendErrorAndAddNotification(3);
                        releaseCpuWakeLock();
                    }
                    break;
                case 3:
                    FLSUtils.d(TAG,"Receive MSG_DISCONNECT_DONE");
                    break;
                default:
                    break;
            }
        }
    }

    private void bindWiFiConnectionService() {
        // Binds through the application context with an action intent and BIND_AUTO_CREATE;
        // unbinding uses the same context, which the binding requires.
        if (!mWiFiConnServiceBound) {
            Intent intent = new Intent("com.motorola.p2pbinder.reader.intent.action.CONNECT_WIFI_VER_1_1");
            getApplicationContext().bindService(intent, mWiFiServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindWiFiConnectionService() {
        if (mWiFiConnServiceBound) {
            getApplicationContext().unbindService(mWiFiServiceConnection);
            mWiFiConnServiceBound = false;
        }
    }

    /**
     * Sends the disconnect message (what 2) only while cancelling, and then asks for the saved
     * frequency band to be restored.
     */
    private void disconnectWiFi() {
        if (mWiFiConnServiceMessenger == null) {
            FLSUtils.e(TAG, "ERROR - Failed to disconnect WiFi connection");
            return;
        }
        //Only send disconnect message if we are cancelling
        if (mCancelling) {
            Message msg = Message.obtain(null,
                    2, 0, 0);
            try {
                mWiFiConnServiceMessenger.send(msg);
                FLSUtils.v(TAG, "Sending disconnect message");
                restoreWifiFreqBand();
            } catch (RemoteException e) {
                FLSUtils.e(TAG, "Unable to disconnect WiFi",e);
            }
        }
    }

    /**
     * Sent after the writer acknowledges a reconnect request from checkCapability; the result
     * comes back through WiFiConnServiceHandler.
     */
    private void reconnectWiFi() {
        if (mWiFiConnServiceMessenger == null) {
            FLSUtils.e(TAG, "ERROR - Failed to reconnect WiFi connection");
            return;
        }
        Message msg = Message.obtain(null, 6, 0, 0);
        try {
            mWiFiConnServiceMessenger.send(msg);
            FLSUtils.v(TAG, "Sending reconnect message");
        } catch (RemoteException e) {
            FLSUtils.e(TAG, "Unable to reconnect at 5GHz",e);
        }
    }

    private void restoreWifiFreqBand() {
        if (mWiFiConnServiceMessenger == null) {
            FLSUtils.e(TAG, "ERROR - Failed to reconnect WiFi connection");
            return;
        }
        SharedPreferences flsPref = getSharedPreferences("flsPref", MODE_PRIVATE);
        // Reads the stored frequency from flsPref; a value of 0 means nothing is stored and no
        // message is sent, otherwise it goes as arg1 of a message with what 5.
        int oldWifiFreq = flsPref.getInt("wifi_freq",
                0);
        if (oldWifiFreq != 0) {
            Message msg = Message.obtain(null,
                    5, oldWifiFreq, 0);
            try {
                mWiFiConnServiceMessenger.send(msg);
                FLSUtils.v(TAG, "Sending message to set freq band");
            } catch (RemoteException e) {
                FLSUtils.e(TAG, "Unable to restore freq band",e);
            }
        }
    }
}
