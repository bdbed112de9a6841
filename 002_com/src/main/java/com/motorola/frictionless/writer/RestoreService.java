/*
 * Runs the receiving side of a data transfer as an Android service. restore() starts a web server
 * and a socket receiver. A listener on the web server passes category, percentage, completion,
 * cancellation and error events to the client through a ResultReceiver, and keeps a progress
 * notification in the foreground. onCreate binds a separate Wi-Fi connection service and hands it
 * a Messenger whose handler runs on a background HandlerThread, so peer connect, disconnect and
 * error messages are handled there. A peer disconnect starts a 180-second timer that reports error
 * 1012 unless a reconnect cancels it first. Clients bind, get the service through RestoreBinder
 * and call restore() with their receiver.
 */
package com.motorola.frictionless.writer;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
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
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.writer.server.SocketReceiver;
import com.motorola.frictionless.writer.server.WebServer;
import com.motorola.frictionless.writer.server.WebServerListener;
import com.motorola.migrate.R;
import com.motorola.migrate.helper.RunNotification;
import com.motorola.migrate.mail.LogsNotification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RestoreService extends Service {

    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("RestoreService");
    /**
     * Static, so every instance shares these two fields, and each onCreate overwrites them.
     */
    private static PowerManager mPowerManager = null;
    /**
     * Made non-reference-counted in onCreate, so a single release frees it however many times
     * acquire was called.
     */
    private static PowerManager.WakeLock mCpuWakeLock = null;
    private final IBinder mBinder = new RestoreBinder();
    /**
     * Looper for WiFiConnectionHandler. It is started in onCreate before the bind, because
     * onServiceConnected needs its looper, and it is quit last in onDestroy.
     */
    HandlerThread mThread = null;
    private Context mContext = this;
    /**
     * Channel to the client UI. While it is null, the listener callbacks and error paths send
     * nothing; it is cleared on cancel, completion and destroy so later events are dropped.
     */
    private ResultReceiver mResultReceiver = null;
    private WebServer mWebServer = null;
    private SocketReceiver mSocketReceiver = null;
    /**
     * Set when the connection service binds and cleared when it disconnects. While it is null,
     * messages by id are logged and dropped.
     */
    private Messenger mConnServiceMessenger = null;
    private boolean mWiFiServiceBound = false;
    /**
     * Pending reconnect timeout, if any. It is read and written only inside the synchronized
     * startTimer and stopTimer, because the timer thread and the handler thread both reach it.
     */
    private TimerTask mTimerTask = null;

    /**
     * On connect, the reply Messenger is registered before the capability request is sent, so the
     * answer (message 10) has a handler to arrive at.
     */
    private ServiceConnection mWiFiServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            sendMessengerToService(service);
            mWiFiServiceBound = true;
            FLSUtils.d(TAG, "bound to WiFiConnectionService");
            getDeviceWiFiCapability();
        }

        public void onServiceDisconnected(ComponentName className) {
            mConnServiceMessenger = null;
            mWiFiServiceBound = false;
            FLSUtils.d(TAG, "unbound to WiFiConnectionService");
        }
    };
    private NotificationManager mNotificationMgr = null;
    /**
     * Stays null until onComplete copies the transfer report into it.
     */
    private Bundle mReport = null;
    private String mCurrentCategory = null;
    private int mCurrentProgress = 0;
    /**
     * Raw category string as the web server sends it, used by restartServer. mCurrentCategory
     * holds the localized text instead.
     */
    private String mCurrentApp = null;
    /**
     * Both start at -1, meaning not yet reported. checkCapability treats -1 as unknown and then
     * never asks for a new group.
     */
    private int mDeviceDualBand = -1;
    private int mDeviceWifiCapability = -1;
    /**
     * Set by onServiceError. Once it is set, a peer disconnect no longer starts a reconnect wait.
     */
    private boolean mIsServiceError = false;
    /**
     * Milliseconds: 180000 ms is three minutes of waiting for the peer to return.
     */
    private final int RECONNECTING_TIMEOUT = 180000;
    // How the service was started
    private Constants.StartType mStartType = Constants.StartType.REGULAR_START;
    /**
     * Keeps log upload scheduling to at most once for each service instance.
     */
    private boolean logsNotSent = true;

    /**
     * Scans every running service, using Integer.MAX_VALUE as the limit, for this class name. It
     * returns false when the ActivityManager or the list is null.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager activityManager =
                (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningServiceInfo> services =
                    activityManager.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                    if (runningServiceInfo != null && runningServiceInfo.service != null) {
                        if (runningServiceInfo.service.getClassName().equals(
                                RestoreService.class.getName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    protected void sendLogs() {
        FLSUtils.d(TAG, "sendLogs()");
        // Logs are scheduled only when the write_log preference is true.
        if (getSharedPreferences("log_pref", Context.MODE_PRIVATE)
                .getBoolean("write_log", false)) {
            if (logsNotSent) {
                LogsNotification.schedule(this);
                logsNotSent = false;
            }
        }
    }

    /**
     * Forwards the request to the connection service as message id 4.
     */
    private void onApDisconnectRequired() {
        sendMessageToConnectionService(4);
    }

    @Override
    public void onCreate() {
        FLSUtils.d(TAG, "onCreate.");
        mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
        mCpuWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + "Cpu");
        // With reference counting off, the acquire in restore and the releases on completion,
        // error and destroy pair up no matter how often each runs.
        mCpuWakeLock.setReferenceCounted(false);
        // Posting and cancelling through RunNotification happens in code that is not shown.
        RunNotification.turnNotifOff(this);
        mThread = new HandlerThread("RestoreServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();

        mNotificationMgr = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        bindWiFiConnectionService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FLSUtils.i(TAG, "onStartCommand start id " + startId + ": " + intent);
        if (intent == null) {
            // A null intent means the system restarted the service
            mStartType = Constants.StartType.RESTART_AFTER_SHUT_DOWN;
            // Drops any foreground notification from the earlier run and shows the generic error
            // (type 1), because the transfer state was lost in the restart.
            stopForeground(true);
            showErrorNotification(1);
        }
        // START_STICKY lets the system recreate the service again, which brings another null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The wake lock is released first, so no path below can leave it held.
        releaseCpuWakeLock();
        FLSUtils.d(TAG, "onDestroy");
        super.onDestroy();
        // Clearing the receiver first means the stopTimer call below cannot send 1014 to a
        // departing client.
        mResultReceiver = null;
        if (mWebServer != null) {
            mWebServer.stop();
            mWebServer = null;
        }
        if (mSocketReceiver != null) {
            mSocketReceiver.stopSocketReceiver();
            mSocketReceiver = null;
        }
        stopForeground(true);
        // The disconnect message must go out while the connection service is still bound;
        // unbinding comes afterwards.
        disconnectWiFi();
        unbindWiFiConnectionService();
        stopTimer();
        // The handler thread is stopped last, after nothing can post replies to it any more.
        mThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        FLSUtils.d(TAG, "onBind!");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FLSUtils.d(TAG, "onUnbound, " + intent);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        FLSUtils.d(TAG, "onRebind");
    }

    // this method will not be called when the app runs below icecream
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Tears down the Wi-Fi link and the helper binding, then records a cancelled attempt. It
        // does not stop the web server or the socket receiver itself.
        disconnectWiFi();
        unbindWiFiConnectionService();
        MigrateApp app = (MigrateApp)getApplication();
        app.getRestoreHelper().unbind();
        setResult(MigrateAttempt.Result.RESULT_CANCELLED);
        FLSUtils.i(TAG, "onTaskRemoved received .services stopped");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Forwards the error code both as the result code and under error_type, and shows the matching
     * notification. It does nothing without a receiver.
     */
    protected void onServiceReconnect(int error) {
        if (mResultReceiver != null) {
            FLSUtils.i(TAG, "onServiceReconnect error send to activity");
            Bundle bundle = new Bundle();
            bundle.putInt("error_type", error);
            mResultReceiver.send(error, bundle);
            showErrorNotification(error);
        }
    }

    /**
     * Fatal path, run only while a client receiver exists. It stops both servers, drops Wi-Fi,
     * tells the client with code 8003 and error_type, records the result and frees the wake lock.
     * It is reached from the handler thread (error 3), the timer thread (1012) and the listener
     * (1).
     */
    protected void onServiceError(int error) {
        if (mResultReceiver != null) {
            if (mWebServer != null) {
                mWebServer.stop();
                mWebServer = null;
            }
            if (mSocketReceiver != null) {
                mSocketReceiver.stopSocketReceiver();
                mSocketReceiver = null;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("error_type", error);
            disconnectWiFi();
            unbindWiFiConnectionService();
            mResultReceiver.send(8003, bundle);
            showErrorNotification(error);
            mIsServiceError = true;
            MigrateAttempt.Result result = MigrateAttempt.Result.RESULT_FAILED;
            // Only error 3 is recorded as a pairing failure; every other code is recorded as a
            // plain failure.
            switch (error) {
                case 3: {
                    result = MigrateAttempt.Result.RESULT_FAILED_PAIRING;
                    break;
                }
            }
            setResult(result);
            releaseCpuWakeLock();
        }
    }

    /**
     * Maps an error code to title and text: 3 gives the Wi-Fi error, 1012 the reconnect title with
     * retry text, 1013 the Wi-Fi title with reconnect text, and 1 or any other code the generic
     * error. It posts under id 1, the same id as the progress notification, so it replaces that
     * notification.
     */
    protected void showErrorNotification(int error) {
        FLSUtils.d(TAG, "showErrorNotification for type: " + error);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        if (FLSUtils.isAndroidLCompatible()) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_notification_l));
            mBuilder.setSmallIcon(R.drawable.ic_notification);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_notification);
        }
        mBuilder.setLocalOnly(true);
        Intent resultIntent;
        resultIntent = new Intent(this, WriterTransferActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The extra key is built from the package name, as in the other notification intents.
        String launcher = this.getApplicationContext().getPackageName() + ".launcher";
        resultIntent.putExtra(launcher, "launched_from_notification");
        resultIntent.putExtra("notificaiton_type", 1);
        resultIntent.putExtra("error_type", error);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with this error's values.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        switch (error) {
            case 1: {
                mBuilder.setContentTitle(getString(R.string.error_default_title))
                        .setContentText(getString(R.string.error_default_mesg))
                        .setContentIntent(pIntent);
                break;
            }
            case 3: {
                mBuilder.setContentTitle(getString(R.string.error_wifi_title))
                        .setContentText(getString(R.string.error_wifi_mesg))
                        .setContentIntent(pIntent);
                break;
            }
            case 1012: {
                mBuilder.setContentTitle(getString(R.string.reconnect_title))
                        .setContentText(getString(R.string.retry_desc))
                        .setContentIntent(pIntent);
                break;
            }
            case 1013: {
                mBuilder.setContentTitle(getString(R.string.error_wifi_title))
                        .setContentText(getString(R.string.reconnect_desc))
                        .setContentIntent(pIntent);
                break;
            }
            default: {
                mBuilder.setContentTitle(getString(R.string.error_default_title))
                        .setContentText(getString(R.string.error_default_mesg))
                        .setContentIntent(pIntent);
                break;
            }
        }
        notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationMgr.notify(1, notification);
    }

    /**
     * mWiFiServiceBound only becomes true in onServiceConnected. Binding goes through the
     * application context, so unbinding must use it as well.
     */
    private void bindWiFiConnectionService() {
        if (!mWiFiServiceBound) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.motorola.migrate",
                    "com.motorola.p2pbinder.writer.WriterConnectionService"));

            getApplicationContext().bindService(intent, mWiFiServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindWiFiConnectionService() {
        if (mWiFiServiceBound) {
            getApplicationContext().unbindService(mWiFiServiceConnection);
            mWiFiServiceBound = false;
        }
    }

    /**
     * Stores the receiver, then starts the transfer. If no WebServer instance is available, it
     * only logs: no server, wake lock or analytics mark is started.
     */
    public void restore(ResultReceiver rReceiver) {
        mResultReceiver = rReceiver;

        mWebServer = WebServer.getInstance(this, mWebServerListener);
        if (mWebServer == null) {
            FLSUtils.d(TAG, "ERROR - Failed to get WebServer instance");
        } else {
            // Start web server for transferring backup data
            mWebServer.start();
            // Start socket receiver alongside the web server
            mSocketReceiver = new SocketReceiver();
            FLSUtils.i(TAG, "Starting SocketReceiver");
            mSocketReceiver.startSocketReceiver(this, mWebServer);
            updateProgressNotification("");
            // The wake lock is taken only after the servers are running.
            mCpuWakeLock.acquire();

            SessionAnalytics analytics = SessionAnalytics.getAnalytics(this);
            if (analytics != null)
                analytics.markStart(MigrateAttempt.Attr.new_secs_transfer);
        }
    }

    public String getCurrentCategory() {
        return mCurrentCategory;
    }

    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    /**
     * Lets a client that binds again reattach to a transfer already in progress without restarting
     * it.
     */
    public void setReceiver(ResultReceiver rReceiver) {
        mResultReceiver = rReceiver;
    }

    public Constants.StartType getStartedType() {
        return mStartType;
    }

    /**
     * Wraps the id in a Message with both args at 0. When the messenger is missing, the message is
     * logged and dropped.
     */
    private void sendMessageToConnectionService(int messageId) {
        if (mConnServiceMessenger == null) {
            FLSUtils.e(TAG, "ERROR - sending message failed - messenger is null");
        } else {
            FLSUtils.d(TAG, "Sending message:" + messageId);
            Message mesg = Message.obtain(null, messageId, 0, 0);
            sendMessageToConnectionService(mesg);
        }
    }

    /**
     * A RemoteException is logged and not rethrown, so callers continue as if the send succeeded.
     */
    private void sendMessageToConnectionService(Message mesg) {
        try {
            mConnServiceMessenger.send(mesg);
        } catch (RemoteException e) {
            FLSUtils.e(TAG, "Unable to send message to P2P " + e);
        }
    }

    private void getDeviceWiFiCapability() {
        FLSUtils.d(TAG, "Get Device Wifi capability");
        sendMessageToConnectionService(5);
    }

    /**
     * Sends message id 1 with arg1 set to 1 after obtain created it with 0.
     */
    private void notifyRecreateWiFiGroup() {
        FLSUtils.d(TAG, "Recreate 5.0 GHz Wifi Group");
        Message mesg = Message.obtain(null, 1, 0, 0);
        mesg.arg1 = 1;
        sendMessageToConnectionService(mesg);
    }

    private void disconnectWiFi() {
        FLSUtils.d(TAG, "To send disconnect WiFi message");
        sendMessageToConnectionService(2);
    }

    /**
     * Releases only a held lock, so the completion, error and destroy paths can all call this in
     * any order.
     */
    private void releaseCpuWakeLock() {
        if (mCpuWakeLock.isHeld()) {
            mCpuWakeLock.release();
        }
    }

    public Bundle getResultReport() {
        return mReport;
    }

    /**
     * Builds the custom progress view with a bar out of 100. For example, progress 42 sets the bar
     * to 42/100 and puts 42 into the transferring_with_percentage format. startForeground under id
     * 1 keeps the service in the foreground for the whole transfer.
     */
    private void updateProgressNotification(int progress) {
        FLSUtils.d(TAG, "updateProgressNotification with progress: " + progress);

        Intent resultIntent;
        resultIntent = new Intent(this, WriterTransferActivity.class);

        RemoteViews nView = new RemoteViews(getPackageName(), R.layout.transfer_notification_layout);

        String launcher = this.getApplicationContext().getPackageName() + ".launcher";
        resultIntent.putExtra(launcher, "launched_from_notification");

        String title = String.format(getResources().getString(R.string.transferring_with_percentage),
                progress);
        nView.setProgressBar(R.id.status_progress, 100, progress, false);
        nView.setTextViewText(R.id.status_text, title);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Because setWhen(0) hides the notification's own timestamp, the current time in short
        // format is written into the layout instead.
        java.text.DateFormat dformat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        String timeString = dformat.format(Calendar.getInstance().getTime());
        nView.setTextViewText(R.id.time, timeString);
        nView.setOnClickPendingIntent(R.id.status_bar_latest_event_content, resultPendingIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setLocalOnly(true)
                .setContentTitle("")
                .setContentText("")
                .setContentIntent(resultPendingIntent)
                .setContent(nView)
                .setWhen(0);
        if (FLSUtils.isAndroidLCompatible()) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_notification_l))
                    .setSmallIcon(R.drawable.ic_notification);
        } else {
            builder.setSmallIcon(R.drawable.ic_notification);
        }

        Notification notification = builder.build();
        startForeground(1, notification);
        mNotificationMgr.notify(1, notification);
    }

    /**
     * Acts only when the category ends with "Done", as the literal from onComplete does. It then
     * leaves the foreground and posts a dismissible completion notification that opens
     * WriterCompletedActivity with the report.
     */
    private void updateProgressNotification(String category) {
        FLSUtils.d(TAG, "updateProgressNotification with category: " + category);

        if (category.endsWith("Done")) {
            stopForeground(true);
            Intent resultIntent = new Intent();
            RemoteViews nView = new RemoteViews(getPackageName(),
                    R.layout.transfer_notification_layout);

            nView.setTextViewText(R.id.status_text, getString(R.string.transfer_complete));
            nView.setProgressBar(R.id.status_progress, 100, 100, false);

            // Tapping opens the completion screen as a fresh task that replaces any existing one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            resultIntent.setComponent(new ComponentName(mContext, WriterCompletedActivity.class));
            String report = this.getApplicationContext().getPackageName() + ".report";
            resultIntent.putExtra(report, mReport);
            String launcher = this.getApplicationContext().getPackageName() + ".launcher";
            resultIntent.putExtra(launcher, "launched_from_notification");

            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    this.getApplicationContext(), 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            // When the user dismisses the notification, this broadcast action is sent.
            Intent deleteIntent = new Intent(
                    "com.motorola.migrate.helper.intent.action.ACTION_NOTIF_DELETED");
            PendingIntent delPendingIntent = PendingIntent.getBroadcast(
                    this.getApplicationContext(), 0, deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            java.text.DateFormat dformat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
            String timeString = dformat.format(Calendar.getInstance().getTime());
            nView.setTextViewText(R.id.time, timeString);
            nView.setOnClickPendingIntent(R.id.status_bar_latest_event_content, resultPendingIntent);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setLocalOnly(true)
                    .setContentTitle("")
                    .setContentText("")
                    .setAutoCancel(true)
                    .setWhen(0)
                    .setDeleteIntent(delPendingIntent);

            if (FLSUtils.isAndroidLCompatible()) {
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_notification_l))
                        .setSmallIcon(R.drawable.ic_notification);
            } else {
                builder.setSmallIcon(R.drawable.ic_notification);
            }
            Notification notification = builder.build();
            // Content intent and view are also set directly on the built notification, alongside
            // the builder settings.
            notification.contentIntent = resultPendingIntent;
            notification.contentView = nView;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            mNotificationMgr.notify(1, notification);
        }
    }

    private void dismissProgressNotification() {
        // Id 1 is shared by progress and error notifications, so this removes whichever one is
        // showing.
        if (mNotificationMgr != null) {
            mNotificationMgr.cancel(1);
        }
    }

    /**
     * Wraps the service binder and sends it message 3, whose obj is a Messenger for a handler on
     * mThread, so replies are processed off the main thread.
     */
    private void sendMessengerToService(IBinder binder) {
        if (binder != null) {
            mConnServiceMessenger = new Messenger(binder);
            Message msg = Message.obtain(null, 3, 0, 0);
            WiFiConnectionHandler wiFiConnHandler = new WiFiConnectionHandler(mThread.getLooper());
            Messenger inMessenger = new Messenger(wiFiConnHandler);

            msg.obj = inMessenger;

            try {
                mConnServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            FLSUtils.v(TAG, "Not connected to connection service, bind before sending message.");
        }
    }

    private void setResult(MigrateAttempt.Result result) {
        // Analytics may be null, and then the result is not recorded.
        SessionAnalytics anl = SessionAnalytics.getAnalytics(this);
        if (anl != null)
            anl.setResult(result);
    }

    /**
     * Called when the peer reconnects. The socket receiver restarts with middle priority only for
     * media categories: a last category of "Photo" gives true, and "Contacts" gives false.
     */
    private void restartServer() {
        if (mWebServer != null)
            mWebServer.restart();

        if (mSocketReceiver != null) {
            boolean middlePriority = "Video".equals(mCurrentApp) || "Photo".equals(mCurrentApp) ||
                    "Music".equals(mCurrentApp);
            mSocketReceiver.restartSocketReceiver(middlePriority);
        }
    }

    /**
     * Cancels any earlier task first, so at most one timeout is pending. If it fires, it reports
     * 1012 through onServiceError and then clears itself.
     */
    private synchronized void startTimer(int time) {
        stopTimer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                FLSUtils.i(TAG, "Timer triggered send error to activity");
                RestoreService.this.onServiceError(1012);
                stopTimer();
            }
        };

        // Each call creates a new Timer, whose thread runs the task after time milliseconds.
        new Timer().schedule(mTimerTask, time);
    }

    /**
     * Sends 1014 only when a task was actually pending. A reconnect or timeout therefore tells the
     * client that the wait has ended, and a stop with nothing pending sends nothing.
     */
    private synchronized void stopTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;

            if (mResultReceiver != null) {
                Bundle bundle = new Bundle();
                mResultReceiver.send(1014, bundle);
            }
        }
    }

    /**
     * Gives clients in the same process a direct reference to the running service.
     */
    public class RestoreBinder extends Binder {
        public RestoreService getService() {
            return RestoreService.this;
        }
    }

    /**
     * Callbacks from the web server. Most of them report to the client only while mResultReceiver
     * is set.
     */
    private WebServerListener mWebServerListener = new WebServerListener() {

        public void updateHeader(String header) {
            FLSUtils.d(TAG, "updateHeader(" + header + ")");
            if (mResultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("header", header);
                mResultReceiver.send(8005, bundle);
            }
        }

        // Progress only moves forward. With 40 stored, a report of 35 is ignored and 45 updates
        // the notification and sends 8004. A report of 0 never posts, because the stored value
        // starts at 0.
        public void updateProgress(int progress) {
            FLSUtils.d(TAG, "updateProgress(" + progress + ")");
            if (progress > mCurrentProgress) {
                mCurrentProgress = progress;
                updateProgressNotification(mCurrentProgress);
                if (mResultReceiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("percentage", mCurrentProgress);
                    mResultReceiver.send(8004, bundle);
                }
            }
        }

        // Always records the raw category. SMS and MMS stop the socket receiver. A negative
        // resource id marks an unknown category, and nothing is sent for it.
        public void updateProgress(String category) {
            FLSUtils.d(TAG, "WebServerListener-updateProgress: " + category);
            mCurrentApp = category;
            if ("SMS".equals(category) || "Mms".equals(category)) {
                if (mSocketReceiver != null) {
                    mSocketReceiver.stopSocketReceiver();
                    mSocketReceiver = null;
                }
            }
            if (mResultReceiver != null) {
                int id = Constants.getCategoryResourceId(category);
                FLSUtils.d(TAG, "id=" + id);
                if (id >= 0) {
                    mCurrentCategory = getString(id);
                    Bundle bundle = new Bundle();
                    bundle.putString("category", mCurrentCategory);
                    mResultReceiver.send(8000, bundle);
                    updateProgressNotification(mCurrentCategory);
                }
            }
        }

        // Returns 1 only when bit 0 of the reader value is set, the local capability is known, and
        // both local capability and dual band are 0. For example, reader 3 with local 0/0 gives 1,
        // and local capability -1 gives 0.
        public int checkCapability(int readerCapability) {
            int flag = 0;

            FLSUtils.d(TAG, "readerCapability = " + readerCapability);
            FLSUtils.d(TAG, "DeviceWifiCapability " + mDeviceWifiCapability +
                    " DeviceDualBand " + mDeviceDualBand);

            // read out the destination capability of reader's phone
            if ((readerCapability & 1) != 0) {
                FLSUtils.d(TAG, "Reader phone is capable of 5GHZ!");
                // read out the capability of writer (local) phone, if already known
                if (mDeviceWifiCapability != -1) {
                    if ((mDeviceWifiCapability == 0) && (mDeviceDualBand == 0)) {
                        FLSUtils.d(TAG, "will request to create new WiFi group");
                        flag = 1;
                    } else {
                        FLSUtils.d(TAG, "no need to create new WiFi group");
                    }
                }
            }

            return flag;
        }

        @Override
        public void recreateWiFiGroup() {
            FLSUtils.d(TAG, "WebServerListener-recreateWiFiGroup");
            RestoreService.this.notifyRecreateWiFiGroup();
        }

        public void onCancel() {
            FLSUtils.d(TAG, "WebServerListener-onCancel");
            // Logs are scheduled even when no client is attached.
            sendLogs();
            if (mResultReceiver != null) {
                mResultReceiver.send(8001, null);
                // The receiver is cleared right after 8001 is sent, so later events for this
                // transfer reach no one.
                mResultReceiver = null;
                setResult(MigrateAttempt.Result.RESULT_CANCELLED);
            }
        }

        // Copies the string report into a Bundle (an empty map gives an empty Bundle), sends 8002,
        // sends message 100 to the connection service, and detaches the client before the wrap-up
        // steps.
        public void onComplete(Map<String, String> report) {
            FLSUtils.d(TAG, "WebServerListener-onComplete");
            if (mResultReceiver != null) {
                mReport = new Bundle();
                for (Map.Entry<String, String> entry : report.entrySet()) {
                    mReport.putString(entry.getKey(), entry.getValue());
                }
                mResultReceiver.send(8002, mReport);
                sendMessageToConnectionService(100);
                mResultReceiver = null;
                releaseCpuWakeLock();
                sendLogs();
                setResult(MigrateAttempt.Result.RESULT_SUCCESS);
                // The literal "Done" makes the category overload post the completion notification.
                updateProgressNotification("Done");
            }
        }

        public void onError(int error) {
            FLSUtils.i(TAG, "WebServerListener-onError:" + error);
            // Only codes of 400 or above count as failures, and all of them map to generic error
            // 1. For example, 404 triggers onServiceError(1) and 200 is ignored.
            if (mResultReceiver != null && error >= 400) {
                onServiceError(1);
            }
        }

        @Override
        public void onInsufficientSpace() {
            if (mResultReceiver != null) {
                FLSUtils.d(TAG, "Handle insufficient space");
                Bundle bundle = new Bundle();
                // Code 8006 is sent with an empty bundle; the transfer itself is not stopped here.
                mResultReceiver.send(8006, bundle);
            }
        }
    };

    /**
     * Runs on mThread, so every state change below happens on that background thread, not the main
     * thread.
     */
    private final class WiFiConnectionHandler extends Handler {
        public WiFiConnectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Local device Wi-Fi info from the connection service
                case 10: {
                    // arg1 holds dual band and arg2 holds capability; checkCapability reads both
                    // later.
                    mDeviceDualBand = msg.arg1;
                    mDeviceWifiCapability = msg.arg2;
                    FLSUtils.i(TAG, "Receive MSG_DEVICE_INFO DeviceWifiCapability " +
                            mDeviceWifiCapability + " DeviceDualBand: " + mDeviceDualBand);
                    break;
                }
                case 1: {
                    FLSUtils.i(TAG, "Receive MSG_CREATE_WIFI_GROUP");
                    break;
                }
                case 5: {
                    FLSUtils.i(TAG, "Receive MSG_ERROR");
                    // A connection-service error takes the fatal path with error 3, which is
                    // recorded as a pairing failure.
                    onServiceError(3);
                    break;
                }
                case 4: {
                    FLSUtils.i(TAG, "Receive MSG_PEER_CONNECTED");
                    // The servers restart before the timer stops, and stopping the timer sends
                    // 1014 to the client.
                    restartServer();
                    stopTimer();
                    break;
                }
                case 6: {
                    FLSUtils.i(TAG, "Receive MSG_PEER_DISCONNECTED");
                    // there is no need to wait the reconnect of service if there is error during
                    // transfering.
                    if (!mIsServiceError) {
                        // The client is told a reconnect is pending (1013) before the three-minute
                        // wait starts.
                        onServiceReconnect(1013);
                        startTimer(RECONNECTING_TIMEOUT);
                    }
                    break;
                }
                case 7: {
                    FLSUtils.i(TAG, "Receive MSG_AP_DISCONNECT_REQUIRED");
                    RestoreService.this.onApDisconnectRequired();
                    break;
                }
                case 3: {
                    FLSUtils.i(TAG, "Receive MSG_WIFI_GROUP_EXIST");
                    break;
                }
            }
        }
    }
}
