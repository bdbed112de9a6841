/*
 * Drives PlayHelper.retrieveAppInfo against a local emulated app store that serves a one-line
 * catalogue. It checks the error when the store is down, the reported version and comparison when
 * the store is up, the cached answer after the store stops, and an error for a version string of
 * another shape. retrieve turns the asynchronous callback into a string through a blocking queue.
 * The steps must run in order, because the store SDK is set up once per process and the answer is
 * cached in shared preferences.
 */
package com.motorola.frictionless.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.lenovo.leos.appstore.sdk.query.net.AmsSession;
import com.lenovo.lsf.lds.ServerAddressManager;
import com.motorola.frictionless.common.PlayHelper.AppInfoCallback;

import emu.LenovoStoreServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayHelperTest {
    /**
     * Holds the catalogue file, which is deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the callback's outcome as "version code result" or as "error", or null if neither
     * callback fires within 60 seconds; the queue lets the callback run on any thread.
     */
    private String retrieve() throws InterruptedException {
        final LinkedBlockingQueue<String> result = new LinkedBlockingQueue<String>();
        new PlayHelper(context).retrieveAppInfo(new AppInfoCallback() {
            public void onSuccess(String latestVersion, String versionCode, Result r) {
                result.add(latestVersion + " " + versionCode + " " + r);
            }

            public void onError() {
                result.add("error");
            }
        });
        return result.poll(60, TimeUnit.SECONDS);
    }

    @Test
    public void retrieveAppInfoReportsTheStoresNewerVersion() throws Exception {
        // The catalogue line has four tab-separated fields: package, version name, version code
        // and a description.
        File catalogue = tmp.newFile();
        Files.write(catalogue.toPath(), "com.motorola.migrate\t1.0.0.2\t2\tFaster transfers\n".getBytes("UTF-8"));
        // Port 0 lets the server pick a free port, and its address is then cached for the SDK's
        // lookup.
        LenovoStoreServer store = new LenovoStoreServer(0, catalogue);
        ServerAddressManager.setCachedLds(context, store.getAddress());
        AmsSession.initAms(context); // the SDK looks the store up once a process: this test's one
        // Stopping the store before the first call makes the request fail, so onError must be
        // reported.
        store.stop();
        assertEquals("error", retrieve());

        // The restarted server reuses the first server's port, so the address already given to the
        // SDK still reaches it.
        store = new LenovoStoreServer(URI.create(store.getAddress()).getPort(), catalogue);
        assertEquals("1.0.0.2 2 CURRENT_LESSTHAN_LATEST", retrieve());
        store.stop();
        // for a day the answer comes from the cache
        assertEquals("1.0.0.2 2 CURRENT_LESSTHAN_LATEST", retrieve());

        // a version of another form is an error, not an answer that never comes
        context.getSharedPreferences(FLSUtils.SummaryTag.FS_Lib.prefix("PlayHlp"), Context.MODE_PRIVATE).edit().clear().commit();
        // The version name now has three dot-separated parts, where the earlier one had four.
        Files.write(catalogue.toPath(), "com.motorola.migrate\t1.0.3\t3\tFaster transfers\n".getBytes("UTF-8"));
        store = new LenovoStoreServer(URI.create(store.getAddress()).getPort(), catalogue);
        assertEquals("error", retrieve());
        store.stop();
    }
}
