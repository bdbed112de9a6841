/*
 * Handles the broadcast from the alarm that LogsNotification.schedule sets. When the intent's
 * action matches LOGS_NOTIF_ACTION, it starts SendLogsMail's background zip-and-notify step; null
 * intents are ignored.
 */
package com.motorola.migrate.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.frictionless.common.FLSUtils;

public class LogsNotifReceiver extends BroadcastReceiver {

	private static final String TAG = FLSUtils.SummaryTag.FS_Wtr
			.prefix("LogsNotifRcvr");

	@Override
	public void onReceive(Context context, Intent intent) {
		FLSUtils.d(TAG, "onReceive()");
		if (intent != null) {
			String oAction = intent.getAction();
			if (oAction.equals(LogsNotification.LOGS_NOTIF_ACTION)) {
				FLSUtils.d(TAG, "sending logs");
				SendLogsMail sm = new SendLogsMail(context);
				sm.checkSendLog();
			}
		}
	}

}
