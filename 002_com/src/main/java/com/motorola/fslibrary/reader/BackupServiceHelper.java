/*
 * Starts and binds the local BackupService, then hands its instance to a caller's callback once
 * the connection arrives. bind() stores the callback and starts and binds the service while no
 * instance is held. The connection stores the binder's service and invokes that callback. Later
 * bind calls get the held instance at once. unbind() releases the binding, stops the service and
 * clears the field, so the next bind starts everything again. The held reference is the shared
 * state that picks which path bind takes.
 */
package com.motorola.fslibrary.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.motorola.fslibrary.FLSUtils;

public class BackupServiceHelper {
    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("BackupServiceHlp");

    // This will be a reference to the service once we've bound
    private BackupService mBackupService = null;
    /**
     * Only the callback from the latest bind that had to connect is kept, and it fires on each
     * connection.
     */
    private Callback mCallback = null;
    private Context mContext;
    /**
     * Created once and reused, so unbindService receives the same connection object that
     * bindService was given.
     */
    private ServiceConnection mBackupServiceConnection = null;

    public interface Callback {
        public void onBound(BackupService backupService);
    }

    public BackupServiceHelper(Context context) {
        mContext = context;
        mBackupServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                FLSUtils.d(TAG, "onServiceConnected: BackupService");
                // The cast requires the service's onBind to return a BackupService.BackupBinder;
                // any other binder throws ClassCastException.
                BackupService.BackupBinder binder = (BackupService.BackupBinder)service;
                mBackupService = binder.getService();
                if (mCallback != null) {
                    mCallback.onBound(mBackupService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                FLSUtils.d(TAG, "onServiceDisconnected");
                // Clearing the reference makes the next bind reconnect instead of returning an
                // instance that is no longer connected.
                mBackupService = null;
            }
        };
    }

    public void bind(Callback callback) {
        if (callback == null) {
            FLSUtils.e(TAG, "Error - callback is null");
            return;
        }
        if (mBackupService == null) {
            mCallback = callback;
            Intent intent = new Intent(mContext, BackupService.class);
            // Starting before binding keeps the service running apart from the binding, which is
            // why unbind must also call stopService.
            mContext.startService(intent);
            mContext.bindService(intent, mBackupServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            callback.onBound(mBackupService);
        }
    }

    public void unbind() {
        // Nothing happens until a connection has delivered the service, so repeated unbind calls
        // are harmless.
        if (mBackupService != null) {
            FLSUtils.d(TAG, "unbinding BackupService.");
            mContext.unbindService(mBackupServiceConnection);
            Intent intent = new Intent(mContext, BackupService.class);
            mContext.stopService(intent);
            mBackupService = null;
        }
    }
}
