/*
 * Application object that, when the process starts, applies the log-to-file setting, creates the
 * backup and restore service helpers and the two analytics holders, and resets the stored session
 * state. The getters hand out these same instances, partly through the HasReaderCapabilities and
 * HasSessionAnalytics interfaces, and onTerminate unbinds both helpers.
 */
package com.motorola.frictionless.writer;

import android.app.Application;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.ReaderSessionAnalytics;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.reader.BackupServiceHelper;
import com.motorola.frictionless.reader.HasReaderCapabilities;
import com.motorola.frictionless.reader.tasks.SendLogs;

public class MigrateApp extends Application implements HasReaderCapabilities,
        SessionAnalytics.HasSessionAnalytics {

    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("MigrateApp");

    private SessionAnalytics mAnalytics = null;
    private ReaderSessionAnalytics mReaderAnalytics = null;
    private BackupServiceHelper mBackupHelper = null;
    private RestoreServiceHelper mRestoreHelper = null;

    @Override
    public void onCreate() {
        // The log-to-file setting is applied first so that the Starting message below already
        // follows it; mode 0 opens the preferences privately, and the setting defaults to off.
        FLSUtils.writeLogsToFile(getApplicationContext().getSharedPreferences(SendLogs.LOG_PREF, 0)
                .getBoolean(SendLogs.LOGS_TAG, false));
        FLSUtils.d(TAG, "Starting...");
        mBackupHelper = new BackupServiceHelper(getApplicationContext());
        mRestoreHelper = new RestoreServiceHelper(getApplicationContext());
        mAnalytics = new SessionAnalytics(this);
        // Every caller of getReaderAnalytics gets this one instance for the life of the process.
        mReaderAnalytics = new ReaderSessionAnalytics();
        FLSPreferences.setFpSessionState(getApplicationContext(), 0);
    }

    @Override
    public void onTerminate() {
        FLSUtils.d(TAG, "onTerminate..");
        // Both helpers were created in onCreate, so they are not null here.
        mRestoreHelper.unbind();
        mBackupHelper.unbind();
    }

    public RestoreServiceHelper getRestoreHelper() {
        return mRestoreHelper;
    }

    @Override
    public SessionAnalytics getAnalytics() {
        return mAnalytics;
    }

    @Override
    public ReaderSessionAnalytics getReaderAnalytics() {
        return mReaderAnalytics;
    }

    @Override
    public BackupServiceHelper getBackupHelper() {
        return mBackupHelper;
    }

}
