package com.motorola.fslibrary.reader.tasks;

import android.content.Context;

import com.motorola.fslibrary.DataType;
import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.msg.TextMessaging;
import com.motorola.fslibrary.reader.WebClient;

import java.io.File;
import java.util.ArrayList;

/**
 * Backup SMS from old device.
 * <p>
 * Responsible for backing up the user SMS texts to another location
 */
public class BackupSms extends BackupTask implements WebClient.OnSendProgressCallback {

    private static final String TAG = FLSUtils.SummaryTag.FS_Tsk.prefix("BkpSms");

    private Context mContext = null;
    private WebClient mClient = null;

    public BackupSms(Context ctx, WebClient client)   {
        FLSUtils.d(TAG, "BackupSms()");
        mContext = ctx;
        mClient = client;
    }

    @Override
    public int getTotalUnitsProgress() {
        return TextMessaging.getMsgUnit(mContext);
    }

    @Override
    public void onTransferProgress() {
        FLSUtils.i(TAG, "onTransferProgress()");
        // For now, there is no progress bar so also there is no unit progress so pass -1
        onProgress(1, -1, -1);
    }

    @Override
    public void onTransferStart(int resId) {
        FLSUtils.i(TAG, "onTransferStart()");
        onProgress(mContext.getString(resId));
    }

    @Override
    public void onRequestCompleted(WebClient.Result w) {
        FLSUtils.i(TAG, "onRequestCompleted()");
        int status = w.status;
        FLSUtils.i(TAG, "----> status = [" + status + "]");
        if (WebClient.isError(status)) {
            onError(BackupError.NETWORK_ERROR);
        } else {
            onSuccess();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ret = true;

        FLSUtils.i(TAG, "doInBackground()");
        markPrepStart(DataType.SMS);
        ArrayList<File> smsFiles = TextMessaging.backupSms(mContext);
        markPrepEnd(DataType.SMS);

        if (smsFiles != null) {
            mClient.sendSMS(smsFiles, this);
        } else {
            // There was no SMS files to backup, so consider as completed
            onSuccess();
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        FLSUtils.d(TAG, "onPostExecute");
    }

    @Override
    protected void onCancelled(Boolean result) {
        FLSUtils.d(TAG, "onCancelled: BackupSms task");
    }
}
