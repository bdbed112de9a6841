/*
 * A broadcast receiver that sets up the sync adapter through SyncUtils.initSyncAdapter when it
 * receives the boot-completed action; any other action is only logged.
 */
package com.motorola.migrate.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.frictionless.common.FLSUtils;

public class BootupReceiver extends BroadcastReceiver {

    private final static String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("Bootup");

    @Override
    public void onReceive(Context context, final Intent intent) {
        FLSUtils.d(TAG, "onReceive " + intent.getAction());
        if (intent != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SyncUtils.initSyncAdapter(context);
        }
    }
}
