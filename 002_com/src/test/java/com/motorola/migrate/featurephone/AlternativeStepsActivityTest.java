/*
 * Drives the new phone's UI through host.Phone's scripted actions: "tap" presses a label, "until"
 * waits for text, and "camera" feeds a picture to the scanner. Robolectric runs the app with the
 * host shadows. The helper start walks the fixed tutorial path and takes the Bluetooth answers and
 * the old phone's state as arguments. Tests then scan prebuilt QR page images or take the
 * Bluetooth branch, and afterwards count rows in the contacts provider, so they depend on the page
 * images and the MIDlet stream file existing at the relative paths used.
 */
package com.motorola.migrate.featurephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.motorola.migrate.R;

import host.Bluetooth;
import host.HostActivity;
import host.HostContext;
import host.Phone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A feature phone's contacts to the new phone by the alternative steps: the MIDlet's QR codes (the
 * pages that the real MIDlet painted for 40 contacts, 003_hello's QrCodesTest, in front of the camera
 * one by one), or the MIDlet's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostContext.class, HostActivity.class, Bluetooth.class})
public class AlternativeStepsActivityTest {
    // Page files are numbered from 1 (page-1.png, page-2.png, and so on), and the relative path
    // needs the test's working directory to sit next to 003_hello.
    private static final String PAGE = "../003_hello/target/qr-pages/page-";
    private final Application app = RuntimeEnvironment.getApplication();
    // Phone's printed output goes into a discarded buffer, which keeps the test log quiet.
    private final Phone phone = new Phone(new PrintStream(new ByteArrayOutputStream()));

    /** From the launcher: a Nokia, its Bluetooth, the alternative steps, and what Migrate shows on it. */
    private void start(String oldPhoneShows, String... bluetooth) {
        Phone.device("moto");
        phone.launch();
        for (String action : new String[] {"until Receive", "tap Receive on this phone (new phone)", "tap Other phone",
                "tap Continue", "tap Continue", "tap Nokia", "tap Continue"}) {
            phone.act(action);
        }
        // The Bluetooth answers are placed between the two fixed step sequences, where the
        // tutorial asks about Bluetooth.
        for (String action : bluetooth) {
            phone.act(action);
        }
        for (String action : new String[] {"tap Continue", "tap Continue", "tap Continue", "tap " + oldPhoneShows, "tap Continue"}) {
            phone.act(action);
        }
    }

    private void scan(String picture, String tap, int until) {
        // Feeds the picture to the camera, taps the button that reads it, then waits until the
        // screen shows the given string resource.
        phone.act("camera " + picture);
        phone.act("tap " + tap);
        phone.act("until " + app.getString(until));
    }

    private int rows(Uri uri, String mimetype) {
        // A null mimetype counts every row at the URI; otherwise only rows whose MIMETYPE matches
        // are counted.
        Cursor cursor = app.getContentResolver().query(uri, null, mimetype == null ? null : Data.MIMETYPE + "=?",
                mimetype == null ? null : new String[] {mimetype}, null);
        try {
            return cursor.getCount();
        } finally {
            // Closed in finally so that a failing getCount does not leave the cursor open.
            cursor.close();
        }
    }

    @Test
    public void scanningEveryPageInsertsEveryContactOnce() {
        start("Migrate shows QR codes", "tap No, it doesn't have Bluetooth", "tap Continue");
        // The first page is read with Scan and each later page with Continue.
        scan(PAGE + "1.png", "Scan", R.string.progress);
        int page = 2;
        // For each later page the expected screen is progress, unless no next page file exists, in
        // which case it is you_are_done. With pages 1 to 3, page 2 waits for progress, page 3
        // waits for you_are_done, and the loop ends with page at 4.
        for (; new File(PAGE + page + ".png").exists(); page++) {
            // Before each scan the screen must show the running count formatted with the contacts
            // inserted so far and the total of 40.
            assertTrue(phone.screen().contains(app.getString(R.string.qr_total_read, rows(RawContacts.CONTENT_URI, null), 40)));
            scan(PAGE + page + ".png", "Continue", new File(PAGE + (page + 1) + ".png").exists() ? R.string.progress : R.string.you_are_done);
        }
        // Ensures at least page 2 existed, so the loop ran and the per-page checks were not
        // skipped.
        assertTrue(page > 2);
        assertEquals(FeaturePhoneCompleteActivity.class, phone.top().getClass());
        assertEquals(40, rows(RawContacts.CONTENT_URI, null));
        // 80 phone rows against 40 contacts and 40 of each other kind: the pages hold two numbers
        // for every one email and one address.
        assertEquals(80, rows(Data.CONTENT_URI, CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertEquals(40, rows(Data.CONTENT_URI, CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        assertEquals(40, rows(Data.CONTENT_URI, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE));
    }

    @Test
    public void aPageScannedTwiceIsInsertedOnceAndAnotherCodeIsAScanError() throws Exception {
        start("Migrate shows QR codes", "tap No, it doesn't have Bluetooth", "tap Continue");
        scan(PAGE + "1.png", "Scan", R.string.progress);
        int inserted = rows(RawContacts.CONTENT_URI, null);
        // Rescanning page 1 must show duplicate_scan and leave the raw contact count unchanged.
        scan(PAGE + "1.png", "Continue", R.string.duplicate_scan);
        assertEquals(inserted, rows(RawContacts.CONTENT_URI, null));

        // A QR code with foreign content, encoded by ZXing into a 200 by 200 module matrix.
        BitMatrix code = new QRCodeWriter().encode("http://www.example.com/", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 200 * 200; i++) {
            // Index i maps to x = i % 200 and y = i / 200, so i = 201 is pixel (1, 1); set modules
            // are drawn black (0) and the rest white (0xFFFFFF).
            picture.setRGB(i % 200, i / 200, code.get(i % 200, i / 200) ? 0 : 0xFFFFFF);
        }
        File other = File.createTempFile("other", ".png");
        ImageIO.write(picture, "png", other);
        // A readable QR code that is not one of the contact pages must lead to the scan error
        // screen and insert nothing.
        scan(other.getPath(), "Continue", R.string.qr_scan_error_msg_initial);
        assertTrue(phone.screen().contains(app.getString(R.string.qr_scan_error)));
        assertEquals(inserted, rows(RawContacts.CONTENT_URI, null));
    }

    @Test
    public void bluetoothBranchReceivesTheMidletsContacts() {
        // These system properties set up the emulated old phone and are cleared in finally, so
        // later tests in the same JVM do not see them.
        System.setProperty("oldphone.installed", "true");
        System.setProperty("oldphone.midlet", "src/test/resources/midlet-stream.txt");
        try {
            // the old phone is not found: the user installs Migrate on it from the web and sends over Bluetooth
            start("Migrate is open and ready to send over Bluetooth", "tap Continue", "tap Continue", "tap Continue",
                    "tap Scan", "until Scan complete", "tap OK");
            phone.act("until " + app.getString(R.string.you_are_done));
            assertEquals(FeaturePhoneCompleteActivity.class, phone.top().getClass());
            // The MIDlet stream file carries three contacts.
            assertEquals(3, rows(RawContacts.CONTENT_URI, null));
        } finally {
            System.clearProperty("oldphone.installed");
            System.clearProperty("oldphone.midlet");
        }
    }
}
