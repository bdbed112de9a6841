package com.motorola.frictionless.writer;

import static org.junit.Assert.assertTrue;

import host.HostActivity;
import host.HostContext;
import host.HostResultReceiver;
import host.Phone;
import host.WifiDirectRadio;
import host.WifiRadio;

import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Two phones, each started from Migrate's launcher: the new phone runs here, the old phone (another
 * maker's phone holding the data set stubs/oldphone) in a process of its own, as exec@start runs it;
 * the new phone's Wi-Fi Direct group, and the QR it shows, reach the old phone through the air.
 * Each job is a class of its own: every phone starts afresh (surefire runs each class in its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostContext.class, HostActivity.class, HostResultReceiver.class, WifiDirectRadio.class,
        WifiRadio.class})
public abstract class TwoPhones {
    // The two processes share this folder; the new phone's QR image and its group reach the old
    // phone through it.
    @Rule
    public TemporaryFolder air = new TemporaryFolder();

    protected final Phone phone = new Phone(new PrintStream(new ByteArrayOutputStream()));
    // A StringBuffer, because the reader thread appends while the test thread reads.
    protected final StringBuffer oldPhone = new StringBuffer();
    private Process process;
    private PrintWriter user;

    /** The new phone receives what the user chooses (unticking the choices named), up to its QR. */
    protected void newPhoneShowsQr(String... untick) throws Exception {
        // This is set before launch, so the new phone writes into this test's folder.
        System.setProperty("air", air.getRoot().getPath());
        Phone.device("moto");
        phone.launch();
        phone.act("until Receive");
        phone.act("tap Receive on this phone (new phone)");
        phone.act("tap Android");
        phone.act("tap Continue");
        for (String choice : untick) {
            phone.act("tap " + choice);
        }
        // Three more Continue pages lead from the choices to the QR; the count must match those
        // screens.
        for (int page = 0; page < 3; page++) {
            phone.act("tap Continue");
        }
        // screen.png appearing marks the QR as shown.
        await(() -> new File(air.getRoot(), "screen.png").exists());
    }

    /** The old phone starts Migrate, scans the new phone's QR and sends; its user does as told meanwhile. */
    protected void oldPhoneSends(String... taps) throws Exception {
        // A second JVM on the same class path runs host.Start as another maker's phone. The server
        // address is loopback because both phones run on one machine.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drobolectric.usePreinstrumentedJars=false",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Dphone=other", "-Dair=" + air.getRoot(),
                "-Dp2pbinder.server.address=127.0.0.1", "-Dphone.data=" + new File("../stubs/oldphone").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", "host.Start")
                .redirectErrorStream(true).start();
        // Drains the child's merged output, so a full pipe never stalls it, and keeps it for the
        // timeout message.
        Thread screen = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                for (int c; (c = in.read()) >= 0;) {
                    oldPhone.append((char) c);
                }
            } catch (Exception e) {
                oldPhone.append(e);
            }
        });
        // A daemon thread, so a child that never closes its output cannot keep this JVM alive.
        screen.setDaemon(true);
        screen.start();
        // Autoflush hands each line to the child as soon as it is printed.
        user = new PrintWriter(process.getOutputStream(), true);
        user.println("until Start\ntap Start");
        for (String tap : taps) {
            // Four "until" lines wait up to 4 × 30 s = 120 s in all.
            user.println(tap.startsWith("until ") ? (tap + "\n").repeat(4) : tap); // 30 s an "until" line
        }
    }

    /** Waits, both phones running, up to 3 minutes for the condition. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // 180000 ms is 3 minutes. The condition is checked first, so one that already holds
        // returns without settling or sleeping.
        for (long end = System.currentTimeMillis() + 180000; !condition.call();) {
            assertTrue("timed out; new phone:\n" + phone.screen() + "old phone:\n" + oldPhone,
                    System.currentTimeMillis() < end);
            // The new phone runs its pending work between checks; without this, its screens would
            // not advance.
            phone.settle();
            Thread.sleep(100);
        }
    }

    /** A column of the new phone's rows under the URI, in the order made. */
    protected static List<String> values(String uri, String column, String selection) {
        List<String> values = new ArrayList<String>();
        // Rows are sorted by _id, which is the order they were made; a null selection returns
        // every row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri),
                new String[] {column}, selection, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** Whether the new phone's receiving server has stopped (its port is free). */
    protected static boolean serverStopped() {
        // Binding 8090 works only when nothing listens there; the socket closes at once.
        try (ServerSocket port = new ServerSocket(8090)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The old phone's user is done: its Migrate ends as its last screen shows; its run ends. */
    @After
    public void oldPhoneEnds() throws Exception {
        if (process != null) {
            // Closing the child's input tells its user that no more lines will come.
            user.close();
            boolean ended = process.waitFor(90, TimeUnit.SECONDS);
            // The process is always destroyed, even after it ended, so none outlives the test; the
            // assert comes after that.
            process.destroyForcibly();
            assertTrue("the old phone's run did not end", ended);
        }
        // Cleared so that no later test in this JVM sees them.
        System.clearProperty("air");
        System.clearProperty("storage.free");
    }
}
