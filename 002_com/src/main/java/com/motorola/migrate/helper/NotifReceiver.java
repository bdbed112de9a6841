/*
 * Handles two broadcasts: on boot it schedules the reminder through RunNotification when
 * needToNotify allows, and on the reminder action it shows the notification.
 */
package com.motorola.migrate.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;

/**
 * Schedules the "run Migrate" reminder on boot and shows it when the alarm fires.
 */
public class NotifReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifReceiver";
    protected static final String ACTION_NOTIFY_TO_RUN = "com.motorola.migrate.NOTIFY_TO_RUN";

    @Override
    public void onReceive(Context context, Intent intent) {
        FLSUtils.d(TAG, "onReceive() " + intent);
        // A null intent, or any other action, is ignored.
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (RunNotification.needToNotify(context)) {
                RunNotification.schedule(context);
            }
        } else if (ACTION_NOTIFY_TO_RUN.equals(intent.getAction())) {
            // The notification appears only while notifWasShown is false, and turnNotifOff is
            // called right after showing it.
            if (!RunNotification.notifWasShown(context)) {
                RunNotification.showNotification(context, context.getString(R.string.run_mig_notif_title),
                        context.getString(R.string.run_mig_notif_text));
                RunNotification.turnNotifOff(context);
            }
        }
    }
}
