/*
 * Part of the host (Robolectric plays the phone's Android): the phone's Bluetooth radio and the old
 * feature phone within its reach, which are devices, over Robolectric's BluetoothAdapter,
 * BluetoothDevice and BluetoothSocket shadows. The radio is on. Discovery finds the old phone (NAME,
 * ADDRESS) when it is visible: when the setting oldphone.contacts names its address book, a vCard file.
 * Each RFCOMM link the app opens to it is served by emu.OldPhone (phonebook access, refused when
 * oldphone.pbap=false; object push). When the app listens on the MIDlet's service and the old phone has
 * been pushed the MIDlet (Migrate.jar), or the user installed it (oldphone.installed=true), the old phone
 * runs it: it connects and sends what the MIDlet sends, the file named by oldphone.midlet. Use it with
 * @Config(shadows = Bluetooth.class).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import emu.OldPhone;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothAdapter.class)
public class Bluetooth extends ShadowBluetoothAdapter {
    public static final String NAME = "Sony Ericsson K800i";
    public static final String ADDRESS = "00:1E:3A:5C:7D:01";
    private static final UUID MIDLET = UUID.fromString("00001234-0000-1000-8000-00805f9b34fb");

    /** The old phone's ends of its RFCOMM links, the last one waiting for the app. */
    public static final List<OldPhone> links = new CopyOnWriteArrayList<OldPhone>();

    /** The radio, made anew for each phone (Robolectric's reset drops the adapter): on, with no links yet. */
    public Bluetooth() {
        setState(BluetoothAdapter.STATE_ON);
        links.clear();
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        if (System.getProperty("oldphone.contacts") != null) {
            BluetoothDevice phone = getRemoteDevice(ADDRESS);
            shadowOf(phone).setName(NAME);
            // its services: phonebook access and object push
            shadowOf(phone).setUuids(new ParcelUuid[] {ParcelUuid.fromString("0000112f-0000-1000-8000-00805f9b34fb"),
                    ParcelUuid.fromString("00001105-0000-1000-8000-00805f9b34fb")});
            if (links.isEmpty()) {
                nextLink();
            }
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }

    /** Robolectric gives the app's next socket to a device from a field: the old phone's next link goes there. */
    private static void nextLink() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        synchronized (ShadowBluetoothDevice.class) {
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        }
        // the app has taken the link when it first sends on it: the next one is made ready then
        InputStream in = new FilterInputStream(shadowOf(socket).getOutputStreamSink()) {
            private boolean taken;

            @Override
            public int read() throws IOException {
                int b = super.read();
                if (!taken) {
                    taken = true;
                    nextLink();
                }
                return b;
            }
        };
        OldPhone phone = new OldPhone(in, shadowOf(socket).getInputStreamFeeder(),
                new File(System.getProperty("oldphone.contacts")));
        phone.allowPhonebook = !"false".equals(System.getProperty("oldphone.pbap"));
        phone.setDaemon(true);
        phone.start();
        links.add(phone);
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        final BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
        final String midlet = System.getProperty("oldphone.midlet");
        if (uuid.equals(MIDLET) && midlet != null && (received("Migrate.jar") || Boolean.getBoolean("oldphone.installed"))) {
            new Thread("MIDlet") {
                @Override
                public void run() {
                    BluetoothSocket socket = shadowOf(server).deviceConnected(getRemoteDevice(ADDRESS));
                    try {
                        OutputStream out = shadowOf(socket).getInputStreamFeeder();
                        out.write(Files.readAllBytes(Paths.get(midlet)));
                        out.close();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }.start();
        }
        return server;
    }

    private static boolean received(String name) {
        for (OldPhone link : links) {
            for (OldPhone.Pushed pushed : link.pushed) {
                if (pushed.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
