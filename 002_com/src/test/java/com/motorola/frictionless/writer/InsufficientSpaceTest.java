/*
 * Runs a two-phone transfer with the new phone's free space set low, continues on the
 * insufficient-space screen, and checks that only the types listed there arrive. Text messages,
 * contacts and call history arrive, while no MMS and no photos do.
 */
package com.motorola.frictionless.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Job 5: the old phone's data does not fit on the new phone; continuing brings what the screen lists, nothing more. */
public class InsufficientSpaceTest extends TwoPhones {
    @Test
    public void continuingBringsWhatFits() throws Exception {
        // Set before the new phone starts so that its space check sees the value; oldPhoneEnds in
        // TwoPhones clears it after the test.
        System.setProperty("storage.free", "500"); // MB, under what Migrate keeps free
        newPhoneShowsQr();
        // The old phone's script just runs until Exit; the choice in this test is made on the new
        // phone.
        oldPhoneSends("until Exit");
        await(() -> phone.top() instanceof InsufficientSpaceActivity);
        assertTrue(phone.screen(), phone.screen().contains("Migrate will transfer: Text messages, Contacts, Call history"));
        // Continue accepts the reduced list, and the checks below follow it type by type.
        phone.act("tap Continue");
        await(() -> phone.screen().contains("You're done"));
        await(() -> oldPhone.toString().contains("== ReaderCompletedActivity"));

        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carla Diaz"),
                values("content://com.android.contacts/data", "data1", "mimetype='vnd.android.cursor.item/name'"));
        assertEquals(5, values("content://sms", "body", null).size());
        // Five SMS bodies and four call rows: the full counts from the old phone's data set.
        assertEquals(4, values("content://call_log/calls", "number", null).size());
        assertEquals(Arrays.asList(), values("content://mms", "sub", null));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM").exists());
        for (String line : new String[] {"Call history: 1 received", "Contacts: 1 received", "Text messages: 1 received"}) {
            assertTrue(phone.screen(), phone.screen().contains(line));
        }
        assertFalse(phone.screen(), phone.screen().contains("Picture messages") || phone.screen().contains("Photos"));
    }
}
