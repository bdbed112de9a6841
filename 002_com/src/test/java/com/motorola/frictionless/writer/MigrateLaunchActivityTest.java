/*
 * Starts the app on scripted host phones with different device profiles and checks where the
 * launcher leads. On a "moto" phone it walks the launch screen, the menu items, the source-type
 * spinner, the content choice and pairing, and checks that the user's unticking is recorded in
 * session analytics. The other tests check which start screen or message each other profile gets.
 * Phone.device must be called before launch, which start does.
 */
package com.motorola.frictionless.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.MigrateMode;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.reader.ReaderStartActivity;
import com.motorola.migrate.R;
import com.motorola.p2pbinder.writer.WiFiDirectActivity;

import host.HostActivity;
import host.HostContext;
import host.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's start, on the host phone as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostContext.class, HostActivity.class})
public class MigrateLaunchActivityTest {
    // One Phone per test instance; JUnit creates a new instance for each test method, so the
    // launches do not share a Phone.
    private final Phone phone = new Phone(new PrintStream(new ByteArrayOutputStream()));

    private Phone start(String device) {
        Phone.device(device);
        phone.launch();
        return phone;
    }

    @Test
    public void launcherLeadsToChooseContentThenPairing() {
        start("moto").act("until Send from this phone");
        assertTrue(phone.screen().contains("[ ] Receive on this phone (new phone)"));
        assertTrue(phone.screen().contains("[ ] Send from this phone (old phone)"));
        // The spinner's items are the MigrateMode values themselves, in this order, with no iPhone
        // entry.
        Spinner sources = (Spinner) phone.top().findViewById(R.id.choose_phone_type);
        assertEquals(Arrays.asList(MigrateMode.NONE, MigrateMode.ANDROID, MigrateMode.FEATURE),
                Arrays.asList(sources.getItemAtPosition(0), sources.getItemAtPosition(1), sources.getItemAtPosition(2)));
        assertEquals(3, sources.getCount());

        // About opens a dialog, and back dismisses it before Help is tried.
        phone.act("menu About");
        assertTrue(phone.dialog() instanceof AlertDialog);
        phone.act("back");
        phone.act("menu Help");
        // Help leaves the app: its view intent is recorded in phone.outside instead of being
        // started.
        assertEquals(Intent.ACTION_VIEW, phone.outside.get(0).getAction());

        phone.act("tap Receive on this phone (new phone)");
        phone.act("tap Android");
        phone.act("tap Continue");
        assertEquals(ChooseContentActivity.class, phone.top().getClass());
        // The screen text shows the Contacts row ticked next to its account chooser, and the tap
        // below clears the box.
        assertTrue(phone.screen(), phone.screen().contains("Choose account] / [x]"));
        phone.act("tap Contacts"); // the row's box: the contacts are left behind
        assertTrue(phone.screen(), phone.screen().contains("Choose account] / [ ]"));
        phone.act("tap Continue");
        assertEquals(WiFiDirectActivity.class, phone.top().getClass());
        // The selection is read back through the pairing screen's session analytics, so the choice
        // must have carried over from the content screen.
        Set<DataType> chosen = SessionAnalytics.getAnalytics(phone.top()).getUserSelectedTypes();
        assertTrue(chosen.toString(), chosen.contains(DataType.SMS) && !chosen.contains(DataType.CONTACTS));
    }

    @Test
    public void otherPhonesDoNotReceive() {
        // The "sdk35" profile is sent to the not-supported screen instead of the launch screen.
        assertEquals(NotSupportedInfoActivity.class, start("sdk35").top().getClass());
        assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.migrate_not_supported)));
    }

    @Test
    public void anotherMakersPhoneSends() {
        // Another maker's phone goes straight to the sender's start screen.
        assertEquals(ReaderStartActivity.class, start("other").top().getClass());
    }

    @Test
    public void aMotorolaPhoneWithMigrateFromTheStoreCannotReceive() {
        start("moto-store");
        // A "moto-store" phone shows the writer_not_supported text instead of offering to receive.
        assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.writer_not_supported)));
    }
}
