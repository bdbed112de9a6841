package com.motorola.frictionless.reader;

import static com.motorola.frictionless.common.FLSUtils.d;
import static com.motorola.frictionless.common.FLSUtils.e;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.motorola.frictionless.common.FLSUtils.SummaryTag;
import com.motorola.frictionless.reader.BackupService.BackupBinder;

/**
 * A helper to bind the main BackupService and allow use of its backup and restore methods.
 */
public class BackupServiceHelper {
    /** TAG for logging */
    private static final String TAG = SummaryTag.FS_Rdr.prefix("BackupServiceHlp");

    /** Instance of the main {@link BackupService} to allow local invocations via binder. */
    private BackupService mBackupService = null;

    /** Caller's activity callback using this helper if applicable */
    private Callback mCallback = null;

    /** Connection used with the backup service, if applicable */
    private ServiceConnection mBackupServiceConnection = null;

    /** Application context */
    private Context mContext = null;

    /**
     * Constructor
     * @param context Application context
     */
    public BackupServiceHelper(Context context) {
        mContext = context;
        mBackupServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                d(TAG, "onServiceConnected: BackupService");
                // Cast service to its actual type per Android practice
                BackupBinder binder = (BackupBinder) service;
                // Get the server from it
                mBackupService = binder.getService();

                if (mCallback != null) {
                    // Pass the server to the bind call's caller (e.g. Activity)
                    mCallback.onBound(mBackupService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                d(TAG, "onServiceDisconnected");
                // Just clean up our instance to it
                mBackupService = null;
            }
        };
    }

    /**
     * Bind to the Backup Service. This must be followed by an explicit unbind when done using it.
     * @param cb Caller's callback reference on completion.
     */
    public void bind(Callback cb) {
        if (cb == null) {
            e(TAG, "Error - callback is null");
        } else if (mBackupService == null) {
            mCallback = cb;
            Intent intent = new Intent(mContext, BackupService.class);
            mContext.startService(intent);
            mContext.bindService(intent, mBackupServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // If already bound, call back with it once more
            cb.onBound(mBackupService);
        }
    }

    /** Cleans up the Backup Service service instance. */
    public void unbind() {
        if (mBackupService != null) {
            d(TAG, "unbinding BackupService.");
            mContext.unbindService(mBackupServiceConnection);
            Intent intent = new Intent(mContext, BackupService.class);
            mContext.stopService(intent);
            mBackupService = null;
        }
    }

    /** Interface for bind calls */
    public interface Callback {
        /**
         * Called once the service is bound.
         * @param backupService The bound backup service.
         */
        public void onBound(BackupService backupService);
    }
}
