package com.motorola.fslibrary.reader.tasks;

import android.os.AsyncTask;
import android.os.Build;

import com.motorola.fslibrary.DataType;
import com.motorola.fslibrary.analytics.ReaderSessionAnalytics;

public abstract class BackupTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Enum representing the backup errors
     */
    public static enum BackupError {
        GENERAL_ERROR,
        NETWORK_ERROR
    }

    /**
     * Callback interface
     */
    public static interface Callback {
        /**
         * Invoked whenever there is progress to be reported by the backup
         *
         * @param numUnitProgress Number of units of progress made
         * @param speed The transfer speed, -1 if unknown
         * @param timeLeft The time left, -1 if unknown
         */
        public void onProgress(int numUnitProgress, int speed, int timeLeft);
        /**
         * Invoked to report progress when no progress bar should be displayed
         *
         * @param message A regular string to report during backup progress
         */
        public void onProgress(String message);

        /**
         * Invoked to report an error during the backup. The client should report the error
         * and stop the backup process.
         *
         * @param error
         */
        public void onError(BackupError error);

        /**
         * Invoked after the backup completes successfully
         */
        public void onSuccess();
    };

    private Callback mCallback;
    private ReaderSessionAnalytics mAnalytics;

    /**
     * Method used to determine the total number of units the task reports progress on
     *
     * @return Total number of units of progress
     */
    public abstract int getTotalUnitsProgress();

    /**
     * Stop the backup task
     */
    public void cancel()
    {
        cancel(true);
        mCallback = null;
    }

    public void start()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }

    /**
     * Set the task callback object
     * @param callback
     */
    public void setCallback(Callback callback)
    {
        mCallback = callback;
    }

    /**
     * Set the analytics the task reports to
     * @param analytics
     */
    public void setAnalytics(ReaderSessionAnalytics analytics)
    {
        mAnalytics = analytics;
    }

    protected void markPrepEnd(DataType origin) {
        if (mAnalytics != null) {
            mAnalytics.markPrepEnd(origin);
        }
    }

    protected void markPrepStart(DataType origin) {
        if (mAnalytics != null) {
            mAnalytics.markPrepStart(origin);
        }
    }

    protected void incrementTotalDataTransferred(long val) {
        if (mAnalytics != null && val > 0) {
            mAnalytics.incrementTotalTransferredByOldPhone(val);
        }
    }

    protected ReaderSessionAnalytics getAnalytics() {
        return mAnalytics;
    }

    protected void onProgress(int numUnitProgress, int speed, int timeLeft)
    {
        if (mCallback != null)
            mCallback.onProgress(numUnitProgress, speed, timeLeft);
    }

    protected void onProgress(String message)
    {
        if (mCallback != null)
            mCallback.onProgress(message);
    }

    protected void onError(BackupError error)
    {
        if (mCallback != null)
            mCallback.onError(error);
    }

    protected void onSuccess()
    {
        if (mCallback != null)
            mCallback.onSuccess();
    }

}
