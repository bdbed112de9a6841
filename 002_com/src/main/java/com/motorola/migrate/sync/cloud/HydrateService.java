/*
 * IntentService that runs cloud commands one intent at a time on its worker thread. An intent's
 * action is a Cmd name: Cmd.resolve checks the required extras, onHandleIntent dispatches, and
 * after each resolved command, whether it failed or not, a broadcast named after the command is
 * sent. The only command lists every file matching a device-backup filter and one filter per
 * DataType, then deletes them. Progress appears in a single notification that is replaced at
 * start, finish or error, and the HydraCloudStore is created per run and destroyed in finally.
 */
package com.motorola.migrate.sync.cloud;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.motorola.csp.aidl.CloudFileDetails;
import com.motorola.csp.aidl.CloudFileDetailsListResult;
import com.motorola.csp.aidl.CloudFileFilter;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;
import com.motorola.migrate.sync.ConfigActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service handling commands on the user's cloud data.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class HydrateService extends IntentService {
    /**
     * Parcelable Google account to use for the cloud drive.
     */
    public static final String EXTRA_PARCEL_GOOGLEACCOUNT = "EXTRA_PARCEL_GOOGLEACCOUNT";

    /**
     * Also passed to super as the worker thread's name.
     */
    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("HydSvc");
    /**
     * Used both as notification id and PendingIntent request code, so each update replaces the
     * previous notification.
     */
    private static final int NOTIF_DELETE_CLOUD = 400;

    /**
     * Supported commands.
     */
    public enum Cmd {

        /**
         * Remove all motorola data from the users cloud data (google drive)
         */
        REQUEST_DELETE_ALL_CLOUDDATA(EXTRA_PARCEL_GOOGLEACCOUNT);

        private Set<String> requiredExtras = new HashSet<String>();

        private Cmd(String... extras) {
            requiredExtras.addAll(Arrays.asList(extras));
        }

        /**
         * Returns null for a null intent or action, or when an extra is absent. An action that is
         * not a Cmd name makes valueOf throw IllegalArgumentException rather than return null.
         */
        public static Cmd resolve(Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return null;
            }

            final Cmd cmd = Cmd.valueOf(intent.getAction());
            for (String required : cmd.requiredExtras) {
                if (!intent.hasExtra(required)) {
                    FLSUtils.w(
                            TAG, "Unable to resolve intent to cmd, " + cmd
                                    + ". Intent missing extra, " + required);
                    return null;
                }
            }

            return cmd;
        }

        /**
         * The action is name(), which resolve maps back through valueOf.
         */
        public Intent toStartIntent(Context context) {
            Intent i = new Intent(context, HydrateService.class);
            i.setAction(name());
            return i;
        }

        /**
         * The action is this enum's package name, a dot and the constant name, for example
         * "com.motorola.migrate.sync.cloud.REQUEST_DELETE_ALL_CLOUDDATA".
         */
        public Intent toOnCmdFinish() {
            Intent i = new Intent(Cmd.class
                    .getPackage().getName()
                    + "." + name());
            return i;
        }
    }

    public HydrateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An unresolved intent returns here, before the finish broadcast.
        final Cmd cmd = Cmd.resolve(intent);
        if (cmd == null) {
            FLSUtils.w(TAG, "Unable to resolve intent to a known command, " + intent.getAction());
            return;
        }

        FLSUtils.d(TAG, "Starting command " + cmd);

        final long startTime = System.currentTimeMillis();

        try {
            switch (cmd) {
                case REQUEST_DELETE_ALL_CLOUDDATA:
                    // resolve only checked that the extra exists; its value can still be null.
                    Account gAccount = intent.getParcelableExtra(EXTRA_PARCEL_GOOGLEACCOUNT);
                    if (gAccount == null) {
                        throw new Exception(
                                "Missing required google account. Can't delete all cloud data");
                    }

                    handleDeleteAllCloud(gAccount);
                    break;
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to handle command, " + cmd, e);
        }

        // onCommandFinish
        sendBroadcast(cmd.toOnCmdFinish());

        // Integer division logs whole seconds, so 2500 ms logs as 2.
        FLSUtils.i(TAG,
                "Handling " + cmd + ", with intent " + intent + ". Took "
                        + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
    }

    /**
     * Go through all the files using our filter, find resources in the cloud
     * that match the filter prototype and delete on the cloud.
     */
    private void handleDeleteAllCloud(Account googleAccount) {

        // Progress 0 shows an indeterminate bar while work runs.
        updateNotification(R.string.motosync_name, R.string.motosync_deletecloud, 0);

        HydraCloudStore cloud = null;

        try {

            cloud = new HydraCloudStore(this, googleAccount);
            List<CloudFileFilter> filters = new ArrayList<CloudFileFilter>();
            // The device-backup filter comes first, then one filter per DataType with the enum
            // name as category, so N types mean N+1 listing calls.
            filters.add(DeviceBackupState.newFilter(HydrateService.this));
            for (DataType t : DataType.values()) {
                CloudFileFilter f = HydraHelper.newPrototypeFilter(HydrateService.this);
                f.setCategory(t.name());
                filters.add(f);
            }

            for (CloudFileFilter f : filters) {
                CloudFileDetailsListResult res = cloud.getClient().getCSP().listFiles(f);
                // The first failed listing aborts the remaining filters and shows the error
                // notification.
                if (res == null || res.hasException()) {
                    throw new CloudStoreException(res == null ? null : res.getException());
                }

                List<CloudFileDetails> l = res.getCloudFileDetailsList();
                FLSUtils.d(TAG, "For category " + f.getCategory() + " have " + l.size()
                        + " files to delete");
                // A partial delete is only logged; the run still ends with the done notification.
                int numDeleted = HydraHelper.deleteRemoteByCloudFile(l, cloud);
                if (numDeleted < l.size()) {
                    FLSUtils.w(TAG, "Didn't delete all files necessary. Only " + numDeleted
                            + " out of " + l.size());
                } else {
                    FLSUtils.d(TAG, "Deleted " + numDeleted);
                }
            }

            updateNotification(R.string.motosync_name, R.string.motosync_deletecloud_done, 100);
        } catch (Exception e) {
            updateNotification(R.string.motosync_name, R.string.motosync_deletecloud_error, 100);

            FLSUtils.w(TAG, "Unable to delete all cloud data", e);
        } finally {

            // cloud stays null if the HydraCloudStore constructor threw.
            if (cloud != null) {
                cloud.onDestroy();
            }
        }
    }

    /**
     * Progress is only compared with 100: exactly 100 shows a full bar, any other value an
     * indeterminate one. Tapping opens ConfigActivity once, as the pending intent is one-shot.
     */
    private void updateNotification(int title, int message, int progress) {
        Intent intent = new Intent(this, ConfigActivity.class);

        final PendingIntent pIntent = PendingIntent.getActivity(this, NOTIF_DELETE_CLOUD, intent,
                PendingIntent.FLAG_ONE_SHOT, null);

        Notification.Builder b = new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_launcher)
                .setTicker(getString(title))
                .setContentTitle(getString(title))
                .setContentText(getString(message))
                .setContentIntent(pIntent)
                .setProgress(100, 100, progress != 100);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.notify(NOTIF_DELETE_CLOUD, b.build());
    }
}
