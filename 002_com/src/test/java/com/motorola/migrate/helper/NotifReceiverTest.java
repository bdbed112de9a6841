/*
 * Checks the reminder that NotifReceiver schedules at boot. A boot broadcast sets an alarm 24
 * hours after the first boot. Firing that alarm posts a notification whose tap opens the launch
 * activity, and a second firing posts nothing. The second test covers when no alarm is set: once
 * the setup flag is 1, or after a reboot more than 24 hours past the first. Time is moved with
 * ShadowSystemClock, so the receiver's clock and the asserted trigger times agree.
 */
package com.motorola.migrate.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystem;

// the helper package is instrumented so that its clock is Robolectric's
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.motorola.migrate.helper")
public class NotifReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private void boot() {
        // Idling the main looper after the broadcast lets the receiver run before the test
        // inspects alarms.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootSchedulesReminderThatOpensMigrate() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        boot();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 86400000 ms is 24 hours after the boot, checked with a tolerance of 1000 ms.
        assertEquals(now + 86400000L, alarm.getTriggerAtMs(), 1000);
        assertEquals(NotifReceiver.ACTION_NOTIFY_TO_RUN, shadowOf(alarm.operation).getSavedIntent().getAction());

        // Firing the PendingIntent by hand stands in for the alarm going off.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Move your stuff to this phone", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.motorola.frictionless.action.LAUNCH_MIGRATION", tap.getAction());
        assertEquals("com.motorola.frictionless.writer.MigrateLaunchActivity", tap.getComponent().getClassName());

        // shown once only
        notifications.cancelAll();
        // Fired again after the first notification is cleared, the alarm must post nothing new.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void noReminderOnceSetupHasRunOrAfterTheWindow() {
        // With this setting at 1, boot schedules no alarm.
        Settings.System.putInt(context.getContentResolver(), "moto_setup_wizard_has_run", 1);
        boot();
        assertNull(alarms.getNextScheduledAlarm());

        Settings.System.putInt(context.getContentResolver(), "moto_setup_wizard_has_run", 0);
        long first = ShadowSystem.currentTimeMillis();
        boot();
        // a reboot within the window keeps the first boot's time; alarms do not survive it
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Cancelling the alarm models a reboot, which alarms do not survive.
        alarmManager.cancel(alarm.operation);
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        boot();
        alarm = alarms.getNextScheduledAlarm();
        // The second boot came 2 hours later, but the trigger stays at the first boot's time plus
        // 24 hours, not 26.
        assertEquals(first + 86400000L, alarm.getTriggerAtMs(), 1000);

        alarmManager.cancel(alarm.operation);
        // 2 + 23 = 25 hours after the first boot, past the 24-hour window, so this boot schedules
        // nothing.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        boot();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
