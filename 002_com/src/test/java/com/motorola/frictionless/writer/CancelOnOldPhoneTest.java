package com.motorola.frictionless.writer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the user cancels on the old phone in the middle of the transfer: both sides stop. */
public class CancelOnOldPhoneTest extends TwoPhones {
    @Test
    public void bothSidesStop() throws Exception {
        newPhoneShowsQr();
        oldPhoneSends("until Transferring", "tap Cancel", "tap OK", "until Migrate is closed");
        await(() -> oldPhone.toString().contains("== (Migrate is closed)"));
        assertTrue(oldPhone.toString().contains("Migrate will stop the transfer. Cancel now?"));
        // the new phone stops receiving and closes, before its completed screen
        await(() -> phone.top() == null && serverStopped());
    }
}
