/*
 * Runs a full two-phone transfer with every type ticked, and compares what lands on the new phone
 * with the old phone's data set. It checks contacts by mimetype, call log rows, SMS, the MMS with
 * its address and parts, the image bytes in the part, the photos copied to external storage, and
 * finally the report lines. Each query is ordered by _id, so each expected list is in the order
 * the rows were inserted.
 */
package com.motorola.frictionless.writer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1: everything selected, the old phone's data (stubs/oldphone) arrives on the new phone. */
public class EverythingArrivesTest extends TwoPhones {
    @Test
    public void theNewPhoneEndsWithTheOldPhonesData() throws Exception {
        newPhoneShowsQr();
        oldPhoneSends("until Exit");
        // Both sides' final screens are awaited before any check, so every row has been written by
        // then.
        await(() -> phone.screen().contains("You're done"));
        await(() -> oldPhone.toString().contains("== ReaderCompletedActivity"));

        String data = "content://com.android.contacts/data";
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Carla Diaz"),
                values(data, "data1", "mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "'"));
        assertEquals(Arrays.asList("+15550101", "+15550102", "+15550103"),
                values(data, "data1", "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'"));
        assertEquals(Arrays.asList("carla@example.com"), values(data, "data1", "mimetype='" + Email.CONTENT_ITEM_TYPE + "'"));
        // The projection is an SQL expression, so each row reads as number, type and duration
        // joined by spaces; there are four calls, with one number appearing twice.
        assertEquals(Arrays.asList("+15550101 1 60", "+15550102 2 125", "+15550103 3 0", "+15550101 2 30"),
                values("content://call_log/calls", "number||' '||type||' '||duration", null));
        assertEquals(Arrays.asList("+15550101 Are you coming tonight?", "+15550101 Yes, at eight.",
                "+15550101 Great, see you.", "+15550102 Call me back please", "+15550102 Will do"),
                values("content://sms", "address||' '||body", null));
        assertEquals(Arrays.asList("Our photo"), values("content://mms", "sub", null));
        // The address query uses message id 1, the first MMS on a new phone that started empty.
        assertEquals(Arrays.asList("+15550102"), values("content://mms/1/addr", "address", null));
        // ifnull keeps the image part, whose text is null, as a bare content type; without it the
        // concatenation would yield null.
        assertEquals(Arrays.asList("image/png", "text/plain Look at this"),
                values("content://mms/part", "ct||ifnull(' '||text,'')", null));
        // The path is relative to the working directory, which must be the module directory for
        // ../stubs to resolve.
        byte[] photo = Files.readAllBytes(new File("../stubs/oldphone/storage/DCIM/Camera/IMG_0001.png").toPath());
        // The MMS image part must hold the same bytes as the old phone's first photo file.
        String part = values("content://mms/part", "_id", "ct='image/png'").get(0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse("content://mms/part/" + part))) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        // Each photo must arrive at the same relative path under DCIM/Camera with identical bytes.
        for (String name : new String[] {"IMG_0001.png", "IMG_0002.png"}) {
            assertArrayEquals(Files.readAllBytes(new File("../stubs/oldphone/storage/DCIM/Camera", name).toPath()),
                    Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name).toPath()));
        }
        // the report: a file each for the call log, contacts, text and picture messages, and the two photos
        for (String line : new String[] {"Call history: 1 received, 0 failed", "Contacts: 1 received, 0 failed",
                "Text messages: 1 received, 0 failed", "Picture messages: 1 received, 0 failed",
                "Photos: 2 received, 0 failed"}) {
            // The screen text is passed as the failure message, so a missing line shows what the
            // report said instead.
            assertTrue(phone.screen(), phone.screen().contains(line));
        }
    }
}
