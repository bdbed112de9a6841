package com.motorola.frictionless.writer;

import static com.motorola.frictionless.common.FLSUtils.d;
import static com.motorola.frictionless.common.FLSUtils.e;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.motorola.frictionless.common.FLSUtils.SummaryTag;
import com.motorola.frictionless.writer.RestoreService.RestoreBinder;

/**
 * A helper to bind the main RestoreService, as BackupServiceHelper does for the BackupService.
 */
public class RestoreServiceHelper {
    /** TAG for logging */
    private static final String TAG = SummaryTag.FS_Wtr.prefix("RestoreServiceHlp");

    /** Instance of the main {@link RestoreService} to allow local invocations via binder. */
    private RestoreService mRestoreService = null;

    /** Caller's activity callback using this helper */
    private Callback mCallback = null;

    /** Connection used with the restore service */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            d(TAG, "onServiceConnected: RestoreService");
            mRestoreService = ((RestoreBinder) service).getService();
            if (mCallback != null) {
                mCallback.onBound(mRestoreService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            d(TAG, "onServiceDisconnected");
            mRestoreService = null;
        }
    };

    /** Application context */
    private final Context mContext;

    public RestoreServiceHelper(Context context) {
        mContext = context;
    }

    /**
     * Starts and binds the Restore Service. This must be followed by an explicit unbind.
     * @param cb Caller's callback reference on completion.
     */
    public void bind(Callback cb) {
        if (cb == null) {
            e(TAG, "Error - callback is null");
        } else if (mRestoreService == null) {
            mCallback = cb;
            Intent intent = new Intent(mContext, RestoreService.class);
            mContext.startService(intent);
            mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            cb.onBound(mRestoreService);
        }
    }

    /** Unbinds and stops the Restore Service. */
    public void unbind() {
        if (mRestoreService != null) {
            d(TAG, "unbinding RestoreService.");
            mContext.unbindService(mConnection);
            mContext.stopService(new Intent(mContext, RestoreService.class));
            mRestoreService = null;
        }
    }

    /** Interface for bind calls */
    public interface Callback {
        /**
         * Called once the service is bound.
         * @param restoreService The bound restore service.
         */
        public void onBound(RestoreService restoreService);
    }
}
