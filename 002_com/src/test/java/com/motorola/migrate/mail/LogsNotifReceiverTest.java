/*
 * Checks that broadcasting the logs-notification action ends in a notification whose tap leads to
 * a send-to mail intent carrying a zip of the app's log. The test writes a one-line log under the
 * files directory, fires the broadcast, then polls for the notification. It unwraps the
 * notification's pending intent, finds the mail intent nested under EXTRA_INTENT, and opens the
 * zip its stream extra points to.
 */
package com.motorola.migrate.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LogsNotifReceiverTest {

    @Test
    public void theLogIsZippedAndOfferedByMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The zip entry checked at the end is expected to carry this file's name.
        File log = new File(app.getFilesDir(), "log/migrate.log");
        log.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(log);
        writer.write("a log line\n");
        writer.close();

        app.sendBroadcast(new Intent(LogsNotification.LOGS_NOTIF_ACTION));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, draining the main looper each
        // round, in case the notification is posted after later messages or from another thread.
        for (int i = 0; i < 100 && shadowOf(manager).getNotification(100) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        Notification notification = shadowOf(manager).getNotification(100);
        Intent mail = shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        ZipInputStream zip = new ZipInputStream(new FileInputStream(
                ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertEquals("migrate.log", zip.getNextEntry().getName());
        zip.close();
    }
}
