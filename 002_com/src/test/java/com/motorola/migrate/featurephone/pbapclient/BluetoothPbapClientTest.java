/*
 * Exercises BluetoothPbapClient against emu.OldPhone on a Robolectric RFCOMM socket. The client
 * reports progress by sending Handler messages, and each message's what is queued so the test can
 * assert the exact order of codes. After a connect and a successful pull, the vCard file written
 * in the app's files directory must equal the stub. The test then refuses phonebook access on the
 * same connection, checks the code a refused pull yields, and disconnects.
 */
package com.motorola.migrate.featurephone.pbapclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import emu.OldPhone;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothPbapClientTest {
    /**
     * Filled from the handler thread and drained by the test thread, hence a blocking queue.
     */
    private final BlockingQueue<Integer> mEvents = new LinkedBlockingQueue<Integer>();

    private int nextEvent() throws InterruptedException {
        // Waits up to 10 seconds for the next code, so a missing message fails the test instead of
        // hanging it.
        return mEvents.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void pullsPhonebookFromOldPhone() throws Exception {
        // the old phone with 3 contacts, on the RFCOMM socket Robolectric gives the device
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        File contacts = new File("../stubs/contacts.vcf");
        // The old phone answers PBAP requests from the three contacts in ../stubs/contacts.vcf.
        OldPhone phone = new OldPhone(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), contacts);
        phone.start();
        HandlerThread looper = new HandlerThread("pbap");
        looper.start();
        // The handler runs on its own HandlerThread, so messages arrive without idling
        // Robolectric's main looper.
        Handler handler = new Handler(looper.getLooper(), msg -> mEvents.add(msg.what));

        Application app = RuntimeEnvironment.getApplication();
        BluetoothPbapClient client = new BluetoothPbapClient(app, device, handler);
        client.connect();
        assertEquals(201, nextEvent());
        client.pullPhoneBook("telecom/pb.vcf", 0, (byte) 0, 0xFFFF, 0, handler);
        // A successful pull yields two codes in this order, and only then is the saved file read.
        assertEquals(5, nextEvent());
        assertEquals(1, nextEvent());
        String vcf = new String(Files.readAllBytes(new File(app.getFilesDir(), "contacts.vcf").toPath()));
        assertEquals(new String(Files.readAllBytes(contacts.toPath())), vcf);
        // split keeps the leading empty piece before the first BEGIN:VCARD, so a file with three
        // cards splits into four pieces and 4 - 1 gives 3.
        assertEquals(3, vcf.split("BEGIN:VCARD").length - 1);

        // Flipped on the live connection, so the next pull is refused without reconnecting.
        phone.allowPhonebook = false;
        client.pullPhoneBook("telecom/pb.vcf", 0, (byte) 0, 0xFFFF, 0, handler);
        assertEquals(102, nextEvent());
        client.disconnect();
        assertEquals(202, nextEvent());
        // Waits up to 5000 ms for the emulator thread to end after the disconnect.
        phone.join(5000);
    }
}
