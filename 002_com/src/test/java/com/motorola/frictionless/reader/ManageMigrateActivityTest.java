/*
 * Drives the scripted host phone through the transfer-method menu. Choosing the role the phone
 * already has keeps the sender's start screen, while choosing to receive switches to the
 * receiver's launch screen. A second test checks the page that the iPhone web activity loads.
 */
package com.motorola.frictionless.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.motorola.frictionless.writer.IPhoneWebActivity;
import com.motorola.frictionless.writer.MigrateLaunchActivity;
import com.motorola.migrate.R;

import host.HostActivity;
import host.HostContext;
import host.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostContext.class, HostActivity.class})
public class ManageMigrateActivityTest {

    @Test
    public void theMethodPickedDecidesTheOldPhonesMode() {
        // The device profile must be set before the Phone is created and launched; the "moto"
        // launch offers both roles.
        Phone.device("moto");
        // The phone's printed screens go to a buffer that is thrown away; the test reads state
        // through top() instead.
        Phone phone = new Phone(new PrintStream(new ByteArrayOutputStream()));
        phone.launch();
        phone.act("until Send from this phone");
        phone.act("tap Send from this phone (old phone)");
        phone.act("tap Continue");
        // picking the method it has (reader, 1) changes nothing
        phone.act("menu Transfer method");
        phone.act("tap Send from this phone (old phone)");
        phone.act("tap OK");
        assertEquals(ReaderStartActivity.class, phone.top().getClass());
        // the writer (2) turns this phone into the new phone
        phone.act("menu Transfer method");
        phone.act("tap Receive on this phone (new phone)");
        phone.act("tap OK");
        assertEquals(MigrateLaunchActivity.class, phone.top().getClass());
    }

    @Test
    public void theIPhoneWebPageLoads() {
        // setup runs the activity through create, start and resume, so the WebView has already
        // been told to load a page when the shadow is asked.
        IPhoneWebActivity activity = Robolectric.buildActivity(IPhoneWebActivity.class).setup().get();
        assertEquals("https://migrate.motorola.com/Mobile.html",
                shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
