/*
 * Runs a two-phone transfer with photos, videos, music and call history unticked, and checks that
 * the new phone ends up with only the old phone's contacts and messages. Both completion screens
 * are awaited first; then the new phone's providers, its external storage and its report screen
 * are read.
 */
package com.motorola.frictionless.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 2: only contacts and messages selected (SMS comes with MMS: one choice, "Text and picture
 * messages"); nothing else arrives.
 */
public class ContactsAndMessagesTest extends TwoPhones {
    @Test
    public void nothingElseArrives() throws Exception {
        // Unticks by row label on the content screen; each name is tapped once, so each box is
        // toggled off.
        newPhoneShowsQr("Photos", "Videos", "Music", "Call history");
        oldPhoneSends("until Exit");
        await(() -> phone.screen().contains("You're done"));
        await(() -> oldPhone.toString().contains("== ReaderCompletedActivity"));

        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carla Diaz"),
                values("content://com.android.contacts/data", "data1", "mimetype='vnd.android.cursor.item/name'"));
        assertEquals(5, values("content://sms", "body", null).size());
        assertEquals(Arrays.asList("Our photo"), values("content://mms", "sub", null));
        // The call log must be empty and no DCIM folder may exist, since neither type was chosen.
        assertEquals(Arrays.asList(), values("content://call_log/calls", "number", null));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM").exists());
        // The report names one contacts file, and lines for the unchosen types must be absent.
        assertTrue(phone.screen().contains("Contacts: 1 received"));
        assertFalse(phone.screen(), phone.screen().contains("Call history") || phone.screen().contains("Photos"));
    }
}
