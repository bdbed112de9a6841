package com.motorola.fslibrary.reader.tasks;

import android.content.Context;

import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.reader.WebClient;

import java.io.File;
import java.io.IOException;

/**
 * Send log information back to the server
 */
public class SendLogs extends BackupTask implements WebClient.OnSendTaskCompleteCallback {

    private static final String TAG = FLSUtils.SummaryTag.FS_Tsk.prefix("SendLogs");
    
    private File mLogsFile = null;
    
    private Context mContext = null;
    private WebClient mClient = null;

    /**
     * Enumeration representing the different steps needed to
     * backup user data
     */
    private enum Step {
        BACKUP_LOGS,
    };
    
    public SendLogs(Context ctx, WebClient client) {
        mContext = ctx;
        mClient = client;
    }
    
    @Override
    public int getTotalUnitsProgress() {
        // Sending the logs doesn't have a progress bar so just return 1 unit
        return 1;
    }

    @Override
    public void onTransferStart(int resId) {
        onProgress(mContext.getString(resId));
    }

    @Override
    public void onRequestCompleted(WebClient.Result w) {

        if (w != null && WebClient.isError(w.status)) {
            onError(BackupError.NETWORK_ERROR);
        } else {
            // Logs were sent successfully or there was nothing to send
        	FLSUtils.d(TAG, "Finished all steps for backing up logs");
            onSuccess();
            onProgress(1, -1, -1);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = false;
        Step step = Step.BACKUP_LOGS;
        
        if (step != null) {

            File logs = new File(mContext.getFilesDir(), "/log/migrate.log");
            
            if (logs.exists()) {
                mLogsFile = new File(logs.getParent() + "/reader_" + logs.getName());
                
                try {
                    FLSUtils.copyFile(logs, mLogsFile);
                } catch (IOException e) {
                    FLSUtils.e(TAG, e.getMessage());
                    // If we can't create the copy  of the file, then we won't be able to send it
                    return ret;
                }
            } else {
            	FLSUtils.w(TAG, "File " + logs.getName() + " does not exists, do not send logs");
                return ret;
            }
    
            start(step);
            ret = true;
            
        } else {
            // Something went wrong, no steps to execute
            FLSUtils.w(TAG, "No steps to execute");
        }
        
        return ret;
    }

    private void start(Step step)
    {
        File f = null;
        
        FLSUtils.d(TAG, "Starting step " + step);
        FLSUtils.d(TAG, "Logs to upload: " + mLogsFile);
        
        switch (step) {
        case BACKUP_LOGS:
        default:
            f = mLogsFile;
            if (f != null) {
                mClient.sendLogs(f, this);
                long kBytes = f.length() / 1000;
                incrementTotalDataTransferred(kBytes);
            } 
            break;
        }

        // There is nothing to send, consider this as completed.
        // Not sending the logs is not fatal.
        if (f == null) {
            onRequestCompleted(null);
        }
        
    }
    
    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (!isSuccess) {
            // All errors are reported as a general error
            onError(BackupError.GENERAL_ERROR);
        }
    }
    
    
}
