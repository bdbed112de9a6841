/*
 * Logs each broadcast it receives and, when the intent carries the notification-deleted action,
 * resets the migrate state to NONE.
 */
package com.motorola.migrate.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.frictionless.common.FLSUtils;

public class NotifDeletedReceiver extends BroadcastReceiver {



    protected static final String ACTION_NOTIF_DELETED = "com.motorola.migrate.helper.intent.action.ACTION_NOTIF_DELETED";
    public NotifDeletedReceiver() {     }

    @Override
    public void onReceive(Context context, Intent intent) {
        FLSUtils.d("DeletedReceiver", "notif deleted");

        // Null intents and intents with other actions are logged but leave the migrate state
        // unchanged.
        if (intent != null && ACTION_NOTIF_DELETED.equals(intent.getAction())) {
            FLSUtils.setMigrateState(FLSUtils.MigrateState.NONE);
        }
    }

}
