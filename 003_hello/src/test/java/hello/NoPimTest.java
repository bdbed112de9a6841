/*
 * Starts the emulated phone with a null address book and expects an alert saying contacts cannot
 * be transferred.
 */
package hello;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class NoPimTest {
	@Test
	public void aPhoneWithoutPimCannotTransfer() throws Exception {
		EmulatedPhone.start(null);
		Alert alert = (Alert) EmulatedPhone.waitFor(Alert.class, null);
		assertEquals("Cannot transfer contacts from this phone.", alert.getTitle());
	}
}
