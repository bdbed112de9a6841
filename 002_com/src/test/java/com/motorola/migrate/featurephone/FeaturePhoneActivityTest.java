/*
 * Runs the app on a simulated new phone under Robolectric, with shadows for the context, activity
 * and Bluetooth, and acts out the user's taps through text steps given to Phone.act. System
 * properties set per test describe the emulated old phone, and noOldPhone clears all three after
 * each test so none leaks into the next. scan performs the tutorial taps that every test shares.
 * The tests then check which activity ends up on top, the contacts in the provider, the MIDlet
 * files pushed over Bluetooth, or the number of Bluetooth discoveries.
 */
package com.motorola.migrate.featurephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import emu.OldPhone;

import host.Bluetooth;
import host.HostActivity;
import host.HostContext;
import host.Phone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The feature phone's contacts to the new phone over Bluetooth, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostContext.class, HostActivity.class, Bluetooth.class})
public class FeaturePhoneActivityTest {
    // stubs/contacts.vcf, per contact: its name, email and numbers
    private static final List<String> CONTACTS = Arrays.asList("Anna Smith anna.smith@example.com +15550101 +15550102",
            "Bob Jones +15550201", "Carla Brown +15550301");

    // The phone prints to an in-memory stream that nothing reads.
    private final Phone phone = new Phone(new PrintStream(new ByteArrayOutputStream()));

    @After
    public void noOldPhone() {
        for (String setting : new String[] {"oldphone.contacts", "oldphone.pbap", "oldphone.midlet"}) {
            System.clearProperty(setting);
        }
    }

    /** The user on the new phone: receive from another phone, the tutorial's steps, then the scan. */
    private void scan(String brand) {
        Phone.device("moto");
        phone.launch();
        // The strings run in order through phone.act, and only the brand's step changes between
        // callers.
        for (String step : new String[] {"until Receive", "tap Receive on this phone (new phone)", "tap Other phone",
                "tap Continue", "tap Continue", "tap " + brand, "tap Continue", "tap Continue", "tap Continue",
                "tap Continue", "tap Scan"}) {
            phone.act(step);
        }
    }

    /** The user picks an old phone whose user refuses phonebook access: the app then pushes it the MIDlet. */
    private void pickPhoneRefusingPhonebook() {
        // The path is relative to the test's working directory.
        System.setProperty("oldphone.contacts", "../stubs/contacts.vcf");
        System.setProperty("oldphone.pbap", "false");
        scan("Nokia");
        phone.act("until Select your old phone");
        phone.act("tap " + Bluetooth.NAME);
        phone.act("tap OK");
    }

    /** The new phone's contacts: per contact, its data (names, email, numbers). */
    private static List<String> contacts() {
        // Reads every Data row with a non-null data1 in _id order.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"raw_contact_id", "data1"}, "data1 IS NOT NULL", null, "_id");
        Map<Long, String> contacts = new TreeMap<Long, String>();
        while (c.moveToNext()) {
            // Joins the values of one raw contact with spaces in _id order, for example "Anna
            // Smith", then her email, then her two numbers. The TreeMap orders the contacts by
            // raw_contact_id, so the list can be compared with CONTACTS.
            contacts.merge(c.getLong(0), c.getString(1), (a, b) -> a + " " + b);
        }
        c.close();
        return new ArrayList<String>(contacts.values());
    }

    @Test
    public void phonebookPulledIntoContacts() {
        System.setProperty("oldphone.contacts", "../stubs/contacts.vcf");
        scan("Motorola");
        phone.act("until Select your old phone");
        phone.act("tap " + Bluetooth.NAME);
        phone.act("tap OK");
        phone.act("until You're done");
        assertEquals(FeaturePhoneCompleteActivity.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Your contacts were saved to the phone."));
        assertEquals(CONTACTS, contacts());
    }

    @Test
    public void midletSendsContactsWhenPhonebookRefused() throws Exception {
        System.setProperty("oldphone.midlet", "src/test/resources/midlet-stream.txt");
        pickPhoneRefusingPhonebook();
        phone.act("until Open Migrate on your old phone");
        List<OldPhone.Pushed> pushed = new ArrayList<OldPhone.Pushed>();
        // Gathers what was pushed over every Bluetooth link the old phone had.
        for (OldPhone link : Bluetooth.links) {
            pushed.addAll(link.pushed);
        }
        // Expects exactly two pushes, Migrate.jad then Migrate.jar, each byte-equal to the file
        // built in ../003_hello/target.
        assertEquals(2, pushed.size());
        for (int i = 0; i < 2; i++) {
            String name = i == 0 ? "Migrate.jad" : "Migrate.jar";
            assertEquals(name, pushed.get(i).name);
            assertArrayEquals(Files.readAllBytes(new File("../003_hello/target", name).toPath()), pushed.get(i).body);
        }
        phone.act("tap Continue");
        phone.act("tap Migrate is open and ready to send over Bluetooth");
        phone.act("tap Continue");
        phone.act("until You're done");
        assertEquals(FeaturePhoneCompleteActivity.class, phone.top().getClass());
        assertEquals(CONTACTS, contacts());
    }

    @Test
    public void midletPushFailingOffersAlternativeSteps() throws Exception {
        pickPhoneRefusingPhonebook();
        phone.act("until Waiting for your old phone");
        // the old phone's link for the MIDlet's push is gone before the app sends on it
        BluetoothSocket link = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        shadowOf(link).getOutputStreamSink().close();
        phone.act("until motorola.com/getmigrate");
        assertEquals(AlternativeStepsActivity.class, phone.top().getClass());
    }

    @Test
    public void noDeviceFoundOffersRescanAndAlternativeSteps() {
        scan("Motorola");
        phone.act("until Scan complete");
        Dialog noDevice = phone.dialog();
        assertTrue(phone.screen().contains("No Bluetooth devices found"));
        phone.act("tap Scan again");
        phone.act("until Scan complete");
        // The rescan has to show a new dialog instance, not the first one again.
        assertNotSame(noDevice, phone.dialog());
        Application app = RuntimeEnvironment.getApplication();
        int scans = 0;
        // Counts discovery-started broadcasts: one for the first scan and one for the rescan.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            scans += BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(2, scans);
        // Confirming the no-device dialog leads to AlternativeStepsActivity.
        phone.act("tap OK");
        assertEquals(AlternativeStepsActivity.class, phone.top().getClass());
    }
}
