/*
 * Checks that SendAnalytics, when started with nothing collected, still reports success so the
 * next task can start. The callback counts down a latch. The loop alternates running pending
 * main-looper work with short waits, up to 100 rounds of 50 ms, because success may be posted to
 * the main thread instead of being delivered inside start.
 */
package com.motorola.frictionless.reader.tasks;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SendAnalyticsTest {
    @Test
    public void nothingToSendLetsTheNextTaskStart() throws Exception {
        final CountDownLatch next = new CountDownLatch(1);
        // The second constructor argument is null; this case never needs it, because there is
        // nothing to send.
        SendAnalytics task = new SendAnalytics(RuntimeEnvironment.getApplication(), null);
        task.setCallback(new BackupTask.Callback() {
            public void onProgress(int units, int speed, int timeLeft) { }
            public void onProgress(String msg) { }
            public void onSuccess() { next.countDown(); }
            public void onError(BackupTask.BackupError err) { }
        });
        task.start(); // no analytics collected: nothing to send
        for (int i = 0; i < 100 && next.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            next.await(50, TimeUnit.MILLISECONDS);
        }
        // A zero wait only reads the latch, so this fails if the loop ran out of rounds before
        // onSuccess was called.
        assertTrue(next.await(0, TimeUnit.SECONDS));
    }
}
