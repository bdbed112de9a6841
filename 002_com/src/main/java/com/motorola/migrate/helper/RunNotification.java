/*
 * Decides whether a post-boot reminder notification should appear, schedules an alarm for it and
 * builds the notification that opens the migration launch activity. needToNotify records the
 * first-run time in private shared preferences under PREF_BOOTNOTIF_TIME, and adjustTime reads
 * that same value so the alarm fires about 24 hours after it. A separate PREF_BOOTNOTIF flag, set
 * by turnNotifOff and read by notifWasShown, lets callers note that the reminder is done.
 */
package com.motorola.migrate.helper;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class RunNotification {
    protected static final String TAG = "RunNotif";
    private static final String SETUP_WIZARD_HAS_RUN = "moto_setup_wizard_has_run";
    private static final String PREF_BOOTNOTIF = "PREF_BOOTNOTIF";
    private static final String PREF_BOOTNOTIF_TIME = "PREF_BOOTNOTIF_TIME";
    /**
     * 24 hours in milliseconds; with FIVE_MINUTES added it forms the window in which needToNotify
     * still answers true.
     */
    private static final long NOTIFICATION_24HR_DELAY = 86400000;
    private static final long FIVE_MINUTES = 300000;
    /**
     * Fixed ids: reqCode identifies the alarm's PendingIntent and nID the posted notification, so
     * a repeat call replaces rather than adds.
     */
    private static final int reqCode = 100001;
    private static final int nID = 100002;

    protected static boolean needToNotify(Context context) {
        boolean result = false;
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long savedTime = sp.getLong(PREF_BOOTNOTIF_TIME, -1L);
        long currentTime = System.currentTimeMillis();
        // Three cases: no saved time and setup already finished gives false; no saved time and
        // setup not finished saves now and gives true; otherwise true only within 24 h 5 min of
        // the saved time, e.g. saved 10 h ago is 36,000,000 ms, under 86,700,000.
        if ((savedTime == -1L) && (isSetupDone(context))) {
            // setup has run before we have saved time
            result = false;
        } else if ((savedTime == -1L) && !isSetupDone(context)) {
            // let's mark it as the first run
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(PREF_BOOTNOTIF_TIME, System.currentTimeMillis());
            editor.commit();
            result = true;
        } else if (currentTime - savedTime <= NOTIFICATION_24HR_DELAY + FIVE_MINUTES) {
            // we are within the 24 hr window
            result = true;
        }
        FLSUtils.d(TAG, "needToNotify: " + result);
        return result;
    }

    private static boolean isSetupDone(Context context) {
        try {
            // Reading a setting that is absent throws, which is caught below and counted as setup
            // not done.
            int firstBoot = Settings.System.getInt(context.getContentResolver(), SETUP_WIZARD_HAS_RUN);
            FLSUtils.d(TAG, "Setup has run: " + firstBoot);
            if (firstBoot > 0) {
                return true;
            }
        } catch (Exception e) {
            FLSUtils.d(TAG, "Error: Setup has not run.");
        }
        return false;
    }

    @SuppressLint("NewApi")
    protected static void schedule(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int delay = adjustTime(context);
        cal.add(Calendar.SECOND, delay);

        Intent intent = new Intent(context, NotifReceiver.class);
        intent.setAction("com.motorola.migrate.NOTIFY_TO_RUN");
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent, so scheduling
        // again replaces the pending alarm instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19 a plain set may be deferred by the system, so setExact keeps the time; RTC
        // does not wake a sleeping device.
        if (Build.VERSION.SDK_INT < 19) {
            alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);
        } else {
            alarmManager.setExact(AlarmManager.RTC, cal.getTimeInMillis(), sender);
        }
    }

    private static int adjustTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        long savedTime = sp.getLong(PREF_BOOTNOTIF_TIME, -1L);
        // Seconds since the saved first-run time; an hour after it, 3,600 leaves a delay of 86,400
        // - 3,600 = 82,800 seconds. Once 24 hours have passed the full 86,400 is kept.
        int timePassed = (int) TimeUnit.MILLISECONDS.toSeconds(currentTime - savedTime);
        int delay = (int) TimeUnit.MILLISECONDS.toSeconds(NOTIFICATION_24HR_DELAY);
        if (timePassed < delay) {
            delay -= timePassed;
        }
        return delay;
    }

    protected static void showNotification(Context context, String title, String text) {
        // intent to launch the migrate_launch_activity
        Intent intent = new Intent();
        intent.setAction("com.motorola.frictionless.action.LAUNCH_MIGRATION");
        intent.setComponent(new ComponentName("com.motorola.migrate",
                "com.motorola.frictionless.writer.MigrateLaunchActivity"));
        intent.putExtra("EXTRA_ISFROM_SETUP", false);

        // notification
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
            .setLocalOnly(true).setContentTitle(title).setContentText(text)
            .setAutoCancel(true);

        if (FLSUtils.isAndroidLCompatible()) {
            nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_l));
            nBuilder.setSmallIcon(R.drawable.ic_notification);
        } else {
            nBuilder.setSmallIcon(R.drawable.ic_notification);
        }

        // FLAG_ONE_SHOT lets the launch intent fire once; with auto-cancel the notification is
        // also removed when tapped.
        PendingIntent resultIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        nBuilder.setContentIntent(resultIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = nBuilder.build();
        manager.notify(nID, notification);
    }

    public static void turnNotifOff(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Records the reminder as done; notifWasShown reads this flag back, defaulting to false
        // when it was never written.
        editor.putBoolean(PREF_BOOTNOTIF, true);
        editor.commit();
        FLSUtils.disableNotifReceiver(context);
    }

    public static boolean notifWasShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean result = sp.getBoolean(PREF_BOOTNOTIF, false);
        FLSUtils.d(TAG, "notifWasShown: " + result);
        return result;
    }

}
