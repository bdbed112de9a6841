/*
 * Uploads the session analytics as one file through the web client and always ends by reporting
 * success, even if nothing was sent or the upload failed. doInBackground starts the send;
 * onRequestCompleted or onPostExecute then signals success, depending on whether a send began.
 */
package com.motorola.fslibrary.reader.tasks;

import android.content.Context;

import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.analytics.ReaderSessionAnalytics;
import com.motorola.fslibrary.reader.WebClient;

import java.io.File;

/**
 * Send Analytics.
 */
public class SendAnalytics extends BackupTask implements WebClient.OnSendTaskCompleteCallback {

    private static final String TAG = FLSUtils.SummaryTag.FS_Tsk.prefix("SendAnl");

    private Context mContext = null;
    private WebClient mClient = null;

    public SendAnalytics(Context ctx, WebClient client) {
        mContext = ctx;
        mClient = client;
    }

    @Override
    public int getTotalUnitsProgress() {
        // No progress shown for sending analytics at this time
        return 1;
    }

    @Override
    public void onTransferStart(int resId) {
    }

    @Override
    public void onRequestCompleted(WebClient.Result w) {
        int status = w.status;
        FLSUtils.i(TAG, "Request status = [" + status + "], error: " + w.error);
        // A failed upload is only logged, so the onSuccess below still lets the backup continue.
        if (WebClient.isError(status)) {
            FLSUtils.w(TAG, "Unable to send analytics, status: " + status + ", error: " + w.error);
        }
        onSuccess();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false when there are no analytics or the file is missing or empty; onPostExecute
        // then reports success itself.
        boolean ret = false;
        ReaderSessionAnalytics analytics = getAnalytics();
        if (analytics != null) {
            File file = analytics.toFile(mContext);
            if (file != null && file.length() != 0) {
                mClient.sendAnalytics(file, this);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        FLSUtils.d(TAG, "onPostExecute with result " + result);
        // No send was started, so no request completion will arrive to report success.
        if (!result) {
            onSuccess();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        FLSUtils.d(TAG, "onCancelled: SendAnalytics task");
    }
}
