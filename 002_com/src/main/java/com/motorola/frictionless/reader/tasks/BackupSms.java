/*
 * Backs up SMS on a background thread: doInBackground has TextMessaging write the messages to
 * files, with the prep markers around that work, then hands the file list to the WebClient with
 * this task as the send callback. Upload progress, the start message and the final result come
 * back through the WebClient callback methods and are forwarded to the BackupTask callback.
 */
package com.motorola.frictionless.reader.tasks;

import android.content.Context;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.msg.TextMessaging;
import com.motorola.frictionless.reader.WebClient;

import java.io.File;
import java.util.ArrayList;

public class BackupSms extends BackupTask implements WebClient.OnSendProgressCallback {

    private static final String TAG = FLSUtils.SummaryTag.FS_Tsk.prefix("BkpSms");

    private Context mContext = null;
    private WebClient mClient = null;

    public BackupSms(Context context, WebClient client) {
        super();
        FLSUtils.d(TAG, "BackupSms()");
        mContext = context;
        mClient = client;
    }

    @Override
    public int getTotalUnitsProgress() {
        // Total units come from TextMessaging, and each onTransferProgress call below counts one
        // of them toward it.
        return TextMessaging.getMsgUnit(mContext);
    }

    @Override
    public void onTransferProgress() {

        FLSUtils.i(TAG,"onTransferProgress()");
        // One unit per call; -1 fills the two unused progress values.
        onProgress(1, -1, -1);
    }

    @Override
    public void onTransferStart(int stringIdForProgressMsg) {

        FLSUtils.i(TAG,"onTransferStart()");
        onProgress(mContext.getString(stringIdForProgressMsg));
    }

    @Override
    public void onRequestCompleted(WebClient.Result result) {

        FLSUtils.i(TAG,"onRequestCompleted()");
        final int status = result.status;
        FLSUtils.i(TAG, "----> status = [" + status + "]");
        // Any status WebClient counts as an error is reported as NETWORK_ERROR; when files were
        // sent, this is the only place the result is reported.
        if (WebClient.isError(status)) {
            onError(BackupError.NETWORK_ERROR);
        } else {
            onSuccess();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        FLSUtils.i(TAG,"doInBackground()");

        markPrepStart(DataType.SMS);
        ArrayList<File> fileList = TextMessaging.backupSms(mContext);
        markPrepEnd(DataType.SMS);

        Boolean result = false;
        // A null list means there is nothing to upload, so success is reported at once and no
        // request is made.
        if (fileList == null) {
            onSuccess();
            result =  true;
        } else {
            mClient.sendSMS(fileList, this);
            result = true;
        }
        return result;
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
