/*
 * Runs the reader side of a data migration as a long-lived service. A bound client calls init with
 * a ResultReceiver and a server address, then checkCapability, checkStorage and backup, and each
 * outcome goes back to the client as an integer result code on that receiver. The backup itself is
 * a queue of BackupTask objects run one at a time: each onSuccess callback starts the next task,
 * and every task's progress units add up to one percentage that is shown in a foreground
 * notification and also sent to the peer. A separate bound connection service owns the WiFi link
 * and talks to this class through Messenger messages, which are handled on a background
 * HandlerThread. Shared flags such as mCancelling, mErrorOccurred, mIsReconnecting and
 * mIsErrorRetryShown decide which callbacks and errors still reach the client once a cancel,
 * failure or reconnect has begun.
 */
package com.motorola.frictionless.reader;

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
import android.graphics.BitmapFactory;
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

import com.motorola.frictionless.common.Constants;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MigrateMode;
import com.motorola.frictionless.common.analytics.ReaderSessionAnalytics;
import com.motorola.frictionless.reader.tasks.BackupDeviceSettings;
import com.motorola.frictionless.reader.tasks.BackupMedia;
import com.motorola.frictionless.reader.tasks.BackupMms;
import com.motorola.frictionless.reader.tasks.BackupSms;
import com.motorola.frictionless.reader.tasks.BackupTask;
import com.motorola.frictionless.reader.tasks.SendAnalytics;
import com.motorola.frictionless.reader.tasks.SendLogs;
import com.motorola.migrate.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements BackupTask.Callback, so every queued task reports its progress, category, error and
 * completion back into this one instance.
 */
public class BackupService extends Service implements BackupTask.Callback {
    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("BackupSvc"); //$NON-NLS-1$
    /**
     * Poll indexes run from 0 to 120 inclusive, so the storage-choice wait sends at most 121
     * requests. At the 5 second period that comes to roughly ten minutes before error 17 is
     * reported.
     */
    private static final int GETTYPES_POLL_MAXNUM = 120;
    private static final long GETTYPES_POLL_PERIOD_MILLIS = 5 * 1000; // 5 sec
    /**
     * Only the all-tasks-complete path in onSuccess uses 100. Incremental progress is capped at
     * PROGRESS_ALMOST_DONE, so 99 is the highest it can show, and reaching 100 also means the
     * foreground notification is dropped.
     */
    private static final int PROGRESS_TOTALLY_DONE = 100;
    private static final int PROGRESS_ALMOST_DONE = 99;
    /**
     * These fields are static but are reassigned by each onCreate, so they always refer to the
     * lock of the most recently created instance.
     */
    private static PowerManager mPowerManager = null;
    private static PowerManager.WakeLock mCpuWakeLock = null;
    /**
     * This equals 524288. Any known speed at or below this value triggers result code 1008, in
     * whatever units the tasks report speed.
     */
    private static final int LOW_MIGRATE_SPEED = 512 * 1024;

    // Binder given to clients
    private final IBinder mBinder = new BackupBinder();
    private WebClient mWebClient = null;
    private SocketClient mSocketClient = null;
    private NotificationManager mNotificationMgr = null;
    /**
     * Starts empty in onCreate. checkStorage and the polling path add to it, or in the fallback
     * fill it with every DataType, and backup() reads it to choose which tasks to queue.
     */
    private Set<DataType> mUserSelected;
    /**
     * Runs on mThread's looper, so the polling runnables never execute on the main thread.
     */
    private Handler mGetSelectedHandler;
    private ReaderSessionAnalytics mAnalytics;

    private static final String PREF_WIFI_FREQ = "wifi_freq";
    private static final String FLS_PREF = "flsPref";
    private boolean mWiFiConnServiceBound = false;
    private HandlerThread mThread = null;
    private Messenger mWiFiConnServiceMessenger = null;
    private TimerTask mTimerTask = null;
    /**
     * Once set, it stays true: it suppresses generic 1002 errors both from polling and from
     * sendErrorAndAddNotification.
     */
    private boolean mIsErrorRetryShown = false;
    /**
     * Set when the reconnecting dialog is sent and cleared only by stopTimer. While it is set,
     * generic errors are not forwarded to the client.
     */
    private boolean mIsReconnecting = false;

    /**
     * After a reconnecting message arrives, the connection service has this many milliseconds to
     * report connect-done before the timer sends code 1012.
     */
    private final int RECONNECTING_TIMEOUT = 175 * 1000; // 175 sec

    /**
     * One poll of the peer asking whether its user has picked types after a low-storage result.
     * Each instance carries its own poll index and, when needed, schedules a successor with the
     * index plus one.
     */
    private class GetSelectedTypes implements Runnable {
        private int mNumPolls;

        public GetSelectedTypes(int numPolls) {
            mNumPolls = numPolls;
        }

        @Override
        public void run() {
            FLSUtils.d(TAG, "Poll #: " + mNumPolls + ", checking whether user selected data types yet");
            // mWebClient is set to null during cleanup, so a poll that arrives after cancellation
            // does nothing and the chain stops without reporting anything.
            if (mWebClient != null) {
                mWebClient.getSelectedTypes(new WebClient.OnTaskCompleteCallback() {
                    @Override
                    public void onRequestCompleted(WebClient.Result result) {
                        // Any non-200 status ends polling immediately with error 15; there is no
                        // retry on server errors.
                        if (result.status != 200) {
                            FLSUtils.w(TAG, "WebClient encountered a server error code");
                            handleError(15);
                        } else {
                            FLSUtils.d(TAG, "data " + result.data + ", keys "
                                    + (result.data != null ? result.data.keySet() : null));
                            // Both keys must be present. A response missing either one is treated
                            // as malformed and ends with error 16, rather than being polled again.
                            if ((result.data != null)
                                    && result.data.containsKey("DATA_STRARRAYLIST_SELECTEDTYPES")
                                    && result.data.containsKey("DATA_BOOL_USER_SELECTEDTYPES")) {
                                final ArrayList<String> res = result.data
                                        .getStringArrayList("DATA_STRARRAYLIST_SELECTEDTYPES");
                                final boolean isUserSelectedTypes = result.data.getBoolean(
                                        "DATA_BOOL_USER_SELECTEDTYPES", false);
                                FLSUtils.d(TAG, "IsUserSelected? " + isUserSelectedTypes + ", # selected is " + res.size());
                                if (isUserSelectedTypes) {
                                    handleBackupSelected(res);
                                } else if (mNumPolls < GETTYPES_POLL_MAXNUM) {
                                    FLSUtils.d(TAG, "Polling again");
                                    mGetSelectedHandler.postDelayed(new GetSelectedTypes(mNumPolls + 1),
                                            GETTYPES_POLL_PERIOD_MILLIS);
                                } else {
                                    FLSUtils.w(TAG, "Reached limit of retries");
                                    handleError(17);
                                }
                            } else {
                                FLSUtils.w(TAG, "Missing required data and expected parameters");
                                handleError(16);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Turns the peer's chosen type names into DataType values and merges them into
         * mUserSelected, then tells the client to proceed with result code 1010.
         */
        private void handleBackupSelected(final List<String> res) {
            final Set<DataType> selected = new HashSet<DataType>();

            // Validate strings
            for (String typeS : res) {
                try {
                    // valueOf throws for a name that matches no constant, and the catch below
                    // skips that entry. As a result, one unknown name does not cancel the whole
                    // selection.
                    DataType t = DataType.valueOf(typeS);
                    if (null != t) {
                        selected.add(t);
                    }
                } catch (Exception e) {
                    FLSUtils.w(TAG, "Unable to parse type " + typeS);
                }
            }

            // Only types that belong to one of the after-storage-error choice groups are switched
            // on or off here. A type outside those groups keeps whatever value checkStorage gave
            // it. For example, if a group holds two types and only one comes back selected, the
            // first is added and the second removed.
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

            // just proceed to back up what they selected
            if (null != mResultReceiver) {
                mResultReceiver.send(1010, null);
            }
        }

        /**
         * errorDialog is passed through as the "error_type" extra of result code 1002.
         */
        private void handleError(int errorDialog) {
            FLSUtils.w(TAG, "Unable to check user selected types");
            // clearWiFiState sets mCancelling, so once this error is sent, every later task or
            // request callback returns early.
            if (null != mResultReceiver && !mIsErrorRetryShown) { //show error dialog only when retry is not shown
                clearWiFiState();
                Bundle b = new Bundle();
                b.putInt("error_type", errorDialog);
                mResultReceiver.send(1002, b);
            }
        }
    };

    /**
     * A local binder: clients in the same process call getService to get this instance directly
     * and then call its public methods.
     */
    public class BackupBinder extends Binder {
        BackupService getService() {
            FLSUtils.d(TAG, "BackupBinder: getService" + BackupService.this);
            return BackupService.this;
        }
    }

    /**
     * Connection to the WiFi connection service that bindWiFiConnectionService opens in onCreate.
     * The bound flag kept here decides whether unbindWiFiConnectionService does anything.
     */
    private ServiceConnection mWiFiServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            FLSUtils.d(TAG, "onServiceConnected for WiFiConnectionService");

            // The flag is set even if the messenger could not be registered, so an unbind is still
            // done later.
            sendMessengerToService(service);
            mWiFiConnServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mWiFiConnServiceBound = false;
            FLSUtils.d(TAG, "onServiceDisconnected for WiFiConnectionService");
        }

        private void sendMessengerToService(IBinder bindService) {
            // mThread supplies the looper for the reply handler. Binding starts in onCreate after
            // mThread is created, so this check only fails once cleanup has run.
            if ((bindService != null) && (mThread != null)) {
                mWiFiConnServiceMessenger = new Messenger(bindService);
                // register our messenger with the connection service
                Message msg = Message.obtain(null, 3, 0, 0);

                WiFiConnServiceHandler wifiConnServiceHandler = new WiFiConnServiceHandler(mThread.getLooper());
                Messenger inMessenger = new Messenger(wifiConnServiceHandler);
                msg.obj = inMessenger;

                try {
                    mWiFiConnServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    FLSUtils.e(TAG, "Unable to send messenger to WiFiConnectService", e);
                }
            } else {
                FLSUtils.d(TAG, "Not connected to connection service, bind before sending message.");
            }
        }

    };

    /**
     * Handles status messages from the connection service on mThread. These messages move the
     * client between connected, failed and reconnecting states.
     */
    private final class WiFiConnServiceHandler extends Handler {
        public WiFiConnServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            FLSUtils.d(TAG, "Receive message from WiFiConnectionService: " + msg.what);
            switch (msg.what) {

                // A connect-done message lets the client continue with 1011. It also stops any
                // reconnect timer, which in turn sends 1014 and clears mIsReconnecting.
                case 1:
                    FLSUtils.d(TAG, "Receive MSG_CONNECT_DONE");
                    if (null != mResultReceiver) {
                        mResultReceiver.send(1011, null);
                    }
                    if (mWebClient != null) {
                        mWebClient.setWiFiRecreation(false);
                    }
                    stopTimer();
                    break;

                case 3:
                    FLSUtils.d(TAG, "Receive MSG_DISCONNECT_DONE");
                    break;

                // A connection failure after the transfer has reached 100 is ignored. Earlier, it
                // is reported as error 3 and the CPU wake lock is released.
                case 2:
                    FLSUtils.d(TAG, "Receive MSG_CONNECTION_FAILED");
                    if (mPercentProgress != 100) {
                        sendErrorAndAddNotification(3);
                        releaseCpuWakeLock();
                    }
                    break;

                // The reconnect path runs only if the transfer is unfinished, the WebClient is not
                // already recreating the link and no error has been flagged.
                case 7:
                    FLSUtils.d(TAG, "Receive MSG_RECONNECTING ");
                    boolean isWifiRecreating = false;
                    if (mWebClient != null) {
                        isWifiRecreating = mWebClient.getWiFiRecreation();
                    }
                    if ((mPercentProgress != 100) && !isWifiRecreating && !mErrorOccurred) {
                        if (mWebClient != null) {
                            mWebClient.setWiFiRecreation(false);
                        }
                        // sendErrorAndAddNotification already posts a notification for 1013 under
                        // ID 1001, so the next call only posts it again with the same content.
                        sendErrorAndAddNotification(1013);
                        showErrorNotification(1013);
                        // If connect-done does not arrive within the timeout, the timer task
                        // reports 1012 and stops the backup.
                        startTimer(RECONNECTING_TIMEOUT);
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Compares class names against the running-service list that ActivityManager returns. It
     * returns false if the manager or the list is unavailable.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
            if (list != null) {
                for (ActivityManager.RunningServiceInfo info : list) {
                    if ((info != null) && (info.service != null)) {
                        if (info.service.getClassName().equals(BackupService.class.getName())) {
                            FLSUtils.d(TAG, "service is running");
                            return true;
                        }
                    }
                }
            }
        }

        FLSUtils.d(TAG, "service is NOT running");
        return false;
    }

    /**
     * The last computed percentage. It reads 0 before any progress, 1 to 99 during the transfer
     * and 100 only after every task has succeeded.
     */
    private int mPercentProgress = 0;
    private String mCurrentCategory = null;
    /**
     * Changes only in onStartCommand, when the system restarts the sticky service with a null
     * intent.
     */
    private Constants.StartType mStartType = Constants.StartType.REGULAR_START;
    /**
     * Set by onTaskRemoved, so onDestroy neither waits for the cancel acknowledgement nor sends
     * result 1006.
     */
    private boolean mTaskRemoved = false;
    /**
     * Set only when code 1012 is reported. While it is set, onSuccess stops starting new tasks and
     * stopTimer does not send 1014.
     */
    private boolean mErrorOccurred = false;

    /**
     * Task callback for incremental progress. progress is a count of newly completed units, not a
     * running total, and is added to mTotalProgressCurrent.
     */
    @Override
    public void onProgress(int progress, int speed, int timeLeft) {
        FLSUtils.d(TAG, "progress[" + progress + "] speed[" + speed + "] time left[" + timeLeft + "]");
        if (mCancelling) {
            return;
        }

        if (null == mResultReceiver) {
            return;
        }

        // A speed of -1 skips this check. The low-speed report is sent before the zero-progress
        // early return, so it goes out even when no units were added.
        if (-1 != speed && speed <= LOW_MIGRATE_SPEED) {
            FLSUtils.d(TAG, "onProgress: low transferring speed encounteredd");
            if (null != mResultReceiver) {
                Bundle bundle = new Bundle();
                bundle.putInt("transfer_speed", speed);
                bundle.putInt("time_to_finish", timeLeft);
                mResultReceiver.send(1008, bundle);
            }
        }


        if (progress == 0) {
            return;  // no progress, no need to inform or calculate
        }

        // mTotalProgressMax is the sum computed in backup(). It stays 0 until backup runs, so this
        // check also guards the division below.
        if (mTotalProgressMax <= 0) {
            FLSUtils.w(TAG, "No total progress units.  The notion of progress is invalid. Aborting onProgress");
            return;
        }

        // calculate percentage
        synchronized (this) {
            mTotalProgressCurrent += progress; // update progress
            // The integer division truncates before ceil is applied. Example: current 37 and max
            // 200 give 3700 / 200 = 18. The synchronized block keeps the add and the division
            // together if tasks report from different threads.
            mPercentProgress = (int) Math.round(Math.ceil(mTotalProgressCurrent * 100 / mTotalProgressMax));
            // Any units counted lift the display to at least 1%, so with current 1 and max 1000
            // the client sees 1, not 0.
            if (mPercentProgress == 0) {
                mPercentProgress = 1;
            }
        }

        FLSUtils.i(TAG, "FS mPercentProgress " + mPercentProgress);

        // If tasks report more units than they announced, the value could reach or pass 100.
        // Holding it at 99 keeps the completion notification and the 100 report for onSuccess.
        if (mPercentProgress >= PROGRESS_TOTALLY_DONE) {
            FLSUtils.w(TAG, "From incremental progress, " + progress + " and total progress " + mTotalProgressCurrent
                    + ", Calculated an invalid progress value, " + mPercentProgress + ". Defaulting to "
                    + PROGRESS_ALMOST_DONE);
            mPercentProgress = PROGRESS_ALMOST_DONE;
        }

        // Send to new phone to keep them informed of progress
        if (mWebClient != null) {
            // The peer gets the same percentage that the local notification and the client show.
            mWebClient.sendProgress(mPercentProgress, null);
        }

        // notify ourself by notification
        updateProgressNotification(mPercentProgress);

        // Send to UI
        Bundle b = new Bundle();
        b.putInt("progress_percentage", mPercentProgress);
        if (null != mResultReceiver) {
            mResultReceiver.send(1003, b);
        }

        FLSUtils.d(TAG, "From incremental progress " + progress + " and maxProgress " + mTotalProgressMax
                + " and currentProg " + mTotalProgressCurrent + ", determined percent progress to be "
                + mPercentProgress);
    }

    /**
     * Task callback for a category change. The category is saved so getCurrentCategory and the
     * notification title can use it.
     */
    @Override
    public void onProgress(String category) {
        if (mCancelling) {
            return;
        }

        if (null == mResultReceiver) {
            return;
        }

        if (category == null) {
            FLSUtils.e(TAG, "onProgress passing in NULL category");
        } else {
            mCurrentCategory = category;

            // notify ourself by notification
            updateProgressNotification(category);

            // Send to UI as a bundle tied to a service progress update
            Bundle b = new Bundle();
            b.putString("category", category);
            if (null != mResultReceiver) {
                mResultReceiver.send(1007, b);
            }
            FLSUtils.d(TAG, "Sending " + category);
        }
    }

    /**
     * The error detail is not used; every task error is reported as code 1. Unless a retry or
     * reconnect dialog is flagged, that path calls clearWiFiState, which sets mCancelling, so
     * later task callbacks are ignored.
     */
    @Override
    public void onError(BackupTask.BackupError error) {
        sendErrorAndAddNotification(1);
    }

    /**
     * Task completion callback, which drives the queue forward. Because each next task starts only
     * from here, tasks never run at the same time.
     */
    @Override
    public void onSuccess() {
        if (mCancelling) {
            return;
        }

        if (null == mResultReceiver) {
            return;
        }

        // When any task finishes, start the next task
        BackupTask task = mBackupTasks.poll();

        // With mErrorOccurred set, the polled task is dropped without starting, and the queue is
        // not drained any further.
        if (mErrorOccurred) {
            FLSUtils.i(TAG, "Error occurred, do not start the next task");
        } else if (task == null) {
            FLSUtils.i(TAG, "All tasks complete. Backup complete");

            // notify the UI should be 100% and 'done'
            mPercentProgress = PROGRESS_TOTALLY_DONE;
            updateProgressNotification(mPercentProgress);
            // This has to run before mResultReceiver is cleared, because onProgress(String)
            // returns early when there is no receiver. It stores the completion text as the
            // category and refreshes the notification.
            onProgress(getString(R.string.transfer_complete));
            if (null != mResultReceiver) {
                mResultReceiver.send(1000, new Bundle());
            }

            // Clearing the receiver makes any late callback from a task or request return early.
            mResultReceiver = null;

            // Send final notification to phone
            if (mWebClient != null) {
                mWebClient.sendProgress(PROGRESS_TOTALLY_DONE, null);
            }

            // The wake lock was acquired in backup() and is released here only on full success.
            // The error paths release it separately.
            releaseCpuWakeLock();
        } else {
            FLSUtils.i(TAG, "Finished pending task, and starting on " + task.getClass().getSimpleName());
            // The next task is started on whatever thread delivered this callback.
            task.start();
        }
    }

    /**
     * Creates the shared background thread, the task queue, the wake lock and the selected-type
     * set, then starts binding to the connection service.
     */
    @Override
    public void onCreate() {
        FLSUtils.d(TAG, "onCreate()");
        // mThread must exist before the binding completes, because sendMessengerToService builds
        // its reply handler on this thread's looper.
        mThread = new HandlerThread("BackupServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mGetSelectedHandler = new Handler(mThread.getLooper());
        mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Accumulate all tasks
        mBackupTasks = new LinkedList<>();

        mTotalProgressCurrent = 0;
        mTotalProgressMax = 0;

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mCpuWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + "Cpu");
        // The data types that the user selected to back up
        mUserSelected = new HashSet<DataType>();

        // With reference counting off, one release frees the lock no matter how many times
        // backup() acquired it.
        mCpuWakeLock.setReferenceCounted(false);

        bindWiFiConnectionService();

        mAnalytics = ReaderSessionAnalytics.getAnalytics(this);
        if (null == mAnalytics) {
            FLSUtils.e(TAG, "Analytics not available. ");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FLSUtils.i(TAG, "Received start id " + startId + ": " + intent);
        // When the system restarts a START_STICKY service whose process was killed, it can deliver
        // a null intent. In that case the start type is recorded as a restart, the foreground
        // notification is dropped and a generic error is shown.
        if (intent == null) {
            mStartType = Constants.StartType.RESTART_AFTER_SHUT_DOWN;
            stopForeground(true);
            showErrorNotification(1);
        }
        return START_STICKY;
    }

    /**
     * If the task was removed, onTaskRemoved has already asked the peer to cancel, so cleanup here
     * does not wait for the acknowledgement before disconnecting.
     */
    @Override
    public void onDestroy() {
        FLSUtils.d(TAG, "onDestroy. mAnalytics = " + mAnalytics);
        if (null != mAnalytics) {
            FLSUtils.i(TAG, "Perceived Reader Analytics: " + mAnalytics);
        }

        // cancel current tasks and reinitialize the task queue,
        // do not wait for the cancel ack if the task has been removed
        cancelAndCleanup(!mTaskRemoved);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        FLSUtils.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent i) {
        FLSUtils.d(TAG, "onUnbind");
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent i) {
        FLSUtils.d(TAG, "onRebind");
    }

    /**
     * Called when the user removes the app's task. It stops the backup, asks the peer to cancel,
     * disconnects and unbinds, then unbinds the app's backup helper.
     */
    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        FLSUtils.d(TAG, "onTaskRemoved received");
        mTaskRemoved = true;
        // mCancelling has to be set before disconnectWiFi runs, because that method only sends the
        // disconnect message while cancelling. It also makes task callbacks return early.
        mCancelling = true;

        // The pending tasks are dropped without being cancelled; cancelAndCleanup cancels only
        // what is still queued at that point.
        mBackupTasks.clear();
        if (mWebClient != null) {
            mWebClient.cancel(new WebClient.OnTaskCompleteCallback() {
                @Override
                public void onRequestCompleted(WebClient.Result result) {
                    disconnectWiFi();
                    unbindWiFiConnectionService();
                }
            });
        } else {
            disconnectWiFi();
            unbindWiFiConnectionService();
        }

        try {
            // Blocks the calling thread for one second before the helper is unbound.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            FLSUtils.e(TAG, e.getMessage());
        }

        Application app = getApplication();
        if (app instanceof HasReaderCapabilities) {
            ((HasReaderCapabilities) app).getBackupHelper().unbind();
        }

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Destination for every result code sent to the client. It is set by init or setReceiver and
     * cleared on completion or cleanup, and null checks on it gate most callbacks.
     */
    private ResultReceiver mResultReceiver = null;
    /**
     * Holds only tasks that have not started yet: poll removes each task before it is started.
     */
    private LinkedList<BackupTask> mBackupTasks = null;

    /**
     * Must be called before checkCapability, checkStorage or backup, since each of those does
     * nothing without mWebClient. With a null ip, error 1 goes to whatever receiver was set
     * earlier, plus a notification.
     */
    public void init(ResultReceiver rReceiver, String ip) {
        if (null == ip) {
            FLSUtils.e(TAG, "ERROR!!! - Could not get service ip address");
            sendErrorAndAddNotification(1);
            return;
        }

        FLSUtils.d(TAG, "About to start WebClient to connect with server: " + ip);

        // Connect to the new phone with socket and web services
        mWebClient = new WebClient(this, ip, false);
        mSocketClient = new SocketClient(this, ip);
        // The WebClient is given the same SocketClient that BackupMedia later receives in
        // backup().
        mWebClient.mSocketClient = mSocketClient;
        mResultReceiver = rReceiver;
    }

    /**
     * Sets mCancelling first so the disconnect is actually sent. When a WebClient exists, the peer
     * is told to cancel and the disconnect and unbind wait for its reply.
     */
    public void clearWiFiState() {
        FLSUtils.i(TAG, "clearWiFiState received");
        // Tell new phone to disconnect WiFi Direct
        mCancelling = true;
        if (mWebClient != null) {
            mWebClient.cancel(new WebClient.OnTaskCompleteCallback() {
                @Override
                public void onRequestCompleted(WebClient.Result result) {
                    // User can select send or cancel, regardless, disconnect
                    disconnectWiFi();
                    unbindWiFiConnectionService();
                }
            });
        } else {
            disconnectWiFi();
            unbindWiFiConnectionService();
        }
    }

    /**
     * Sends 1 or 0 for automatic WiFi frequency. The reply decides whether the link must be
     * reconnected before the client continues with result 1011.
     */
    public void checkCapability(boolean wifiFreqAuto) {
        FLSUtils.d(TAG, "checkCapability");
        if (mWebClient != null) {
            mWebClient.checkCapability((wifiFreqAuto == true) ? 1
                    : 0, new WebClient.OnTaskCompleteCallback() {

                @Override
                public void onRequestCompleted(WebClient.Result result) {
                    if (mCancelling || (null == mResultReceiver)) {
                        return;
                    }

                    // A non-200 status sends 1011 only when the status is 603. Any other failure
                    // sends nothing to the client.
                    if (result.status != 200) {
                        FLSUtils.d(TAG, "Could not checkCapability");
                        if (!mCancelling && (null != mResultReceiver)) {
                            if (result.status == 603) {
                                mResultReceiver.send(1011, null);
                            }
                        }
                    } else {
                        int reconnect = result.data.getInt("WIFI_RECONNECT");
                        FLSUtils.d(TAG, "Should reconnect ? " + reconnect);
                        // When the peer asks for a reconnect, the acknowledgement goes out first.
                        // On success the reconnect message goes to the connection service, and
                        // 1011 then arrives later from the connect-done message.
                        if (reconnect == 1) {
                            mWebClient.sendReconnectAck(new WebClient.OnTaskCompleteCallback() {
                                @Override
                                public void onRequestCompleted(WebClient.Result result) {
                                    if (!mCancelling && (null != mResultReceiver)) {
                                        if (result.status == 603) {
                                            mResultReceiver.send(1011, null);
                                        } else {
                                            reconnectWiFi();
                                        }
                                    }
                                }
                            });
                        } else {
                            if (null != mResultReceiver) {
                                mResultReceiver.send(1011, null);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the peer whether it has room for the selected types. Every outcome ends in result 1010
     * for the client, either immediately or after the user on the other device chooses.
     */
    public void checkStorage() {
        if (null == mWebClient) {
            return;
        }

        // Once connected, check the capabilities of the new phone, if older
        // version, it will not support checkStorage.
        // The result codes sent through the ResultReceiver can directly
        // trigger dialogs on the Activity.
        mWebClient.checkStorage(new WebClient.OnTaskCompleteCallback() {

            @Override
            public void onRequestCompleted(WebClient.Result result) {
                // A cancel or a missing receiver drops the reply without sending anything.
                if (mCancelling) {
                    return;
                }

                if (null == mResultReceiver) {
                    return;
                }

                // Each failure inside this block is turned into an exception, so the catch below
                // handles all of them the same way.
                try {
                    if (result.status != 200) {
                        throw new Exception("Could not invoke checkStorage on server. Could be older writer.");
                    }
                    // The writer has the info, so it's up too them to make the
                    // determination internally, simply need to check whether
                    // selected_available extra to proceed or not
                    final ArrayList<String> selectedTypesStr = result.data
                            .getStringArrayList("DATA_STRARRAYLIST_SELECTEDTYPES");
                    // Assume that no selected types means we should do nothing
                    if (null == selectedTypesStr) {
                        throw new Exception("Failed to get info from new phone, assume device will not be full");
                    }
                    // Types are added to mUserSelected, not replaced, and unknown names are
                    // skipped.
                    initUserSelectedTypes(selectedTypesStr);
                    boolean isEnoughSpace = result.data
                            .getBoolean("DATA_BOOL_ENOUGHSPACE");
                    // When there is not enough space, the first poll is scheduled after one
                    // period. GetSelectedTypes then keeps asking until the peer reports a user
                    // choice or the limit is reached.
                    if (isEnoughSpace) { // continue with whatever is selected
                        if (null == mResultReceiver) {
                            throw new Exception("Result receiver unavailable");
                        }
                        mResultReceiver.send(1010, null);
                    } else {
                        // Wait for user on writer to select data types
                        FLSUtils.d(TAG, "For the first time, waiting for user on Writer to select data types");
                        // Since old writers do not implement this next API
                        // call, poll for some max number of tries before Reader
                        // gives up
                        mGetSelectedHandler.postDelayed(new GetSelectedTypes(0), GETTYPES_POLL_PERIOD_MILLIS);
                    }
                } catch (Exception e) {
                    // Fallback: any failure selects every DataType and tells the client to
                    // proceed, so the backup is still attempted in full.
                    FLSUtils.w(TAG, "Ignoring error and will attempt migrate anyway. Unable to check storage. "
                            + e.getMessage());
                    mUserSelected.addAll(Arrays.asList(DataType.values()));
                    if (null != mResultReceiver) {
                        mResultReceiver.send(1010, null);
                    }
                }
            }

            // Parses each name with valueOf. An unknown name throws and is skipped, leaving the
            // types already parsed in place.
            private void initUserSelectedTypes(final ArrayList<String> selectedTypesStr) {
                for (String typeStr : selectedTypesStr) {
                    try {
                        DataType t = DataType.valueOf(typeStr);
                        if (null != t) {
                            mUserSelected.add(t);
                        }
                    } catch (Exception e) {
                        FLSUtils.w(TAG, "Skipping unknown type " + typeStr);
                    }
                }
                FLSUtils.d(TAG, "User selected types " + mUserSelected);
            }
        });
    }

    // Asynchronously backup to new phone data type selected by user, sequencing
    // sending the different categories of data one after the other
    public void backup() {
        // The lock is taken before the initialization check, so an early return leaves it held
        // until a later release.
        mCpuWakeLock.acquire();
        if ((mWebClient == null) || (mResultReceiver == null)) {
            FLSUtils.e(TAG, "Not initialized properly");
            return;
        }
        // Clearing mCancelling re-enables the task callbacks, which an earlier clearWiFiState
        // could have disabled.
        mCancelling = false;

        FLSUtils.i(TAG, "Backing up the following data types only " + mUserSelected);

        // Clear task list
        mBackupTasks.clear();

        // Prepare each task to be executed one by one, send analytics first and
        // again in the last place so that Reader completes collecting
        // analytics before transmission to writer
        mBackupTasks.add(new SendAnalytics(this, mWebClient));

        // Device settings and media are always added
        mBackupTasks.add(new BackupDeviceSettings(this, mWebClient, mUserSelected));
        // BackupMedia goes over the socket client, while the other tasks use the WebClient.
        mBackupTasks.add(new BackupMedia(this, mSocketClient, mUserSelected));

        // Optinally add SMS and MMS based on what user selected
        if (mUserSelected.contains(DataType.MMS)) {
            mBackupTasks.add(new BackupMms(this, mWebClient));
        }

        if (mUserSelected.contains(DataType.SMS)) {
            mBackupTasks.add(new BackupSms(this, mWebClient));
        }

        // Include analytics as last step
        mBackupTasks.add(new SendAnalytics(this, mWebClient));

        // check pref to see if we should send a log file
        SharedPreferences prefs = getSharedPreferences("log_pref",
                MODE_PRIVATE);
        // The log task is queued last and only when the "write_log" preference is true.
        if (prefs.getBoolean("write_log", false)) {
            mBackupTasks.add(new SendLogs(this, mWebClient));
        }

        // reset progress time and calculate all progress units we need to
        // backup
        mTotalProgressMax = mTotalProgressCurrent = mPercentProgress = 0;
        // Progress and the error flag are reset before the units are summed. Example: tasks
        // reporting 10, 50, 200 and 40 units give mTotalProgressMax 300.
        mErrorOccurred = false;
        for (BackupTask t : mBackupTasks) {
            int increment = t.getTotalUnitsProgress();
            FLSUtils.d(TAG, "For backup task, " + t + ", progress units are: " + increment);
            mTotalProgressMax += increment;
            // The callback and analytics are attached to every task before any task starts,
            // because the first task may report right after start.
            t.setCallback(this);
            if (null != mAnalytics) {
                t.setAnalytics(mAnalytics);
            }
        }

        // Start the first task in the queue, and next one will follow successful
        // completion of the presently running one.  This ensures a proper overall
        // progress metric is calculated that accounts for ALL the categories
        // being sent.  Do not submit concurrent tasks (which could lead to
        // undefined progress results towards the migration.
        final BackupTask first = mBackupTasks.poll();
        // Only the first task is started here; the rest start one by one from onSuccess.
        if (null != first) {
            FLSUtils.i(TAG, "Starting backup with task " + first.getClass().getSimpleName());
            first.start();
        }

        // The count logged here excludes the task that was just started.
        FLSUtils
                .d(TAG, "backup: reinitializing list of " + mBackupTasks.size()
                        + " tasks to execute and found total progress-units: " + mTotalProgressMax);
    }

    /**
     * Lets a client that binds again take over the result stream without calling init again.
     */
    public void setReceiver(ResultReceiver rReceiver) {
        mResultReceiver = rReceiver;
    }

    public int getCurrentProgress() {
        return mPercentProgress;
    }

    public String getCurrentCategory() {
        return mCurrentCategory;
    }

    public Constants.StartType getStartedType() {
        return mStartType;
    }


    /**
     * Once set, task callbacks, request replies and error reports are ignored. disconnectWiFi,
     * however, only acts while it is set. Only backup() clears it.
     */
    private boolean mCancelling = false;
    /**
     * Running sum of the incremental units from onProgress, reset in backup().
     */
    private int mTotalProgressCurrent = 0;
    private int mTotalProgressMax = 0;

    /**
     * Sends an error code to the client and posts an error notification. While cancelling, nothing
     * is sent and no notification is posted.
     */
    private void sendErrorAndAddNotification(int error) {
        if (mCancelling) {
            return;
        }

        // Send error to UI if service is connected, or reporting error while
        // initializing
        Bundle bundle = new Bundle();
        bundle.putInt("error_type", error);
        if (null != mResultReceiver) {
            // 1013 marks the reconnecting dialog as shown, which blocks later generic errors until
            // stopTimer clears the mark.
            if (error == 1013) {
                FLSUtils.i(TAG, "Reconnecting dialog send to activity");
                mIsReconnecting = true;
                mResultReceiver.send(1013, bundle);
            } else if (error == 1012) {
                FLSUtils.i(TAG, "Reconnecting failed send to activity");
                mErrorOccurred = true;
                mIsErrorRetryShown = true;
                // This clearWiFiState sets mCancelling before the client gets 1012, so the task
                // callbacks stop.
                clearWiFiState();
                mResultReceiver.send(1012, bundle);
            } else if (!mIsErrorRetryShown && !mIsReconnecting) {
                // Don't send error if reconnecing retry dialog is visible
                FLSUtils.i(TAG, "Other errors send to activity");
                clearWiFiState();
                mResultReceiver.send(1002, bundle);
            }
        }

        // Show error on status bar
        showErrorNotification(error);
    }

    /**
     * Posts an error notification under ID 1001, the same ID the progress notification uses, so an
     * error replaces the progress display. Tapping it brings the transfer activity forward with
     * the error code.
     */
    private void showErrorNotification(int type) {
        FLSUtils.d(TAG, "showErrorNotification for type: " + type);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        if (FLSUtils.isAndroidLCompatible()) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_l));
            builder.setSmallIcon(R.drawable.ic_notification);
        } else {
            builder.setSmallIcon(R.drawable.ic_notification);
        }
        builder.setLocalOnly(true);
        builder.setAutoCancel(true);

        Intent resultIntent = new Intent(this, ReaderTransferActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        String key = getApplicationContext().getPackageName() + ".launcher";
        resultIntent.putExtra(key, "notification");
        // The extra key is used as spelled. Error notifications send 1 and progress notifications
        // send 0, so the activity can tell them apart.
        resultIntent.putExtra("notificaiton_type", 1);
        resultIntent.putExtra("error_type", type);

        final int PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity, so
        // each new notification overwrites the extras of the previous one.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent, PI_FLAGS);

        switch (type) {

            case 1013:
                builder.setContentTitle(getString(R.string.error_wifi_title))
                        .setContentText(getString(R.string.reconnect_desc)).setContentIntent(pIntent);
                break;

            case 1012:
                builder.setContentTitle(getString(R.string.reconnect_title))
                        .setContentText(getString(R.string.retry_desc)).setContentIntent(pIntent);
                break;

            case 3:
                builder.setContentTitle(getString(R.string.error_wifi_title))
                        .setContentText(getString(R.string.error_wifi_mesg)).setContentIntent(pIntent);
                break;

            case 1:
            // Code 1 and any code without its own case share the default title and message.
            default:
                builder.setContentTitle(getString(R.string.error_default_title))
                        .setContentText(getString(R.string.error_default_mesg)).setContentIntent(pIntent);
                break;
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationMgr.notify(1001, notification);
    }

    /**
     * Converts a category update into a percentage refresh. The completion text forces 100.
     */
    private void updateProgressNotification(String category) {
        FLSUtils.d(TAG, "updateProgressNotification category " + category);
        // PROGRESS_TOTALLY_DONE / PROGRESS_TOTALLY_DONE is 1, so before any progress the bar shows
        // 1%.
        int percentage = mPercentProgress > 0 ? mPercentProgress : PROGRESS_TOTALLY_DONE / PROGRESS_TOTALLY_DONE;

        if ((category != null) && category.equals(getString(R.string.transfer_complete))) {
            percentage = PROGRESS_TOTALLY_DONE;
        }

        updateProgressNotification(percentage);
    }

    /**
     * Builds the custom progress notification. At 100 it switches to a completion notification and
     * leaves the foreground state.
     */
    private void updateProgressNotification(int percentage) {
        FLSUtils.d(TAG, "updateProgressNotification with progress: " + percentage);
        boolean isCompleted = false;

        PendingIntent deleteIntent = null;
        PendingIntent resultPendingIntent = null;

        Intent resultIntent = new Intent();
        // Only exactly 100 counts as complete. At that point a delete broadcast is attached and a
        // tap opens the completed activity in a fresh task.
        if (percentage == PROGRESS_TOTALLY_DONE) {
            deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(
                    "com.motorola.migrate.helper.intent.action.ACTION_NOTIF_DELETED"),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            isCompleted = true;
            resultIntent.setComponent(new ComponentName(this, ReaderCompletedActivity.class));
            String key = getApplicationContext().getPackageName() + ".launcher";
            resultIntent.putExtra(key, "notification");
            final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            resultIntent.setFlags(FLAGS);
        } else {
            resultIntent.setComponent(new ComponentName(this, ReaderTransferActivity.class));
            String key = getApplicationContext().getPackageName() + ".launcher";
            resultIntent.putExtra(key, "notification");
            resultIntent.putExtra("notificaiton_type", 0);
        }

        final int PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;
        resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PI_FLAGS);

        RemoteViews nView = new RemoteViews(getPackageName(), R.layout.transfer_notification_layout);

        try {
            // The bar's maximum is 100, so percentage is shown directly as the filled amount.
            nView.setProgressBar(R.id.status_progress, PROGRESS_TOTALLY_DONE, percentage, false);

            DateFormat localeSensitiveFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            String currentTimeString = localeSensitiveFormat.format(Calendar.getInstance().getTime());
            nView.setTextViewText(R.id.time, currentTimeString);

            // When no category has arrived yet, the layout's default status text is left as it is.
            if (mCurrentCategory != null) {
                String title = null;
                if (mCurrentCategory.equals(getString(R.string.transfer_complete))) {
                    title = mCurrentCategory;
                } else {
                    title = String.format(getResources().getString(R.string.transferring_with_percentage), percentage);
                }
                nView.setTextViewText(R.id.status_text, title);
            }
        } catch (RemoteViews.ActionException e) {
            // If the remote views cannot be filled, nothing is posted and any existing
            // notification stays as it was.
            FLSUtils.d(TAG, "Unable to update notification" + e);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The notification auto-cancels only when complete; while the transfer is running, a tap
        // leaves it in place.
        builder.setLocalOnly(true).setAutoCancel(isCompleted).setContentTitle("").setContentText("")
                .setDeleteIntent(deleteIntent);
        if (FLSUtils.isAndroidLCompatible()) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_l));
            builder.setSmallIcon(R.drawable.ic_notification);
        } else {
            builder.setSmallIcon(R.drawable.ic_notification);
        }

        Notification notification = builder.build();
        notification.contentView = nView;

        // Must call before notify(ID, notification)
        notification.contentIntent = resultPendingIntent;

        // Below 100 the service stays in the foreground under ID 1001. At 100 the foreground
        // notification is removed, and the notify call below posts the completion as an ordinary
        // notification.
        if (percentage != 100) {
            startForeground(1001, notification);
        } else {
            stopForeground(true);
        }

        mNotificationMgr.notify(1001, notification);
    }

    /**
     * Stops everything: it cancels queued tasks and the peer session, disconnects and unbinds
     * WiFi, tells the client with 1006 and quits the background thread. waitForAck decides whether
     * the disconnect waits for the peer's cancel reply.
     */
    private void cancelAndCleanup(boolean waitForAck) {
        FLSUtils.d(TAG, "Canceling webclient and all tasks");
        mCancelling = true;
        SharedPreferences prefs = getSharedPreferences("log_pref",
                MODE_PRIVATE);
        if (prefs.getBoolean("write_log", false)) {
            BackupTask bt = new SendLogs(this, mWebClient);
            // This log task is started directly, with no callback and outside the queue.
            bt.start();

            // allow file writes to properly terminate
            try {
                // Pauses 300 ms so the log write started above can finish before the teardown
                // continues.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                FLSUtils.e(TAG, e.getMessage());
            }
        }
        releaseCpuWakeLock();
        // Cleanup all other tasks if there are any
        for (BackupTask task : mBackupTasks) {
            // Only tasks still queued are cancelled, because the running task was already polled
            // off the queue.
            task.cancel();
        }
        mBackupTasks.clear();

        if (mWebClient != null) {
            if (waitForAck) {
                mWebClient.cancel(new WebClient.OnTaskCompleteCallback() {
                    @Override
                    public void onRequestCompleted(WebClient.Result result) {
                        disconnectWiFi();
                        unbindWiFiConnectionService();
                    }
                });
            } else {
                // Without waiting, the cancel is sent with no callback and the WiFi is
                // disconnected at once.
                mWebClient.cancel(null);
                disconnectWiFi();
                unbindWiFiConnectionService();
            }
            mWebClient = null;
        } else {
            disconnectWiFi();
            unbindWiFiConnectionService();
        }
        // After a task removal the receiver is kept and no 1006 is sent.
        if (mResultReceiver != null && !mTaskRemoved) {
            mResultReceiver.send(1006, null);
            mResultReceiver = null;
        }

        stopTimer();
        stopForeground(true);
        // Quitting the thread discards pending polls and connection-service messages, so none run
        // after cleanup.
        mThread.quit();
    }

    /**
     * Checking isHeld lets every end path call this whether or not backup() ever acquired the
     * lock.
     */
    private void releaseCpuWakeLock() {
        if (mCpuWakeLock.isHeld()) {
            // release lock
            mCpuWakeLock.release();
        }
    }

    /**
     * Binds to the connection service by explicit component. The bound flag is set in
     * onServiceConnected, not here.
     */
    private void bindWiFiConnectionService() {
        if (!mWiFiConnServiceBound) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.motorola.migrate",
                    "com.motorola.p2pbinder.reader.ReaderConnectionService"));
            Context context = getApplicationContext();
            // Binding and unbinding both use the application context, because unbindService must
            // be called on the same context that bound.
            context.bindService(intent, mWiFiServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Synchronized because it can be reached from request callbacks and from lifecycle calls. The
     * flag is cleared even if unbinding throws.
     */
    private synchronized void unbindWiFiConnectionService() {
        if (mWiFiConnServiceBound) {
            // unbindService throws if the connection is not registered
            try {
                getApplicationContext().unbindService(mWiFiServiceConnection);
            } catch (IllegalArgumentException ex) {
                FLSUtils.e(TAG, "Caught IllegalArgumentException while unbindService", ex);
            }
            mWiFiConnServiceBound = false;
        }

    }

    /**
     * Sends the disconnect request and then the saved frequency band, but only while cancelling.
     * Callers therefore set mCancelling first.
     */
    private void disconnectWiFi() {
        if (mWiFiConnServiceMessenger == null) {
            FLSUtils.e(TAG, "ERROR - Failed to disconnect WiFi connection");
            return;
        }

        if (mCancelling) {
            Message mesg = Message.obtain(null, 2, 0, 0);
            try {
                mWiFiConnServiceMessenger.send(mesg);
                FLSUtils.v(TAG, "Sending disconnect message");
                // reset to use original freq
                restoreWifiFreqBand();
            } catch (RemoteException e) {
                FLSUtils.e(TAG, "Unable to disconnect WiFi", e);
            }
        }
    }

    /**
     * Asks the connection service, with what=6, to re-establish the link. Success is reported back
     * as a connect-done message.
     */
    private void reconnectWiFi() {
        if (mWiFiConnServiceMessenger == null) {
            FLSUtils.e(TAG, "ERROR - Failed to reconnect WiFi connection");
            return;
        }
        Message mesg = Message.obtain(null, 6, 0, 0);
        try {
            mWiFiConnServiceMessenger.send(mesg);
            FLSUtils.v(TAG, "Sending reconnect message");
        } catch (RemoteException e) {
            FLSUtils.e(TAG, "Unable to reconnect at 5GHz", e);
        }
    }

    /**
     * Sends the frequency band saved in preferences back to the connection service.
     */
    private void restoreWifiFreqBand() {
        if (mWiFiConnServiceMessenger == null) {
            FLSUtils.e(TAG, "ERROR - Failed to reconnect WiFi connection");
            return;
        }

        SharedPreferences p = getSharedPreferences(FLS_PREF, MODE_PRIVATE);
        int originalFreqBand = p.getInt(PREF_WIFI_FREQ, 0);

        // A missing or zero saved value means there is nothing to restore, so no message is sent.
        if (originalFreqBand != 0) {
            // The band value travels in arg1 of a what=5 message.
            Message mesg = Message.obtain(null, 5, originalFreqBand, 0);
            try {
                mWiFiConnServiceMessenger.send(mesg);
                FLSUtils.v(TAG, "Sending message to set freq band");
            } catch (RemoteException e) {
                FLSUtils.e(TAG, "Unable to restore freq band", e);
            }
        }
    }

    /**
     * Arms a one-shot reconnect timeout on a new Timer thread, first cancelling any pending
     * timeout.
     */
    private synchronized void startTimer(int reconnectTime) {
        stopTimer(); //terminates any existing timer
        FLSUtils.d(TAG, "Retry startTimer called");
        // When the timeout fires on the Timer thread, it reports 1012, which also cancels the WiFi
        // session and sets mErrorOccurred. It then releases the lock and empties the queue so no
        // further task starts.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                FLSUtils.d(TAG, "Reconnecting timer triggered");
                sendErrorAndAddNotification(1012);
                releaseCpuWakeLock();
                mCancelling = true;
                mBackupTasks.clear();
            }
        };
        Timer timer = new Timer();
        timer.schedule(mTimerTask, reconnectTime);
    }

    /**
     * Cancels a pending reconnect timeout. Only when one was pending does it tell the client with
     * 1014 and clear mIsReconnecting.
     */
    private synchronized void stopTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
            // If the timeout already reported an error, no 1014 is sent and mIsReconnecting stays
            // set.
            if (null != mResultReceiver && !mErrorOccurred) {
                FLSUtils.i(TAG, "Reconnecting timer stopped");
                Bundle bundle = new Bundle();
                mResultReceiver.send(1014, bundle);
                mIsReconnecting = false;
            }
            FLSUtils.i(TAG, "Timer cancelled");
        }
    }

}
