/*
 * Uploads the reader session analytics as one file. doInBackground turns the analytics set on the
 * task into a file and starts the upload. Success is then reported either from onRequestCompleted
 * once the request ends or from onPostExecute when there was nothing to send, and this class never
 * calls onError.
 */
package com.motorola.frictionless.reader.tasks;

import android.content.Context;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.ReaderSessionAnalytics;
import com.motorola.frictionless.reader.WebClient;

import java.io.File;

public class SendAnalytics extends BackupTask implements WebClient.OnSendTaskCompleteCallback {

    private static final String TAG = FLSUtils.SummaryTag.FS_Tsk.prefix("SendAnl");

    private Context mContext = null;
    private WebClient mClient = null;

    public SendAnalytics(Context context, WebClient client) {
        super();
        mContext = context;
        mClient = client;
    }

    @Override
    public int getTotalUnitsProgress() {
        // Counts as a single progress unit.
        return 1;
    }

    @Override
    public void onTransferStart(int stringIdForProgressMsg) {
        // No-Op
    }

    @Override
    public void onRequestCompleted(WebClient.Result result) {
        final int status = result.status;
        FLSUtils.i(TAG, "Request status = [" + status + "], error: " + result.error);
        // A failed upload is only logged; success is still reported, so the failure never reaches
        // the callback as an error.
        if (WebClient.isError(status)) {
            FLSUtils.w(TAG, "Unable to send analytics, status: " + status + ", error: "
                    + result.error);
        }
        onSuccess();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        ReaderSessionAnalytics reader = getAnalytics();
        // False here means no analytics were set or the file is missing or empty; onPostExecute
        // then reports success instead of waiting for a request.
        if (reader == null) {
            return result;
        }
        File file = reader.toFile(mContext);
        if (file == null || file.length() == 0) {
            return result;
        }
        mClient.sendAnalytics(file, this);
        result = true;
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        FLSUtils.d(TAG, "onPostExecute with result " + result);
        if (!result) {
            onSuccess(); // nothing to send: the next task goes on
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        FLSUtils.d(TAG, "onCancelled: SendAnalytics task");
    }
}
