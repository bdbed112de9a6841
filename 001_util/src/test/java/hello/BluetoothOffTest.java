/*
 * Runs the MIDlet with a one-contact address book but without the emulated Bluetooth stack, and
 * expects an error list offering Exit once Start is pressed.
 */
package hello;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class BluetoothOffTest {
	@Test
	public void showsTheErrorAndLetsTheUserExit() throws Exception {
		EmulatedPhone.start(EmulatedPhone.addressBook(1));
		EmulatedPhone.waitFor(Alert.class, "Start");
		EmulatedPhone.press("Start");
		List screen = (List) EmulatedPhone.waitFor(List.class, "Exit");
		assertTrue(screen.getString(0), screen.getString(0).startsWith("Error!!! "));
	}
}
