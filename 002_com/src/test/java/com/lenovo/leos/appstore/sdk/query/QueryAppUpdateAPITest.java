/*
 * Runs QueryAppUpdateAPI under Robolectric against a local LenovoStoreServer: one test checks
 * which installed version codes get an update offer, across a store restart and with the store
 * stopped; the other checks the update dialog's text and the link each button opens.
 */
package com.lenovo.leos.appstore.sdk.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.lenovo.leos.appstore.sdk.query.net.AmsSession;
import com.lenovo.lsf.lds.ServerAddressManager;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QueryAppUpdateAPITest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The callback may come on another thread, so its (ret, app) pair goes through a queue; poll
     * returns null after 60 seconds, and the caller's [0] then throws NullPointerException.
     */
    private static Object[] query(Context context, String versionCode) throws InterruptedException {
        LinkedBlockingQueue<Object[]> result = new LinkedBlockingQueue<Object[]>();
        QueryAppUpdateAPI.createInstance(context).manualQueryAppUpdate(context, "com.motorola.migrate", versionCode,
                (ret, app) -> result.add(new Object[] { ret, app }));
        return result.poll(60, TimeUnit.SECONDS);
    }

    @Test
    public void manualQueryAppUpdateOffersOnlyNewerVersions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File catalogue = tmp.newFile();
        // One catalogue line, tab separated: package, version name, version code 5 and the update
        // text the later checks expect.
        Files.write(catalogue.toPath(), "com.motorola.migrate\t1.0.0.5\t5\tFaster transfers\n".getBytes("UTF-8"));
        // Port 0 lets the store pick a free port; the restart below reuses it so the cached
        // address stays valid.
        LenovoStoreServer store = new LenovoStoreServer(0, catalogue);
        ServerAddressManager.setCachedLds(context, store.getAddress());
        QueryAppUpdateAPI.createInstance(context);
        AmsSession.initAms(context); // the store is looked up once a process: look up this test's one
        // Installed code 5 equals the catalogue's 5, so no update is offered.
        assertEquals(false, query(context, "5")[0]);
        // a restarted store no longer knows the client (308): the SDK registers again
        store.stop();
        store = new LenovoStoreServer(URI.create(store.getAddress()).getPort(), catalogue);
        // Installed code 4 is older than 5, so the offer comes with the catalogue's version name.
        Object[] newer = query(context, "4");
        assertEquals(true, newer[0]);
        // Application here is the SDK's class in this package, not android.app.Application.
        assertEquals("1.0.0.5", ((Application) newer[1]).getVersion());
        store.stop();
        // With the store down the query must still call back within 60 seconds, with false.
        assertEquals(false, query(context, "4")[0]);
    }

    @Test
    public void showAppUpdateDialogOpensLeStoreElseItsDownloadPage() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The store, with an empty catalogue, is stopped right after createInstance; the dialog is
        // then shown for a hand-built Application.
        LenovoStoreServer store = new LenovoStoreServer(0, tmp.newFile());
        ServerAddressManager.setCachedLds(activity, store.getAddress());
        QueryAppUpdateAPI api = QueryAppUpdateAPI.createInstance(activity);
        store.stop();
        Application app = new Application();
        app.setPackageName("com.motorola.migrate");
        app.setVersionCode("5");
        app.setVersion("1.0.0.5");
        app.setUpdateDesc("Faster transfers");

        api.showAppUpdateDialog(activity, app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.0.0.5 is available", ((TextView) dialog.findViewById(R.id.title2)).getText().toString());
        assertEquals("Faster transfers", ((TextView) dialog.findViewById(R.id.desc)).getText().toString());
        // Without LeStore installed this button opens the store's download page.
        dialog.findViewById(R.id.goto_download_lestore_button).performClick();
        assertEquals("http://store.example/download/", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo leStore = new PackageInfo();
        leStore.packageName = "com.lenovo.leos.appstore";
        // Once a package named com.lenovo.leos.appstore is installed, the dialog's other button
        // opens a leapp link carrying the package name and version code 5.
        shadowOf(activity.getPackageManager()).installPackage(leStore);
        api.showAppUpdateDialog(activity, app);
        ShadowDialog.getLatestDialog().findViewById(R.id.goto_lestore_button).performClick();
        assertEquals("leapp://ptn/appinfo.do?packagename=com.motorola.migrate&versioncode=5",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
