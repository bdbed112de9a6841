/*
 * Sends a three-contact address book over emulated Bluetooth and checks the reply's status and
 * header lines and its vCards.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BluetoothTest {
	@Test
	public void aPhoneWithBluetoothSendsTheAddressBook() throws Exception {
		// A limit of 4 keeps the whole vCard text, newlines included, in the last element.
		String[] got = EmulatedPhone.sendOverBluetooth(3).split("\n", 4);
		assertEquals("Success!!!", got[0]);
		assertEquals("MIGRATE=MicroEmulator-2.0", got[1]);
		assertEquals("CONTACT_COUNT=3", got[2]);
		assertEquals(3, got[3].split("BEGIN:VCARD").length - 1);
		assertTrue(got[3].contains("FN:Contact 3"));
	}
}
