/*
 * Part of the host: the old phone's Wi-Fi radio (a device; Robolectric's WifiManager only answers).
 * A scan finds the Wi-Fi Direct group that the new phone has sent out into the air (host.Air);
 * enabling a network of that SSID with that passphrase joins the group: the connection shows it,
 * the app hears of it by the broadcast Android sends, and the new phone's group sees the client.
 * Any other network is never found. Use it with @Config(shadows = WifiRadio.class).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class WifiRadio extends ShadowWifiManager {
    private static final String ADDRESS = "02:00:00:00:00:02";

    @Implementation
    @Override
    protected boolean startScan() {
        String[] group = Air.read("group");
        List<ScanResult> found = new ArrayList<ScanResult>();
        if (group != null) {
            found.add(ShadowScanResult.newInstance(group[0], "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2412));
        }
        setScanResults(found);
        return super.startScan();
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        WifiConfiguration config = getWifiConfiguration(netId);
        String[] group = Air.read("group");
        if (config != null && group != null && config.SSID.equals('"' + group[0] + '"')
                && config.preSharedKey.equals('"' + group[1] + '"')) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(group[0]);
            shadowOf(info).setNetworkId(netId);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            setConnectionInfo(info);
            Air.write("client", group[0] + "\n" + ADDRESS);
            Air.broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                            true, NetworkInfo.State.CONNECTED)));
        }
        return enabled;
    }
}
