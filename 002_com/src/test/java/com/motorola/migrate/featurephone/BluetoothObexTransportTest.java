/*
 * Checks that BluetoothObexTransport can carry a real OBEX session. A Robolectric RFCOMM socket is
 * wired to an emu.OldPhone that reads the socket's output and writes its input, and the test
 * pushes the two asset files the same way the app's file transfer does. Afterwards the pushes the
 * old phone recorded must match, by name, type, length and bytes, the files under
 * ../003_hello/target, so the assets must be the current build output.
 */
package com.motorola.migrate.featurephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.res.AssetManager;

import emu.OldPhone;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothObexTransportTest {

    @Test
    public void pushesMidletToOldPhone() throws Exception {
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The old phone reads what the app writes (the output sink) and answers through the input
        // feeder; a null third argument means it is given no contacts file.
        OldPhone phone = new OldPhone(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), null);
        // The emulator thread is started before connect so it is ready to answer the OBEX connect
        // request.
        phone.start();
        socket.connect();

        // as BluetoothFileTransferService.ConnectThread.sendFile does
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        ClientSession cs = new ClientSession(new BluetoothObexTransport(socket));
        // The HeaderSet returned by connect is reused for both PUTs, with its name, type and
        // length headers overwritten on each pass.
        HeaderSet hs = cs.connect(new HeaderSet());
        String[][] files = { { "Migrate.jad", "text/vnd.sun.j2me.app-descriptor" }, { "Migrate.jar", "application/java-archive" } };
        for (String[] f : files) {
            InputStream in = assets.open(f[0]);
            byte[] file = new byte[in.available()];
            in.read(file);
            in.close();
            hs.setHeader(HeaderSet.NAME, f[0]);
            hs.setHeader(HeaderSet.TYPE, f[1]);
            hs.setHeader(HeaderSet.LENGTH, Long.valueOf(file.length));
            Operation op = cs.put(hs);
            OutputStream out = op.openOutputStream();
            out.write(file);
            out.close();
            op.close();
        }
        cs.disconnect(null);
        // Waits up to 5000 ms for the emulator thread to finish, so both pushes are recorded
        // before the assertions read them.
        phone.join(5000);

        // The files array doubles as the expected list: index 0 is the descriptor and index 1 the
        // archive, in push order.
        assertEquals(2, phone.pushed.size());
        for (int i = 0; i < 2; i++) {
            OldPhone.Pushed pushed = phone.pushed.get(i);
            byte[] built = Files.readAllBytes(new File("../003_hello/target", files[i][0]).toPath());
            assertEquals(files[i][0], pushed.name);
            assertEquals(files[i][1], pushed.type);
            assertEquals(built.length, pushed.length);
            assertArrayEquals(built, pushed.body);
        }
    }
}
