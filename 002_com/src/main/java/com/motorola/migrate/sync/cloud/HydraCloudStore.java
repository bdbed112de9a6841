/*
 * Wraps a HydraClient bound to one account. The constructor blocks until the client reports ready,
 * error or disconnect, or 15 seconds pass, and throws if initialization did not succeed. download
 * lists cloud files for a filter, fetches each one that matches to a local copy, and returns
 * local/remote pairs. getClient exposes the client for direct uploads, and onDestroy releases it.
 */
package com.motorola.migrate.sync.cloud;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.csp.aidl.CloudFileDetails;
import com.motorola.csp.aidl.CloudFileDetailsListResult;
import com.motorola.csp.aidl.CloudFileFilter;
import com.motorola.csp.aidl.LocalFileDetails;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.fslibrary.hydrate.HydraClient;
import com.motorola.migrate.R;
import com.motorola.migrate.sync.AuthHydraActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * HydraCloudStore is one or more files stored on Hydra's data store. The remote files relate to a
 * corresponding local copy.
 * <p/>
 * The HydraCloudStore instance operates on a parallel data-set of <code>CloudFileDetails</code> and
 * <code>LocalFileDetails</code>.
 *
 */
@TargetApi(16)
public class HydraCloudStore {
    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("HydraStore");

    /**
     * Upper bound, in milliseconds, on how long the constructor waits for the client's first
     * callback.
     */
    private static final long FUTURE_TIMEOUT_MILLIS = 15000;

    private HydraClient mClient;

    private Context mContext;

    /**
     * Tuple relates tuple for local and remote files both containing the same file information
     */
    public static class LocalRemoteTuple {
        /**
         * Fields are public and mutable. DeviceBackupState replaces local after writing a new
         * file.
         */
        public LocalFileDetails local;
        public CloudFileDetails remote;

        public LocalRemoteTuple(LocalFileDetails aLocalRef, CloudFileDetails aRemoteRef) {
            this.local = aLocalRef;
            this.remote = aRemoteRef;
        }
    }

    /**
     * Records the Hydra client initialization result and releases the waiting constructor
     */
    private class HydraCallback implements HydraClient.Callback {
        /**
         * The latch is shared with the constructor, which waits on it. mException stays null on
         * success, so a null value after the wait means the client is ready.
         */
        private CountDownLatch mSignal;
        private CloudStoreException mException;
        private Account mAccount;

        public HydraCallback(CountDownLatch signal, Account account) {
            mSignal = signal;
            mAccount = account;
        }

        public CloudStoreException getException() {
            return mException;
        }

        @Override
        public void onReady() {
            FLSUtils.v(TAG, "HydraCallback onReady");
            mSignal.countDown();
        }

        @Override
        public void onError(HydraClient.Error error, Bundle extras) {
            // An unauthorized user gets a notification plus a BadAuthCloudStoreException, so
            // callers can tell it from other init errors. Every other error becomes a plain
            // CloudStoreException.
            switch (error) {
                case USER_UNAUTHORIZED:
                    postNeedAuthNotification();
                    mException = new BadAuthCloudStoreException("Hydra user needs to be " +
                            "authorized");
                    break;
                default:
                    mException = new CloudStoreException("Unable to initialize Hydra client. " +
                            "Error " +
                    error.name());
            }
            FLSUtils.v(TAG, "HydraCallback onError " + error);
            // Counted down after the exception is set, so the constructor sees it once the wait
            // returns.
            mSignal.countDown();
        }

        @Override
        public void onDisconnect() {
            // A disconnect before ready is treated as an init failure.
            mException = new CloudStoreException("Unable to initialize Hydra client. Client " +
                    "disconnected");
            mSignal.countDown();
        }

        /**
         * Posts a notification that opens AuthHydraActivity for the same account. It uses the
         * outer mContext, which the constructor sets before the client is created.
         */
        private void postNeedAuthNotification() {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(mContext, AuthHydraActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("EXTRA_PARCEL_ACCOUNT_FOR_HYDRATE", mAccount);
            // FLAG_ONE_SHOT lets the intent fire once. Notification id 0 replaces any earlier
            // notification from this method.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Notification n = new Notification.Builder(mContext).setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(mContext.getString(R.string.motosync_error_needauth_title))
                    .setContentTitle(mContext.getString(R.string.motosync_error_needauth_title))
                    .setContentText(mContext.getString(R.string.motosync_error_needauth))
                    .setContentIntent(pi).setAutoCancel(true).build();

            nm.notify(0, n);
        }
    }

    /**
     * Create an initialized instance, ready to be used.
     */
    public HydraCloudStore(Context context, Account account) throws CloudStoreException {
        CountDownLatch signal = new CountDownLatch(1);
        HydraCallback callback = new HydraCallback(signal, account);
        // Assigned before HydraClient.instance, so a callback arriving during client creation can
        // already build the auth notification.
        mContext = context;
        mClient = HydraClient.instance(context, callback, account);

        // Starts initialization. The callback and latch must exist before this, because either
        // callback may count the latch down.
        mClient.onCreate();

        FLSUtils.d(TAG, "Waiting for HydraCloudSTore to initialize");
        try {
            // await returns false when 15000 ms pass with no callback. That case is reported as a
            // timeout.
            boolean isInitialized = signal.await(FUTURE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (!isInitialized) {
                throw new CloudStoreException("Timed out waiting for Hydra client to initialize");
            }
        } catch (InterruptedException ie) {
            throw new CloudStoreException(ie);
        }

        // A callback arrived. A stored exception means init failed, and it is rethrown as is, so a
        // BadAuthCloudStoreException keeps its type.
        CloudStoreException error = callback.getException();
        if (error != null) {
            FLSUtils.w(TAG, "Unable to initialize HydraCloudStore", error);
            throw error;
        } else {
            FLSUtils.d(TAG, "HydraCloudStore successfully initialized ");
        }
    }

    public void onDestroy() {
        if (mClient != null) {
            mClient.onDestroy();
        }
    }

    /**
     * Download all files that are on the server matching the criteria
     *
     * @param filter                matches on which what to download
     * @param lastDownloadMillis    only download files on or after this timestamp
     * @param excludeByHydraDeviceId dont download files produced from this device
     */
    public List<LocalRemoteTuple> download(CloudFileFilter filter, long lastDownloadMillis,
            String excludeByHydraDeviceId) {

        List<LocalRemoteTuple> result = null;
        try {
            CloudFileDetailsListResult response = mClient.getCSP().listFiles(filter);
            // A null or failed listing throws here, and the outer catch turns it into an empty
            // list.
            if (response == null || response.hasException()) {
                Exception e = (response == null) ? null : response.getException();
                throw new CloudStoreException(e);
            }

            List<CloudFileDetails> remotes = response.getCloudFileDetailsList();
            int downloadCount = 0;

            result = new ArrayList<>();

            for (CloudFileDetails remote : remotes) {
                // Inclusive: a file modified exactly at lastDownloadMillis is downloaded.
                boolean matchesTimeRange = remote.getLastModifiedTime() >= lastDownloadMillis;
                boolean hasDeviceId = !TextUtils.isEmpty(remote.getSourceDeviceId());
                // Files with no source device id are always skipped. A null exclusion id accepts
                // any file that has one. With exclusion "A", a file from device "A" is skipped and
                // one from "B" is kept.
                boolean matchesDeviceId = hasDeviceId && (excludeByHydraDeviceId == null ||
                        !remote.getSourceDeviceId().equals(excludeByHydraDeviceId));

                if (matchesTimeRange && hasDeviceId && matchesDeviceId) {
                    try {
                        // A failed fetch skips only that file, and the other matches still
                        // download.
                        LocalFileDetails local = HydraHelper.fromRemoteResource(mContext, remote, this);
                        result.add(new LocalRemoteTuple(local, remote));
                        ++downloadCount;
                    } catch (CloudStoreException e) {
                        FLSUtils.w(TAG, "Unable to download. Skipping file " +
                                HydraHelper.toString(remote) + ". Got exception " +
                                e.getMessage());
                    }
                }
            }
            FLSUtils.d(TAG, "Out of " + remotes.size() + " files for filter " +
                    HydraHelper.toString(filter) + " and last modified on (or after): " +
                    new Date(lastDownloadMillis) + " and excluding files associated with " +
                    "device-id " + excludeByHydraDeviceId + ", downloaded " + downloadCount);
        } catch (Exception e) {
            // Any listing failure yields an empty list, which callers cannot tell apart from "no
            // matching files".
            FLSUtils.w(TAG, "Unable to list hydra files", e);
            result = new ArrayList<>();
        }
        return result;
    }

    public HydraClient getClient() {
        return mClient;
    }
}
