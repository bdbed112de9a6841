/*
 * Drives the writer side of pairing. WiFiDirectActivity relies on WriterConnectionService to
 * create a Wi-Fi Direct group, and the test plays the radio by giving the shadowed P2P manager a
 * group with a name and passphrase, then broadcasting a connection change. It reads the QR bitmap
 * off the screen and decodes it with ZXing, then adds a peer to the group and expects RESULT_OK
 * with the group's credentials. Last, it checks that Back on a fresh activity cancels with flag 5.
 */
package com.motorola.p2pbinder.writer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WiFiDirectActivityTest {

    @Test
    public void showsTheGroupAsQrAndReportsThePeerOrCancel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is registered by component name, so the activity and the test share this
        // instance and its channel.
        WriterConnectionService service = Robolectric.buildService(WriterConnectionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WriterConnectionService.class), service.onBind(null));
        Intent start = new Intent(WriterConstants.WIFI_CONNECT_INTENT);
        WiFiDirectActivity activity = Robolectric.buildActivity(WiFiDirectActivity.class, start).setup().get();

        // the radio makes the group the service asks for (after its wait for the Wi-Fi settings)
        for (int i = 0; i < 100 && !service.mCreatingGroup; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        WifiP2pGroup group = new WifiP2pGroup();
        shadowOf(group).setNetworkName("DIRECT-xy-Migrate");
        shadowOf(group).setPassphrase("s3cretPass");
        WifiP2pManager p2p = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        // Group info is keyed by the service's own channel, so group requests the service makes on
        // that channel get this group.
        shadowOf(p2p).setGroupInfo(service.mChannel, group);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();

        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_image_id)).getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels so ZXing can decode them; the payload must be the group
        // name and passphrase joined by ';'.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("DIRECT-xy-Migrate;s3cretPass", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // the old phone joins the group
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "02:00:00:00:00:01";
        // addClient is not public, so reflection adds the peer; the second broadcast then reports
        // a group with a connected client.
        ReflectionHelpers.callInstanceMethod(group, "addClient", ClassParameter.from(WifiP2pDevice.class, peer));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4, result.getIntExtra("resultflag", 0));
        assertEquals("DIRECT-xy-Migrate", result.getStringExtra("ssid"));
        assertEquals("s3cretPass", result.getStringExtra("passwd"));

        // Cancel (Exit) on the pairing screen
        activity = Robolectric.buildActivity(WiFiDirectActivity.class, start).setup().get();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("resultflag", 0));
    }
}
