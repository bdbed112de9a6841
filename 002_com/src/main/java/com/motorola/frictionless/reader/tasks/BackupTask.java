/*
 * Base for the reader's backup and upload tasks: a subclass does its work in doInBackground and
 * reports progress, success or errors through the protected helpers, which pass them on to the
 * Callback only while one is set. Analytics are optional, and the prep markers and transfer
 * counter do nothing until setAnalytics is called. The callback should be set before start, or
 * reports made before it is set are dropped.
 */
package com.motorola.frictionless.reader.tasks;

import android.os.AsyncTask;
import android.os.Build;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.analytics.ReaderSessionAnalytics;

public abstract class BackupTask extends AsyncTask<Void, Void, Boolean> {

    private Callback mCallback;

    private ReaderSessionAnalytics mAnalytics;

    public interface Callback {
        void onProgress(int numUnitProgress, int speed, int timeLeft);
        void onProgress(String msg);
        void onSuccess();
        void onError(BackupError err);
    }

    public enum BackupError { GENERAL_ERROR, NETWORK_ERROR }

    /**
     * @return
     *           the total number of units that can be used for progress computation
     */
    public abstract int getTotalUnitsProgress();

    /**
     * Interrupts the task if it is running, then drops the callback, so any later progress,
     * success or error report from a pending request is silently ignored.
     */
    public void cancel() {
        this.cancel(true);
        mCallback = null;
    }

    public void start() {

        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
        // the thread pool is used here to let several backup tasks run at the same time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // run in Parallel
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else  {
            this.execute();
        }

    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    protected void markPrepEnd(DataType dataType) {
        if (mAnalytics != null) {
            mAnalytics.markPrepEnd(dataType);
        }
    }

    protected void markPrepStart(DataType dataType) {
        if (mAnalytics != null) {
            mAnalytics.markPrepStart(dataType);
        }
    }

    protected void incrementTotalDataTransferred(long kbFinished) {
        // Zero or negative amounts are skipped, such as a file under 1 KB that rounds down to 0.
        if (mAnalytics != null && kbFinished > 0) {
            mAnalytics.incrementTotalTransferredByOldPhone(kbFinished);
        }
    }

    protected ReaderSessionAnalytics getAnalytics() {
        return mAnalytics;
    }

    public void setAnalytics(ReaderSessionAnalytics analytics) {
        mAnalytics = analytics;
    }

    /**
     * byteProgress and numFiles reach the Callback as its speed and timeLeft arguments; BackupSms
     * and SendLogs pass -1 for both.
     */
    protected void onProgress(int numUnitProgress, int byteProgress, int numFiles) {
        if (mCallback != null) {
            mCallback.onProgress(numUnitProgress, byteProgress, numFiles);
        }
    }

    protected void onProgress(String msg) {
        if (mCallback != null) {
            mCallback.onProgress(msg);
        }
    }

    protected void onError(BackupError err) {
        if (mCallback != null) {
            mCallback.onError(err);
        }
    }

    protected void onSuccess() {
        if (mCallback != null) {
            mCallback.onSuccess();
        }
    }
}
