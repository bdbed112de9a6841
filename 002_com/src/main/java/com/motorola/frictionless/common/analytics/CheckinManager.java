/*
 * Process-wide singleton that queues analytics reports onto one background HandlerThread, so
 * callers return without waiting on reporting. Each checkin call wraps its data in a
 * CheckinHandler subclass together with the shared Google Analytics tracker and posts it. Posted
 * jobs run one at a time, in posting order, on the "Checkin" looper. The tracker is created only
 * when the device lacks the restricted-Google-access system feature; otherwise it stays null and
 * handlers receive null.
 */
package com.motorola.frictionless.common.analytics;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.analytics.tracking.android.EasyTracker;

public class CheckinManager {

    private static final String TAG = CheckinManager.class.getSimpleName();

    private static CheckinManager mInstance;
    private final Application mApplication;
    private final Handler mHandler;
    private static final String THREAD_NAME = "Checkin";
    private static boolean sEnableGATracker = false;

    private static final String GOOGLE_CHECKIN_FTR_NAME = "com.motorola.software.RESTRICTED_GOOGLE_ACCESS";

    // Google Analytics
    protected EasyTracker mGaTracker = null;

    /**
     * The thread must be started before getLooper is called, because getLooper waits for the
     * looper of a running thread; nothing in this class quits the thread afterwards.
     */
    private CheckinManager(Application app) {
        mApplication = app;
        HandlerThread thread = new HandlerThread(THREAD_NAME,
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();

        // Although the flag is static, it is set here, and getInstance lets this constructor run
        // only once.
        sEnableGATracker = !app.getPackageManager().hasSystemFeature(GOOGLE_CHECKIN_FTR_NAME);
        mHandler = new Handler(serviceLooper);

        if (sEnableGATracker == true) {
            mGaTracker = EasyTracker.getInstance(mApplication.getApplicationContext());
        }
    }

    /**
     * Synchronized so that concurrent first calls create just one instance and one worker thread;
     * the Application passed on any later call is ignored.
     */
    public static synchronized CheckinManager getInstance(Application app) {
        if (mInstance == null) {
            mInstance = new CheckinManager(app);
        }
        return mInstance;
    }

    /**
     * Returns at once; the handler runs later on the Checkin thread, after every job posted before
     * it.
     */
    public void checkinMigrateAttempt(MigrateAttempt attempt) {
        CheckinHandler ch = new MigrateAttemptHandler(mApplication, attempt, mGaTracker);
        mHandler.post(ch);
    }

    public void checkInScreen(MigrateScreen screen) {
        CheckinHandler ch = new MigrateScreenHandler(mApplication, screen, mGaTracker);
        mHandler.post(ch);
    }

}
