/*
 * Uploads the app's migration log. doInBackground copies the log under the files directory to a
 * reader_-prefixed copy and runs the single BACKUP_LOGS step, which sends the copy through
 * WebClient and adds its size to the transferred total. The request result comes back through
 * onRequestCompleted, which maps error statuses to NETWORK_ERROR and otherwise reports success
 * plus one progress unit. A missing log or a failed copy makes doInBackground return false, which
 * onPostExecute reports as GENERAL_ERROR.
 */
package com.motorola.frictionless.reader.tasks;

import android.content.Context;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.reader.WebClient;

import java.io.File;
import java.io.IOException;

public class SendLogs extends BackupTask implements WebClient.OnSendTaskCompleteCallback {

    private static final String TAG = FLSUtils.SummaryTag.FS_Tsk.prefix("SendLogs");
    /**
     * Preferences file and key read by MigrateApp at startup to decide whether logs are written to
     * file.
     */
    public static final String LOG_PREF = "log_pref";
    public static final String LOGS_TAG = "write_log";
    public static final String READER_PREFIX = "/reader_";

    /**
     * The copy that gets uploaded, set in doInBackground before start reads it.
     */
    private File mLogsFile = null;

    private Context mContext = null;
    private WebClient mClient = null;

    public SendLogs(Context context, WebClient client) {
        super();
        mContext = context;
        mClient = client;
    }

    @Override
    public int getTotalUnitsProgress() {
        return 1;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Step nextStep = Step.BACKUP_LOGS;
        Boolean result = false;

        if (nextStep != null) {

            File src = new File(mContext.getFilesDir(), "/log/migrate.log");
            if (!src.exists()) {
                FLSUtils.w(TAG, "File " + src.getName() + " does not exists, do not send logs");
            } else {
                // For example files/log/migrate.log is copied to files/log/reader_migrate.log; the
                // leading slash in the prefix is taken as part of the child name, not as a root.
                mLogsFile = new File(src.getParent(), READER_PREFIX + src.getName());
                try {
                    FLSUtils.copyFile(src, mLogsFile);
                    start(nextStep);
                    result = true;
                } catch (IOException e) {
                    FLSUtils.e(TAG, e.getMessage());
                }
            }
        } else {
            FLSUtils.w(TAG, "No steps to execute");
        }
        return result;

    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (!isSuccess) {
            onError(BackupError.GENERAL_ERROR);
        }
    }

    private void start(Step nextStep) {

        File data = null;

        FLSUtils.d(TAG, "Starting step " + nextStep);
        FLSUtils.d(TAG, "Logs to upload: " + mLogsFile);
        switch (nextStep) {
            case BACKUP_LOGS:
                data = mLogsFile;
                if (null != data) {
                    mClient.sendLogs(data, this);
                    // Whole kilobytes, rounded down: a 3000-byte log counts as 2 KB, and one under
                    // 1024 bytes counts as 0 and is not added.
                    long kbData = data.length() / 1024;
                    incrementTotalDataTransferred(kbData);
                }
                break;

            default:
                break;
        }

        // With nothing sent, no request callback will arrive, so completion is reported here
        // directly.
        if (data == null) {
            onRequestCompleted(null);
        }
    }

    @Override
    public void onRequestCompleted(WebClient.Result result) {
        // A null result means no request was made and counts as success, not as an error.
        boolean isError = (result != null) && WebClient.isError(result.status);
        if (isError) {
            onError(BackupError.NETWORK_ERROR);
        } else {
            FLSUtils.d(TAG, "Finished all steps for backing up logs");

            onSuccess();
            onProgress(1, -1, -1);
        }
    }

    @Override
    public void onTransferStart(int stringIdForProgressMsg) {
        onProgress(mContext.getString(stringIdForProgressMsg));
    }

    private enum Step {
        BACKUP_LOGS
    }
}
