/*
 * Sends every MMS read from the device database to the other phone one at a time through a
 * WebClient. The constructor reads and queues all messages; doInBackground serializes and sends
 * only the first. Each server response deletes that message's temporary file, advances progress by
 * one and triggers the next send, so the chain runs through callbacks rather than a loop. It ends
 * with onSuccess once the processed count reaches the queued count, or with onError on an error
 * status.
 */
package com.motorola.frictionless.reader.tasks;

import android.content.Context;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.msg.Mms;
import com.motorola.frictionless.common.msg.MmsSerializer;
import com.motorola.frictionless.reader.WebClient;
import com.motorola.migrate.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class BackupMms extends BackupTask {
    private static final String TAG = FLSUtils.SummaryTag.FS_Tsk.prefix("BkpMms");

    private WebClient mClient = null;
    private MmsSerializer mSerializer;
    private OnServerResponse mClientCallback;
    /**
     * Fixed at the queue size at construction; sendNext compares the processed count against it to
     * detect the end.
     */
    private int mNumMms;
    // total over all mms transferred
    private int mTotalBytesSent;
    /**
     * Counts messages that got a server response plus those that failed to serialize.
     */
    private int mNumMmsProcessed;
    // TEXT string in progress indicator. True indicates
    // a "MMS" string has been shown, so no more messages
    // should override it
    private boolean mMmsProgress = false;
    private Context mContext = null;

    private LinkedList<Mms> mValidMms;

    /**
     * Reads the whole database inside the prep markers, and throws IllegalArgumentException when
     * the client is null.
     */
    public BackupMms(Context context, WebClient client) {
        markPrepStart(DataType.MMS);
        mClient = client;
        mSerializer = new MmsSerializer(context);
        mContext = context;

        if (!mSerializer.isSupported()) {
            FLSUtils.w(TAG, "Content URI's required for serializing MMS not all fully supported.");
        }

        if (mClient == null) {
            throw new IllegalArgumentException("WebClient has not been set");
        }

        mNumMmsProcessed = 0;

        List<Mms> list = mSerializer.readAllFromDatabase();
        mValidMms = new LinkedList<Mms>(list);

        mNumMms = mValidMms.size();
        mTotalBytesSent = 0;
        mClientCallback = new OnServerResponse();
        markPrepEnd(DataType.MMS);
    }

    /**
     * One progress step per queued message.
     */
    public int getTotalUnitsProgress() {
        return mNumMms;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Returns TRUE once the first send is handed to the client, before later messages go out;
        // an exception returns FALSE, which onPostExecute turns into GENERAL_ERROR.
        try {
            if(mValidMms.isEmpty()) {
                onSuccess();
            }
            else {
                FLSUtils.d(TAG, "Attempting to send " + mNumMms + " mms to new phone");

                Mms mms = mValidMms.poll();
                sendMms(mms);
            }
        }
        catch(Exception e) {
            FLSUtils.w(TAG, "Unable to transfer all MMS", e);
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Need to override default behavior
        if(!isSuccess)
            onError(BackupError.GENERAL_ERROR);
    }

    @Override
    protected void onCancelled(Boolean result) {
    }

    /**
     * A single instance is shared by all sends, so setFile runs before each send to make the
     * completion delete the matching file; only one send is outstanding at a time.
     */
    private final class OnServerResponse implements WebClient.OnSendTaskCompleteCallback {
        private File mmsFile;

        public void setFile(File mmsFile) {
            this.mmsFile = mmsFile;
        }

        @Override
        public void onRequestCompleted(WebClient.Result result) {
            int status = result.status;
            mNumMmsProcessed++;
            FLSUtils.d(TAG, "onRequestCompleted: sendMms status["+status+"] and numMmsProcessed "
                    + mNumMmsProcessed + " out of "+ mNumMms);
            onProgress(1,-1,-1);

            // clean up the temporary file
            if(mmsFile != null && mmsFile.exists()) {
                if(!mmsFile.delete()) {
                    FLSUtils.w(TAG, "Unable to clean up the temporary MMS file");
                }
            }

            // An error status ends the chain because sendNext is not called, leaving the remaining
            // messages queued.
            if(WebClient.isError(status)) {
                FLSUtils.w(TAG, "Encountered a network error, with HTTP status " + status);
                onError(BackupError.NETWORK_ERROR);
            }
            else
                sendNext();
        }

        @Override
        public void onTransferStart(int category) {
            if (!mMmsProgress) {
                mMmsProgress = true;
                onProgress(mContext.getString(R.string.mms));
            }
        }
    }

    /**
     * A message that fails to serialize counts as processed and moves on without a send; the byte
     * total is narrowed to int by the compound addition.
     */
    private void sendMms(Mms mms) {
        File mmsFile = mSerializer.serialize(mms);
        if(mmsFile == null) {
            FLSUtils.w(TAG, "Unable to serialize mms, " + mms);
            mNumMmsProcessed++;
            onProgress(1,-1,-1);
            sendNext();  // propagate to next MMS
        }
        else {
            mClientCallback.setFile(mmsFile);
            mClient.sendMms(mmsFile, mClientCallback);

            mTotalBytesSent += mmsFile.length();
        }
    }

    /**
     * When the processed count reaches the total, it reports the bytes sent in KB by integer
     * division (5,000 bytes gives 4) and calls onSuccess; otherwise it sends the next queued
     * message.
     */
    private void sendNext() {
        if(mNumMmsProcessed >= mNumMms) {
            FLSUtils.i(TAG, "Out of " + mNumMms
                    + " mms, " + mNumMmsProcessed + " resulted in a response from the server;"
                    + " with bytes sent: " + mTotalBytesSent);

            incrementTotalDataTransferred(mTotalBytesSent / 1024);
            onSuccess();
        }
        else if(!mValidMms.isEmpty()) {
            Mms mms = mValidMms.poll();
            FLSUtils.v(TAG, "Sending mms " + mms);
            sendMms(mms);
        }
    }
}
