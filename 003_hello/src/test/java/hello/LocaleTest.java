/*
 * Checks that the start alert's title and message follow the microedition.locale property, for
 * German and for US Spanish.
 */
package hello;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class LocaleTest {
	@Test
	public void theTextsFollowThePhonesLocale() throws Exception {
		assertStartScreen("de-DE", "Starten", "QR-Code", new util.Resources_de_DE());
		assertStartScreen("es-US", "Iniciar", "Código QR", new util.Resources_es_US());
	}

	private static void assertStartScreen(String locale, String start, String title, util.ResourceBundle texts)
			throws Exception {
		System.setProperty("microedition.locale", locale);
		EmulatedPhone.start(EmulatedPhone.addressBook(1));
		Alert alert = (Alert) EmulatedPhone.waitFor(Alert.class, start);
		assertEquals(title, alert.getTitle());
		// The message must equal the qr_start entry of the bundle for that locale, so a missing
		// translation fails here.
		assertEquals(texts.handleGetObject("qr_start"), alert.getString());
	}
}
