/*
 * Backs up call logs, contacts and system settings as a chain of steps. The constructor queues the
 * selected steps, doInBackground starts the first, and each WebClient completion callback (or a
 * direct call when a step produces no file) polls and starts the next until the queue is empty and
 * onSuccess fires. Each step builds a file, sends it through the client and adds its size in whole
 * kilobytes to the transferred total. The contacts step races a 45-second timer against the SIM
 * contact export, and only the first to finish continues the chain.
 */
package com.motorola.frictionless.reader.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.motorola.frictionless.common.CallLog;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.SimPhoneContacts;
import com.motorola.frictionless.common.SystemSettings;
import com.motorola.frictionless.reader.WebClient;

import java.io.File;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupDeviceSettings extends BackupTask implements WebClient.OnSendTaskCompleteCallback {
    private static final String TAG 
            = FLSUtils.SummaryTag.FS_Tsk.prefix("BkpSetting");

    private enum Step {

        BACKUP_CALLS(DataType.CALL_LOGS),
        BACKUP_CONTACTS(DataType.CONTACTS),
        BACKUP_SETTINGS(DataType.SETTINGS);

        public DataType type;

        Step(DataType type) {
            this.type = type;
        }
    }

    private Context mContext = null;
    private WebClient mClient = null;
    /**
     * Steps still to run, in enum declaration order (calls, contacts, settings), holding only
     * those whose DataType is in the selected set.
     */
    private LinkedList<Step> mSteps = null;
    private HandlerThread mTimerThread = null;
    
    public BackupDeviceSettings(Context context, WebClient client, Set<DataType> selected) {
        mContext = context;
        mClient = client;

        mSteps = new LinkedList<BackupDeviceSettings.Step>();
        for (Step s : Step.values()) {
            if (selected.contains(s.type)) {
                mSteps.add(s);
            }
        }

        FLSUtils.d(TAG, "Initialized backup device settings to contain steps: " + mSteps);
    }

    @Override
    public int getTotalUnitsProgress() {
        // Counts every Step value, selected or not.
        return Step.values().length;
    }

    public void onRequestCompleted(WebClient.Result result) {
        // A null result comes from this class's own calls (no file, timer expiry, empty queue) and
        // counts as success. Only a non-null error status aborts the chain, and then no further
        // step runs and no progress is reported.
        if (result != null && WebClient.isError(result.status)) {
            onError(BackupError.NETWORK_ERROR);
        }
        else {
            Step step = mSteps.poll();
            if (step != null) {
                FLSUtils.d(TAG, "Starting next step for backing-up device settings: " + step);
                start(step);
            }
            else {
                FLSUtils.d(TAG, "Finished all steps for backing up device settings");
                onSuccess();
            }
            
            // Reported after the next step is started, so when that step has no file, the nested
            // call reports its unit first.
            onProgress(1,-1,-1);
        }
    }

    @Override
    public void onTransferStart(int category) {
        onProgress(mContext.getString(category));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // With nothing selected, the null call finds the queue empty and reports success at once.
        Step step = mSteps.poll();
        if (step != null) {
            start(step);
        }
        else {
            onRequestCompleted(null);
        }
        // Always TRUE, so outcomes reach the caller only through onError, onSuccess and
        // onProgress.
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Need to override default behavior
        if(!isSuccess)
            onError(BackupError.GENERAL_ERROR);
    }

    private void start(Step step) {
        FLSUtils.d(TAG, "Starting step " + step);
        File data = null;
        switch (step) {
            case BACKUP_CALLS:
                markPrepStart(DataType.CALL_LOGS);
                data = CallLog.getCallHistoryData(mContext);
                markPrepEnd(DataType.CALL_LOGS);
                if (data != null) {
                    mClient.sendCallLog(data, this);
                    long bytes = data.length();
                    // Integer division: 1500 bytes counts as 1 KB, and anything under 1024 bytes
                    // counts as 0.
                    long kbytes = bytes / 1024;
                    incrementTotalDataTransferred(kbytes);
                }
                break;
            case BACKUP_SETTINGS:
                data = SystemSettings.backupSystemSettings(mContext);
                if (data != null) {
                    mClient.sendSettings(data, this);
                    long bytes = data.length();
                    long kbytes = bytes / 1024;
                    incrementTotalDataTransferred(kbytes);
                }
                break;
            case BACKUP_CONTACTS:
            	markPrepStart(DataType.CONTACTS);
            	FLSUtils.d(TAG, "Setting timer for SIM contacts");
            	mTimerThread = new HandlerThread(TAG);
            	mTimerThread.start();
            	Handler timerHandler = new Handler(mTimerThread.getLooper()); 
            	// Whichever side flips this from false to true first, the timer or the export
            	// below, advances the chain. The other returns, so the chain moves on exactly
            	// once.
            	final AtomicBoolean claimed = new AtomicBoolean(false);
            	timerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {						
						if (!claimed.compareAndSet(false, true)) {
							return;
						}
						FLSUtils.d(TAG, "Times up for SIM contacts, proceed with next step");
						markPrepEnd(DataType.CONTACTS);
						// Runs on mTimerThread, so the next step starts on that thread rather than
						// the task's background thread.
						onRequestCompleted(null);
					}
            		
				}, 45000);
            	
                data = SimPhoneContacts.backupContacts(mContext);
                if(mTimerThread != null) {
                	// Quitting the looper drops the pending timer if it has not yet fired.
                	mTimerThread.quit();
                }                	
                if (!claimed.compareAndSet(false, true)) {
                    // The timer already moved the chain on, so the late export result is dropped.
                    return;
                }
                markPrepEnd(DataType.CONTACTS);
                if (data != null) {
                    mClient.sendContacts(data, this);
                    long bytes = data.length();
                    long kbytes = bytes / 1024;
                    incrementTotalDataTransferred(kbytes);
                }
                break;                
        }
        
        // A missing file means no client callback will arrive, so the chain is advanced here
        // directly.
        if (data == null) {
            onRequestCompleted(null);
        }
    }
}
