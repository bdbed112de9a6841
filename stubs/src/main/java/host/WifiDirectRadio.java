/*
 * Part of the host: the new phone's Wi-Fi Direct radio (a device; Robolectric's WifiP2pManager only
 * answers). Asked for a group, it makes one with an SSID and passphrase of its own and sends it out
 * into the air (host.Air); when the old phone has joined it, the group shows the client, and the
 * app hears of both by the broadcast Android sends. Removing the group takes it out of the air;
 * deleting the persistent group that Android keeps for it succeeds.
 * Use it with @Config(shadows = WifiDirectRadio.class).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WifiP2pManager.class)
public class WifiDirectRadio extends ShadowWifiP2pManager {
    private static volatile WifiP2pGroup group;

    @Implementation
    @Override
    protected void createGroup(Channel channel, ActionListener listener) {
        super.createGroup(channel, listener);
        final WifiP2pGroup made = new WifiP2pGroup();
        Random random = new Random();
        shadowOf(made).setNetworkName("DIRECT-" + (char) ('a' + random.nextInt(26)) + (char) ('A' + random.nextInt(26)) + "-Migrate");
        shadowOf(made).setPassphrase(Long.toString(Math.abs(random.nextLong()), 36));
        group = made;
        setGroupInfo(channel, made);
        Air.write("client", null);
        Air.write("group", made.getNetworkName() + "\n" + made.getPassphrase());
        Air.broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        Thread listen = new Thread(() -> {
            try {
                for (String[] client; group == made; Thread.sleep(100)) {
                    if ((client = Air.read("client")) != null && client[0].equals(made.getNetworkName())) {
                        joined(made, client[1]);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        });
        listen.setDaemon(true);
        listen.start();
    }

    /** The old phone joined: the group shows it, and the app hears of it. */
    private static void joined(final WifiP2pGroup made, String address) {
        final WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = address;
        peer.status = WifiP2pDevice.CONNECTED;
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(made, "addClient",
                ClassParameter.from(WifiP2pDevice.class, peer)));
        Air.broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    @Implementation
    @Override
    protected void removeGroup(Channel channel, ActionListener listener) {
        super.removeGroup(channel, listener);
        group = null;
        setGroupInfo(channel, null);
        Air.write("group", null);
    }

    @Implementation
    protected void deletePersistentGroup(Channel channel, int netId, ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
