package com.motorola.frictionless.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 3: the old phone's data does not fit on the new phone; Exit there ends both sides. */
public class InsufficientSpaceExitTest extends TwoPhones {
    @Test
    public void cancellingEndsBothSides() throws Exception {
        System.setProperty("storage.free", "500"); // MB, under what Migrate keeps free
        newPhoneShowsQr();
        // All three lines are queued at once, and the old phone's user acts on them as its screens
        // come.
        oldPhoneSends("until connection to the other phone was lost", "tap OK", "until Migrate is closed");
        await(() -> phone.top() instanceof InsufficientSpaceActivity);
        phone.act("tap Exit");
        await(() -> phone.top() == null && serverStopped());
        await(() -> oldPhone.toString().contains("== (Migrate is closed)"));
        assertTrue(oldPhone.toString().contains("The connection to the other phone was lost."));
        // After Exit on the space screen, not even a text message has been written.
        assertEquals(Arrays.asList(), values("content://sms", "body", null));
    }
}
