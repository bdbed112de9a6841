/*
 * Round-trips the call log through CallLog's backup and restore. Rows are inserted into a fresh
 * provider and written to a file by getCallHistoryData, then restored into a second fresh
 * provider. The expected dump fixes how each row is mapped, and a second restore of the same file
 * shows that rows already present are skipped.
 */
package com.motorola.frictionless.common;

import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.dump;
import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.newPhone;
import static com.motorola.frictionless.common.msg.MessagingRoundTripTest.row;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.CallLog.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogTest {

    @Test
    public void callLogRoundTripMapsHiddenNumbersAndSkipsDuplicates() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        // newPhone registers a new provider for the platform authorities, so the call log starts
        // empty; this first call stands for the old phone, and the one before the restore stands
        // for the new phone.
        newPhone();
        cr.insert(Calls.CONTENT_URI, row("number", "5551230001", "type", 1, "date", 1700000000000L, "duration", 60,
                "name", "Ann"));
        // A number of "-2" given with no presentation column comes back as an empty number with
        // presentation 2, as the second expected line shows.
        cr.insert(Calls.CONTENT_URI, row("number", "-2", "type", 3, "date", 1700000001000L, "duration", 0,
                "is_read", 0));
        // Type 99 is restored as type 3, and is_read, absent here, is restored as 1.
        cr.insert(Calls.CONTENT_URI, row("number", "5551230002", "type", 99, "date", 1700000002000L, "duration", 5));
        String path = CallLog.getCallHistoryData(context).getPath();

        newPhone();
        assertEquals(3, CallLog.restoreCallHistory(context, path));
        assertEquals("5551230001,1,1700000000000,60,Ann,null,null\n"
                + ",3,1700000001000,0,null,1,2\n"
                + "5551230002,3,1700000002000,5,null,1,null\n",
                dump(cr, Calls.CONTENT_URI, "number", "type", "date", "duration", "name", "is_read", "presentation"));
        // Every row in the file now matches one already present, so nothing is inserted and the
        // count is 0.
        assertEquals(0, CallLog.restoreCallHistory(context, path));
    }
}
