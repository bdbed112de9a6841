/*
 * Runs cloud backup and restore end to end under Robolectric, with an emulated CSP service that
 * keeps its files in a temporary folder standing in for the user's cloud. Helpers build a phone
 * (empty providers, CSP binding, account), fill it with call log, SMS and MMS rows, sign in
 * through AuthHydraActivity, and run one sync through the sync adapter's binder. The tests then
 * check the cloud listing, the restored provider dumps, or the notifications. The helpers must run
 * in the order phone, fill, signIn, sync, because sync reads the account that signIn adds.
 */
package com.motorola.migrate.sync;

import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.dump;
import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.newPhone;
import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.provider.CallLog.Calls;
import android.provider.Telephony;

import com.motorola.csp.aidl.CSP;
import com.motorola.csp.aidl.CloudFileDetails;
import com.motorola.csp.aidl.CloudFileFilter;
import com.motorola.frictionless.common.msg.Mms;
import com.motorola.frictionless.common.msg.MmsPart;
import com.motorola.migrate.R;
import com.motorola.migrate.sync.cloud.HydrateService;

import emu.CSPService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudBackupTest {
    /**
     * There is one folder per test, and each phone built in a test points its CSP service at it,
     * which is how phone-a's backup reaches phone-b.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * The account of type com.google that signing in relies on; phone() registers it, and the
     * delete test removes it again.
     */
    private final Account google = new Account("ann@gmail.com", "com.google");

    /**
     * Polls up to 2000 times with 10 ms sleeps, about 20 seconds, draining the main looper before
     * each check so posted work can run. Only a non-null value ends the wait, so boolean
     * conditions are written as x ? true : null, because false would keep the loop going.
     */
    private static <T> T await(Callable<T> done) throws Exception {
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            T t = done.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** an empty phone with the Google account, whose CSP service keeps files in the user's cloud */
    private CSP phone(String deviceId) {
        newPhone();
        // The device id given here is the source device that cloudFiles later reports for each
        // file this phone uploads.
        CSPService csp = new CSPService(cloud.getRoot(), deviceId);
        ComponentName service = new ComponentName(app, CSPService.class);
        // The service must be known to the package manager and match an intent filter on the CSP
        // interface name so that a bind by that action resolves; the shadow then hands csp back as
        // the bound binder.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(CSP.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindService(service, csp);
        shadowOf(AccountManager.get(app)).addAccount(google);
        return CSP.Stub.asInterface(csp);
    }

    /** 4 calls, 5 SMS, 1 MMS */
    private void fill() {
        // Gives five SMS rows for i = 0 to 4 with distinct addresses and dates; the i < 4 guard
        // adds call rows only for i = 0 to 3, whose types from 1 + i % 3 are 1, 2, 3, 1.
        for (int i = 0; i < 5; i++) {
            cr.insert(Telephony.Sms.CONTENT_URI, row("address", "+1555000" + i, "date", 1700000000000L + i,
                    "type", 1, "read", 1, "body", "hi " + i));
            if (i < 4) {
                cr.insert(Calls.CONTENT_URI, row("number", "555000" + i, "type", 1 + i % 3,
                        "date", 1700000000000L + i, "duration", 60));
            }
        }
        // An MMS is built from a conversation row, an address row, the message row, a text part
        // and a per-message address; the part and address rows are keyed to message id 1, the
        // first message on the empty phone.
        cr.insert(Mms.CONTENT_URI_CONV, row("recipient_ids", 1));
        cr.insert(Mms.CONTENT_URI_ADDR, row("address", "+15550000"));
        cr.insert(Mms.CONTENT_URI_MMS, row("thread_id", 1, "date", 1700000000, "msg_box", 1, "read", 1,
                "m_id", "m1", "m_type", 132, "sub", "pics"));
        cr.insert(MmsPart.toUri(1), row("mid", 1, "seq", 0, "ct", "text/plain", "text", "look"));
        cr.insert(Mms.getSingleMsgAddress(1), row("address", "+15550000", "type", 137, "charset", 106));
    }

    /**
     * Concatenates dumps of the columns that should survive a round trip for every kind of data
     * fill() creates, so a phone's contents before backup can be compared with another phone's
     * after restore.
     */
    private String data() {
        return dump(cr, Calls.CONTENT_URI, "number", "type", "date", "duration")
                + dump(cr, Telephony.Sms.CONTENT_URI, "address", "date", "type", "read", "body")
                + dump(cr, Mms.CONTENT_URI_MMS, "m_id", "sub", "date") + dump(cr, MmsPart.toUri(1), "ct", "text");
    }

    /** the user authorizes Hydra as the need-auth notification has it: AuthHydraActivity adds the account */
    private void signIn() throws Exception {
        // The account rides in the extra that AuthHydraActivity reads; setup() takes the activity
        // through resume, and the wait lasts until the activity finishes itself.
        ActivityController<AuthHydraActivity> c = Robolectric.buildActivity(AuthHydraActivity.class,
                new Intent().putExtra("EXTRA_PARCEL_ACCOUNT_FOR_HYDRATE", google)).setup();
        await(() -> c.get().isFinishing() ? true : null);
    }

    /** a sync of the Migrate account, as the system starts it */
    private SyncResult sync() throws Exception {
        // onFinished may be called on another thread, so the result goes through a blocking queue
        // that await polls without blocking.
        BlockingQueue<SyncResult> done = new LinkedBlockingQueue<SyncResult>();
        // Calls into the adapter binder appear to come from the system uid, as they would for a
        // sync the system starts.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(new SyncAdapter(app).getSyncAdapterBinder()).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                done.add(result);
            }
        }, android.provider.CallLog.AUTHORITY, SyncUtils.getHydraAccount(app), new Bundle());
        return await(done::poll);
    }

    /**
     * Collects each cloud file as category plus source device and sorts the list, so the
     * assertions do not depend on listing order.
     */
    private List<String> cloudFiles(CSP csp) throws Exception {
        List<String> files = new ArrayList<String>();
        for (CloudFileDetails f : csp.listFiles(new CloudFileFilter()).getCloudFileDetailsList()) {
            files.add(f.getCategory() + " from " + f.getSourceDeviceId());
        }
        Collections.sort(files);
        return files;
    }

    @Test
    public void addAccountThroughAuthenticatorAuthorizesUser() throws Exception {
        CSP csp = phone("phone-a");
        // The response is read right after addAccount returns, so the authenticator has to answer
        // synchronously for result[0] to be set.
        Bundle[] result = new Bundle[1];
        // The authenticator binder requires the caller to hold ACCOUNT_MANAGER, as the platform's
        // authenticator transport checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AuthenticationService.class).onBind(new Intent()));
        auth.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) {
                result[0] = b;
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
            }
        }, "com.motorola.migrate", null, null, new Bundle());
        // The authenticator answers with an intent for AddAccountActivity; pressing its add button
        // must create the local account, clear the CSP's need for user authorization, and fill in
        // the account name in the response.
        ActivityController<AddAccountActivity> c = Robolectric.buildActivity(AddAccountActivity.class,
                (Intent) result[0].getParcelable(AccountManager.KEY_INTENT)).setup();
        c.get().findViewById(R.id.motosync_auth_addbutton).performClick();
        await(() -> c.get().isFinishing() ? true : null);

        assertEquals(new Account(google.name, "com.motorola.migrate"), SyncUtils.getHydraAccount(app));
        assertFalse(csp.isUserAuthorizationRequired(google.name).getResult());
        assertEquals(google.name, result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void syncBacksUpCallLogSmsAndMms() throws Exception {
        CSP csp = phone("phone-a");
        fill();
        signIn();
        SyncResult result = sync();

        // One full backup yields four files, one per kind of data plus DeviceBackupState, all
        // tagged with the device that made them.
        assertEquals("[CALL_LOGS from phone-a, DeviceBackupState from phone-a, MMS from phone-a, SMS from phone-a]",
                cloudFiles(csp).toString());
        assertEquals(0, result.stats.numIoExceptions);
    }

    @Test
    public void syncOnSecondDeviceRestoresBackup() throws Exception {
        phone("phone-a");
        fill();
        String backedUp = data();
        signIn();
        sync();

        // Switches to an empty phone-b that shares the same cloud folder.
        phone("phone-b");
        cr.insert(Mms.THREAD_ID_CONTENT_URI, new ContentValues());
        // The app's preferences outlive newPhone(), so phone-a's sync-state file is deleted to
        // give phone-b's sync a clean start.
        app.deleteSharedPreferences("FS_Sync_DevSyncState");
        signIn();
        sync();
        // The restore must reproduce exactly the columns that were dumped on phone-a before its
        // backup.
        assertEquals(backedUp, data());
    }

    @Test
    public void deleteRemovesCloudDataAndSyncAsksForGoogleAccount() throws Exception {
        CSP csp = phone("phone-a");
        fill();
        signIn();
        sync();
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // The preference click opens a confirm dialog; the list of started services is cleared
        // first so the next started service is the one the positive button starts.
        config.onPreferenceTreeClick(config.getPreferenceScreen(), config.findPreference("prefkey_deletecloud"));
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records service starts, so the service is built from the recorded
        // intent and given one start command by hand.
        Robolectric.buildService(HydrateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        String finished = HydrateService.Cmd.REQUEST_DELETE_ALL_CLOUDDATA.toOnCmdFinish().getAction();
        // The finish broadcast of the delete command marks the end of its work; waiting for it
        // keeps the notification and listing checks from racing the service.
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> finished.equals(i.getAction())) ? true : null);
        assertEquals(app.getString(R.string.motosync_deletecloud_done),
                shadowOf(nm).getNotification(400).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[]", cloudFiles(csp).toString());

        // Once the account of type com.google is removed, a sync must count one auth exception and
        // post a notification that opens AddAccountActivity.
        AccountManager.get(app).removeAccountExplicitly(google);
        assertEquals(1, sync().stats.numAuthExceptions);
        Notification n = shadowOf(nm).getNotification(201);
        assertEquals(app.getString(R.string.motosync_error_googlemissing_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AddAccountActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
