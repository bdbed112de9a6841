/*
 * Drives the new phone's web server end to end under Robolectric. A WebClient and a SocketClient
 * on the loopback address post files that the old phone's own backup code produced. The test then
 * checks the rows that land in the content providers and the order of listener callbacks.
 * startServer gets a server before each test, and its listener records every callback as a string
 * in the shared events list; stopServer stops the server afterwards. Reply queues each finished
 * request, and await waits on that queue while idling the main looper. One test sends a photo to a
 * bound socket on port 6000 that never answers, then cancels the send.
 */
package com.motorola.frictionless.writer.server;

import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.dump;
import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.newPhone;
import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.provider.Telephony.Sms;

import com.motorola.frictionless.common.CallLog;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.SimPhoneContacts;
import com.motorola.frictionless.common.SystemSettings;
import com.motorola.frictionless.common.analytics.ReaderSessionAnalytics;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.common.msg.Mms;
import com.motorola.frictionless.common.msg.MmsPart;
import com.motorola.frictionless.common.msg.MmsSerializer;
import com.motorola.frictionless.common.msg.TextMessaging;
import com.motorola.frictionless.reader.SocketClient;
import com.motorola.frictionless.reader.WebClient;
import com.motorola.migrate.R;
import com.motorola.p2pbinder.writer.WriterConnectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = WebServerTest.App.class)
public class WebServerTest {
    /** the app's analytics holder (MigrateApp does not build yet) */
    public static class App extends Application implements SessionAnalytics.HasSessionAnalytics {
        /**
         * Built with the app itself as its context, so getAnalytics hands back this one instance
         * for the whole test.
         */
        private final SessionAnalytics mAnalytics = new SessionAnalytics(this);

        public SessionAnalytics getAnalytics() { return mAnalytics; }
        /**
         * Returns null because these tests supply no reader-side analytics.
         */
        public ReaderSessionAnalytics getReaderAnalytics() { return null; }
    }

    /** the old phone's side of each request */
    private static class Reply implements WebClient.OnSendProgressCallback, SocketClient.OnProgressListener {
        /**
         * Written by client callbacks and read by the test thread in await, so it must be a
         * thread-safe queue.
         */
        final LinkedBlockingQueue<WebClient.Result> results = new LinkedBlockingQueue<WebClient.Result>();

        public void onRequestCompleted(WebClient.Result result) { results.add(result); }

        /**
         * Progress callbacks are ignored; the tests check only completed results.
         */
        public void onTransferStart(int category) {}
        public void onTransferProgress() {}
        public void onTransferStart() {}
        public void onTransferUpdate(long numBytesSent, boolean incremental) {}

        /**
         * Polls every 5 ms for up to 300000 ms, which is five minutes, and returns the oldest
         * queued result, so results are consumed in the order the requests were made.
         */
        WebClient.Result await() throws InterruptedException {
            WebClient.Result r;
            for (long end = System.currentTimeMillis() + 300000; (r = results.poll()) == null; Thread.sleep(5)) {
                // Fails the test with "no answer" once the deadline passes without a result.
                assertTrue("no answer", System.currentTimeMillis() < end);
                // Idling the main looper runs anything posted to it while the test thread waits
                // here.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            return r;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    /**
     * Synchronized because listener callbacks may come from server threads while the test thread
     * later reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final Reply reply = new Reply();
    private final WebClient client = new WebClient(context, "127.0.0.1", false);
    /**
     * Built but not created, so only the instance is used as the server's service context.
     */
    private final Service service = Robolectric.buildService(WriterConnectionService.class).get();
    private WebServer server;

    @Before
    public void startServer() {
        // Each listener method appends one string, and the tests assert on the whole list in
        // order. checkCapability answers 1, which comes back to the client as WIFI_RECONNECT.
        // onComplete copies the report into a TreeMap, so its keys print in sorted order and the
        // expected string stays stable.
        server = WebServer.getInstance(service, new WebServerListener() {
            public void updateHeader(String header) { events.add("header " + header); }
            public void updateProgress(int progress) { events.add("progress " + progress); }
            public void updateProgress(String category) { events.add(category); }
            public int checkCapability(int readerCapability) { events.add("capability " + readerCapability); return 1; }
            public void recreateWiFiGroup() { events.add("recreate"); }
            public void onCancel() { events.add("cancel"); }
            public void onComplete(Map<String, String> report) { events.add("report " + new TreeMap<String, String>(report)); }
            public void onError(int error) { events.add("error " + error); }
            public void onInsufficientSpace() { events.add("space"); }
        });
    }

    @After
    public void stopServer() {
        // Runs after every test, including one that fails mid-way, so a started server does not
        // outlive its test.
        server.stop();
    }

    /**
     * Overwrites the file with the text's bytes in the platform default charset and returns the
     * same file so callers can use it inline.
     */
    private static File write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
        return file;
    }

    @Test
    public void receivesEveryCategoryAndReports() throws Exception {
        // the old phone's data, backed up by the old phone's own code
        newPhone();
        // The old phone's content: one SMS, one call, the contact Ann with a phone and an email,
        // three display settings and one MMS.
        cr.insert(Sms.CONTENT_URI, row("address", "+15551230001", "date", 1700000000000L, "type", 1, "read", 1, "body", "hi"));
        cr.insert(Calls.CONTENT_URI, row("number", "5551230002", "type", 1, "date", 1700000001000L, "duration", 60));
        ContentValues ann = row("contact_id", "7", "display_name", "Ann");
        ann.putNull("account_type");
        ann.putNull("account_name");
        cr.insert(RawContacts.CONTENT_URI, ann);
        cr.insert(Phone.CONTENT_URI, row("contact_id", "7", "data1", "5551230003", "data2", 2));
        cr.insert(Email.CONTENT_URI, row("contact_id", "7", "data1", "ann@example.com", "data2", 1));
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // The MMS is built from its conversation row, an address row, the message, one text/plain
        // part and the message's own address row.
        cr.insert(Mms.CONTENT_URI_CONV, row("recipient_ids", 1));
        cr.insert(Mms.CONTENT_URI_ADDR, row("address", "+15551230004"));
        cr.insert(Mms.CONTENT_URI_MMS, row("thread_id", 1, "date", 1700000000, "msg_box", 1, "read", 1,
                "m_id", "m1", "m_type", 132, "sub", "pics"));
        cr.insert(MmsPart.toUri(1), row("mid", 1, "seq", 0, "ct", "text/plain", "text", "look"));
        cr.insert(Mms.getSingleMsgAddress(1), row("address", "+15551230004", "type", 137, "charset", 106));
        // The backup files are made here, before the second newPhone call, so they carry the rows
        // inserted above.
        ArrayList<File> sms = TextMessaging.backupSms(context);
        File calls = CallLog.getCallHistoryData(context);
        File contacts = SimPhoneContacts.backupContacts(context);
        File settings = SystemSettings.backupSystemSettings(context);
        MmsSerializer serializer = new MmsSerializer(context);
        // Serializes only the first MMS read back from the database, the one inserted above.
        File mms = serializer.serialize(serializer.readAllFromDatabase().get(0));
        File photo = write(new File(context.getCacheDir(), "beach.jpg"), "jpeg bytes");

        // the new phone
        newPhone();
        cr.insert(Mms.THREAD_ID_CONTENT_URI, new ContentValues());
        // Set to 15000 so the later check for 60000 proves that the restored settings overwrote
        // the new phone's value.
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        // Registers 1 << 21 = 2097152 blocks as total, free and available for external storage, so
        // the storage check can answer that there is enough space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, 1 << 21, 1 << 21);
        server.start();
        SocketReceiver receiver = new SocketReceiver();
        // The receiver takes the photo sent through SocketClient. It is stopped in the finally
        // block so its socket is released even when an assertion fails.
        receiver.startSocketReceiver(service, server);
        try {
            client.checkStorage(reply);
            Bundle answer = reply.await().data;
            // Expects enough space and an empty list of selected types, printed together as "true
            // []".
            assertEquals("true []", answer.getBoolean(WebClient.DATA_BOOL_ENOUGHSPACE) + " "
                    + answer.getStringArrayList(WebClient.DATA_STRARRAYLIST_SELECTEDTYPES));
            client.getSelectedTypes(reply);
            answer = reply.await().data;
            assertEquals("false []", answer.getBoolean(WebClient.DATA_BOOL_USER_SELECTEDTYPES) + " "
                    + answer.getStringArrayList(WebClient.DATA_STRARRAYLIST_SELECTEDTYPES));
            client.checkCapability(1, reply);
            // 1 is the value the listener's checkCapability returned.
            assertEquals(1, reply.await().data.getInt(WebClient.WIFI_RECONNECT));
            client.sendSMS(sms, reply);
            assertEquals(200, reply.await().status);
            client.sendCallLog(calls, reply);
            assertEquals(200, reply.await().status);
            client.sendContacts(contacts, reply);
            assertEquals(200, reply.await().status);
            client.sendSettings(settings, reply);
            assertEquals(200, reply.await().status);
            client.sendMms(mms, reply);
            assertEquals(200, reply.await().status);
            assertEquals(SocketClient.STATUS_SUCCESS, new SocketClient(context, "127.0.0.1")
                    .sendWithRetry(SocketClient.MediaType.IMAGE, photo.getPath(), reply, 1024).status);
            // Per the expected events, this shows up as "progress 100" and is followed by
            // onComplete's report.
            client.sendProgress(100, reply);
            reply.await();
        } finally {
            receiver.stopSocketReceiver();
        }

        // Each dump string lists the named columns of each row, comma-joined with one line per
        // row, and proves that the category was written into the new phone's provider.
        assertEquals("+15551230001,hi\n", dump(cr, Sms.CONTENT_URI, "address", "body"));
        assertEquals("5551230002,60\n", dump(cr, Calls.CONTENT_URI, "number", "duration"));
        assertEquals("Ann\n5551230003\nann@example.com\n", dump(cr, Data.CONTENT_URI, "data1"));
        assertEquals(60000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals("m1,pics\n", dump(cr, Mms.CONTENT_URI_MMS, "m_id", "sub"));
        // Rebuilds where the server stored the photo from the sent path, the PHOTO type and the
        // primary external directory, then checks the bytes there.
        File saved = FLSUtils.formFile(photo.getPath(), DataType.PHOTO, FLSUtils.ExtStorage.getPrimaryExtDir(context));
        assertEquals("jpeg bytes", new String(Files.readAllBytes(saved.toPath())));
        // The header comes first, then the capability check and one category per send in send
        // order, then progress, then a report that counts each category as 1 success and 0
        // failures.
        assertEquals(Arrays.asList("header " + context.getString(R.string.preparing), "capability 1",
                "SMS", "CallLog", "Contact", "Settings", "Mms", "Photo", "progress 100",
                "report {CallLog=1, CallLog_failed=0, Contact=1, Contact_failed=0, Mms=1, Mms_failed=0, "
                        + "Photo=1, Photo_failed=0, SMS=1, SMS_failed=0, Settings=1, Settings_failed=0}"), events);
    }

    @Test
    public void cancelEndsASendWhoseReceiverStoppedAnswering() throws Exception {
        final File photo = write(new File(context.getCacheDir(), "beach.jpg"), "jpeg bytes");
        final SocketClient sender = new SocketClient(context, "127.0.0.1");
        // Closed in the finally block so port 6000 is free for later tests.
        ServerSocket silent = new ServerSocket(6000); // takes the connection, never answers
        try {
            // sendWithRetry blocks, so it runs on its own thread while this thread cancels it.
            FutureTask<SocketClient.Result> send = new FutureTask<SocketClient.Result>(
                    () -> sender.sendWithRetry(SocketClient.MediaType.IMAGE, photo.getPath(), reply, 1024));
            new Thread(send).start();
            // Waits one second so the send is under way before cancel is called.
            Thread.sleep(1000);
            sender.cancel();
            // Waits up to two minutes for the send and expects a canceled status rather than
            // success or a timeout.
            assertEquals(SocketClient.STATUS_CANCELED, send.get(2, TimeUnit.MINUTES).status);
        } finally {
            silent.close();
        }
    }

    @Test
    public void unusablePostIsCountedAsFailedAndCancelIsHandedOn() throws Exception {
        server.start();
        // A settings post whose body is not JSON: the server answers 202 instead of 200 and counts
        // it under Settings_failed.
        client.sendSettings(write(new File(context.getCacheDir(), "settings.bkup"), "not json"), reply);
        assertEquals(202, reply.await().status);
        client.sendProgress(100, reply);
        reply.await();
        // Sets WebClient's private mSocketClient field by reflection to a new loopback
        // SocketClient before cancel is called.
        Field socket = WebClient.class.getDeclaredField("mSocketClient");
        socket.setAccessible(true);
        socket.set(client, new SocketClient(context, "127.0.0.1"));
        client.cancel(reply);
        reply.await();
        // The report counts Settings=0 and Settings_failed=1, and the cancel reaches the
        // listener's onCancel after the report.
        assertEquals(Arrays.asList("Settings", "progress 100", "report {Settings=0, Settings_failed=1}", "cancel"),
                events);
    }
}
