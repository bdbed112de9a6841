/*
 * Drives the reader side of pairing. WiFiConnectActivity starts a QR scanner, and the test gives
 * the scanner a PNG of a chosen code through a system property, then hands the scanner's result
 * back to the activity. A store-link code must raise the wrong-QR dialog and leave the activity
 * open. A code of three fields separated by ';' naming a group must, after shadowed scan results,
 * connection info and a connected network-state broadcast, end with RESULT_OK, result flag 1 and
 * the configured server address. The ReaderConnectionService is created up front and registered,
 * so the activity's bind reaches that instance.
 */
package com.motorola.p2pbinder.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.motclient.android.CaptureActivity;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WiFiConnectActivityTest {

    /**
     * Holds the QR pictures; each scan writes a new file here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinsTheGroupOfTheScannedQrAndRefusesTheStoreQr() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The result's ipaddress extra is expected to hold exactly this property's value.
        System.setProperty("p2pbinder.server.address", "127.0.0.1");
        // The service is built through Robolectric so that onCreate runs, and it is registered by
        // component name so the activity binds to this instance rather than a new one.
        ReaderConnectionService service = Robolectric.buildService(ReaderConnectionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReaderConnectionService.class), service.onBind(null));

        WiFiConnectActivity activity = scan("http://www.lenovomm.com/appstore/psl/com.motorola.migrate?cnum=88894");
        assertEquals(app.getString(R.string.wrong_qr_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A wrong code must not end the pairing activity, even though a new activity is built for
        // the next scan.
        assertFalse(activity.isFinishing());

        // the new phone's QR: the radio finds its group and joins it
        activity = scan("DIRECT-xy-Migrate;s3cretPass;session-1");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadowed scan lists a network whose SSID equals the group name in the scanned code,
        // with WPA2-PSK capabilities.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("DIRECT-xy-Migrate", "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Receivers run on the main looper, so it is idled after each broadcast before anything is
        // checked.
        ShadowLooper.idleMainLooper();
        // The connection info reports the scanned group's SSID, so the connected broadcast that
        // follows refers to that network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DIRECT-xy-Migrate");
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("resultflag", 0));
        assertArrayEquals(new String[] {"127.0.0.1"}, shadowOf(activity).getResultIntent().getStringArrayExtra("ipaddress"));
    }

    /** Starts pairing as ReaderStartActivity does and shows the scanner a picture of the code. */
    private WiFiConnectActivity scan(String code) throws Exception {
        // Paints the 300 by 300 QR matrix row by row: pixel i is column i % 300 and row i / 300,
        // black when the module is set, so i = 301 reads module (1, 1).
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 300, i / 300) ? 0xff000000 : 0xffffffff;
        }
        File picture = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The scanner reads its picture from the file this property names, as the doc comment
        // describes.
        System.setProperty("zxing.capture.file", picture.getPath());

        ActivityController<WiFiConnectActivity> controller = Robolectric.buildActivity(WiFiConnectActivity.class,
                new Intent("com.motorola.p2pbinder.reader.intent.action.CONNECT_P2P_TRANSPORT_VER_1_1")
                        .putExtra("connection_method", 1));
        // The calling package is set on the activity before setup(), which runs onCreate.
        shadowOf(controller.get()).setCallingPackage("com.motorola.migrate");
        WiFiConnectActivity activity = controller.setup().get();
        // The activity must have started the scanner for a result; that intent runs in a real
        // CaptureActivity, and its result code and data are handed back to the activity.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
