/*
 * Pauses and restarts the MIDlet through MIDletBridge right after the Start alert appears, and
 * expects the Start alert again with the same text.
 */
package hello;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ResumeTest {
	@Test
	public void startsAgainAfterAPause() throws Exception {
		EmulatedPhone.start(EmulatedPhone.addressBook(1));
		Alert first = (Alert) EmulatedPhone.waitFor(Alert.class, "Start");
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Alert again = (Alert) EmulatedPhone.waitFor(Alert.class, "Start");
		assertEquals(first.getString(), again.getString());
	}
}
