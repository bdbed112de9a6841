/*
 * Schedules and shows the prompt that asks the user to email the app's logs. schedule sets an
 * alarm about three seconds ahead, and its broadcast reaches LogsNotifReceiver. That receiver
 * calls SendLogsMail, which in turn calls showNotification. showNotification posts a notification
 * that opens an email chooser, then resets the log preferences so that log writing stops.
 */
package com.motorola.migrate.mail;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;

import java.io.IOException;
import java.util.Calendar;

public class LogsNotification {

	private static final int reqCode = 110000;
	private static final String TAG = FLSUtils.SummaryTag.FS_Wtr
			.prefix("LogsNotif");
	/**
	 * Shared by the alarm intent built in schedule and the action check in LogsNotifReceiver; if
	 * one changes without the other, the broadcast is ignored.
	 */
	public static final String LOGS_NOTIF_ACTION = "com.motorola.migrate.mail.LOGS_NOTIF";

	@SuppressLint("NewApi")
	public static void schedule(Context ctxt) {
		FLSUtils.d(TAG, "schedule()");

		Calendar cal = Calendar.getInstance();
		// start 3 seconds from now
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, 3);

		Intent logsNotifIntent = new Intent(ctxt, LogsNotifReceiver.class);
		logsNotifIntent.setAction(LOGS_NOTIF_ACTION);
		// The fixed request code and FLAG_UPDATE_CURRENT make repeated calls reuse one
		// PendingIntent, so a new alarm replaces one that is still pending rather than adding a
		// second.
		PendingIntent pIntent = PendingIntent.getBroadcast(ctxt, reqCode,
				logsNotifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager) ctxt
				.getSystemService(Context.ALARM_SERVICE);

		// From API 19 a plain set may be deferred by the system, so setExact keeps the
		// three-second delay; RTC does not wake a sleeping device.
		if (Build.VERSION.SDK_INT < 19) {
			alarm.set(AlarmManager.RTC, cal.getTimeInMillis(), pIntent);
		} else {
			alarm.setExact(AlarmManager.RTC, cal.getTimeInMillis(), pIntent);
		}

	}

	public static void showNotification(Context ctx,
			final Intent mailMsgIntent) throws IOException {
		FLSUtils.d(TAG, "showNotification()");

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
				ctx).setLocalOnly(true).setContentTitle("Send logs")
				.setContentText("Help us to improve app by sending logs. Thanks!").setAutoCancel(true);

		if (FLSUtils.isAndroidLCompatible()) {
			nBuilder.setLargeIcon(BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.ic_notification_l));
			nBuilder.setSmallIcon(R.drawable.ic_notification);
		} else {
			nBuilder.setSmallIcon(R.drawable.ic_notification);
		}
		
		// FLAG_ONE_SHOT lets the chooser be launched only once from this notification.
		PendingIntent resultIntent = PendingIntent.getActivity(ctx, 0, Intent.createChooser(mailMsgIntent, "Send email..."), PendingIntent.FLAG_ONE_SHOT);

		nBuilder.setContentIntent(resultIntent);
		
		// A fixed id means a later call replaces this notification instead of stacking a second
		// one.
		final int id = 100;
		NotificationManager manager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = nBuilder.build();
		manager.notify(id, notification);

		// clear the log preferences and turn off log writing
		SharedPreferences sp = ctx.getSharedPreferences(
				"log_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.putBoolean("write_log", false);
		editor.commit();
	}
}
