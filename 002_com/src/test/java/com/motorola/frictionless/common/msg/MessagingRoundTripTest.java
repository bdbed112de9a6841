/*
 * Round-trips SMS and MMS between two fresh platform providers, and supplies the static helpers
 * row, dump and newPhone that the call log test also uses. SMS go through TextMessaging's backup
 * file and restore. MMS go through MmsSerializer into a multipart file and back through
 * MmsDeserializer, which reads its parts. Each test calls newPhone before seeding and again before
 * restoring, so the restore lands in an empty provider, and then it restores the same file a
 * second time to show that duplicates are skipped.
 */
package com.motorola.frictionless.common.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import host.PlatformProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

import org.eclipse.jetty.util.MultiPartInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingRoundTripTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    /**
     * Builds ContentValues from alternating column names and values. Strings are stored as
     * strings; any other value must be a Number and is stored as a long, so row("type", 1) puts
     * 1L. An odd-length argument list throws ArrayIndexOutOfBoundsException at the last name, and
     * a value that is neither a String nor a Number throws ClassCastException.
     */
    public static ContentValues row(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof String) {
                v.put((String) kv[i], (String) kv[i + 1]);
            } else {
                v.put((String) kv[i], ((Number) kv[i + 1]).longValue());
            }
        }
        return v;
    }

    /**
     * Renders the query result as text, one line per row ordered by _id, with columns joined by
     * commas; a null cell prints as "null", which the expected strings rely on.
     */
    public static String dump(ContentResolver cr, Uri uri, String... cols) {
        StringBuilder sb = new StringBuilder();
        Cursor c = cr.query(uri, cols, null, null, "_id");
        while (c.moveToNext()) {
            for (int i = 0; i < cols.length; i++) {
                sb.append(c.getString(i)).append(i + 1 < cols.length ? "," : "\n");
            }
        }
        c.close();
        return sb.toString();
    }

    /**
     * Registers a new PlatformProvider for its authorities, so later resolver calls see empty
     * tables.
     */
    public static void newPhone() {
        Robolectric.setupContentProvider(PlatformProvider.class, PlatformProvider.AUTHORITIES);
    }

    /** the parts of a multipart body, read as the new phone's MMSFilter reads them */
    private Map<String, InputStream> parts(File file) throws Exception {
        MultiPartInputStream in = new MultiPartInputStream(new FileInputStream(file),
                MmsSerializer.MULTIPART_CONTENT_TYPE, new MultipartConfigElement(context.getCacheDir().getPath()),
                context.getCacheDir());
        Map<String, InputStream> parts = new HashMap<String, InputStream>();
        for (Part p : in.getParts()) {
            parts.put(p.getName(), p.getInputStream());
        }
        return parts;
    }

    @Test
    public void smsRoundTripSkipsDuplicates() {
        newPhone();
        Uri sms = TextMessaging.CONTENT_SMS;
        cr.insert(sms, row("address", "+15551230001", "date", 1700000000000L, "type", 1, "read", 1, "body", "hi"));
        cr.insert(sms, row("address", "+15551230002", "date", 1700000001000L, "type", 2, "read", 0, "body", "yo"));
        String[] cols = {"address", "date", "type", "read", "body"};
        String before = dump(cr, sms, cols);
        // Only the first returned file is restored; the count of 2 below shows that it holds both
        // messages.
        File file = TextMessaging.backupSms(context).get(0);

        newPhone();
        // The map is built from the provider as it stands before each restore, so the second call
        // gets it after the first call's rows exist, and that call must restore 0.
        assertEquals(2, TextMessaging.restoreSms(context, file.getPath(), TextMessaging.mapDate2Address(context), true));
        assertEquals(before, dump(cr, sms, cols));
        assertEquals(0, TextMessaging.restoreSms(context, file.getPath(), TextMessaging.mapDate2Address(context), true));
    }

    @Test
    public void mmsRoundTripWithPartsAndAddresses() throws Exception {
        newPhone();
        // Seeds the tables an MMS needs on the old phone: a conversation pointing at recipient 1,
        // that recipient's address, message 1 in thread 1, a text part and an image part, and the
        // message's own address row.
        cr.insert(Mms.CONTENT_URI_CONV, row("recipient_ids", 1));
        cr.insert(Mms.CONTENT_URI_ADDR, row("address", "+15551230001"));
        cr.insert(Mms.CONTENT_URI_MMS, row("thread_id", 1, "date", 1700000000, "msg_box", 1, "read", 1,
                "m_id", "m1", "m_type", 132, "sub", "pics"));
        cr.insert(MmsPart.toUri(1), row("mid", 1, "seq", 0, "ct", "text/plain", "text", "look"));
        Uri image = cr.insert(MmsPart.toUri(1), row("mid", 1, "seq", 1, "ct", "image/png", "cl", "a.png"));
        // The bytes written into the image part are compared byte for byte after the restore, so
        // the part's file content must survive the trip, not just its row.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        OutputStream os = cr.openOutputStream(image);
        os.write(png);
        os.close();
        cr.insert(Mms.getSingleMsgAddress(1), row("address", "+15551230001", "type", 137, "charset", 106));
        // Reads every MMS from the provider and serializes the first one, the only one here, into
        // a multipart file.
        File file = new MmsSerializer(context).serialize(new MmsSerializer(context).readAllFromDatabase().get(0));

        newPhone();
        // An empty insert into the thread-id URI creates a thread row on the new phone before the
        // message is written.
        cr.insert(Mms.THREAD_ID_CONTENT_URI, new ContentValues());
        MmsDeserializer deserializer = new MmsDeserializer(context);
        Uri restored = deserializer.writeToDatabase(deserializer.deserialize(parts(file)));

        // The date comes back unchanged as 1700000000, in the same units as it was written.
        assertEquals("m1,pics,1700000000,1,132\n", dump(cr, restored, "m_id", "sub", "date", "read", "m_type"));
        // The name column follows the original cl values: the text part had none, so its name is
        // null, while the image part keeps a.png.
        assertEquals("text/plain,look,null\nimage/png,null,a.png\n",
                dump(cr, MmsPart.toUri(Long.parseLong(restored.getLastPathSegment())), "ct", "text", "name"));
        assertEquals("+15551230001,137\n", dump(cr, Uri.withAppendedPath(restored, "addr"), "address", "type"));
        // The image part is found again by content type, and its data is then read through the
        // part URI with that _id.
        Cursor c = cr.query(MmsPart.CONTENT_URI_ALL, new String[] {"_id"}, "ct='image/png'", null, null);
        c.moveToFirst();
        InputStream data = cr.openInputStream(Uri.withAppendedPath(MmsPart.CONTENT_URI_ALL, c.getString(0)));
        c.close();
        byte[] got = new byte[png.length];
        assertEquals(png.length, data.read(got));
        assertArrayEquals(png, got);

        // Writing the same deserialized message again returns null instead of a URI, because the
        // message is already present.
        assertNull(deserializer.writeToDatabase(deserializer.deserialize(parts(file))));
    }
}
