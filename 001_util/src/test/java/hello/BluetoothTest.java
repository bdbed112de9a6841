/*
 * Sends three contacts over emulated Bluetooth and checks the success title, the header lines and
 * the vCards the receiving side got.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BluetoothTest {
	@Test
	public void sendsTheAddressBookToTheChosenDevice() throws Exception {
		String[] got = EmulatedPhone.sendOverBluetooth(3).split("\n", 4);
		assertEquals("Success!!!", got[0]);
		assertTrue(got[1], got[1].startsWith("MIGRATE="));
		assertEquals("CONTACT_COUNT=3", got[2]);
		String vcards = got[3];
		// The text starts with the marker, so split yields an empty first piece: three cards give
		// four pieces.
		assertEquals(3, vcards.split("BEGIN:VCARD").length - 1);
		assertTrue(vcards.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Contact;1;;;\r\nFN:Contact 1\r\nTEL;CELL:+15551000001\r\n"));
		assertTrue(vcards.contains("FN:Contact 3"));
	}
}
