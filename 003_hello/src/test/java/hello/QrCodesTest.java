/*
 * Pages through the QR codes the phone shows for a 40-contact address book. Each page is scaled
 * four times, saved as a PNG under target/qr-pages, and decoded with ZXing into JSON that must
 * start with the contact-count metadata and hold no NOTE field. Contact names are collected in
 * order across pages, and a page whose JSON ends in "more":1 means Next leads to another page. At
 * the end the names must run from 1 to 40 with none repeated or skipped.
 */
package hello;

import static hello.EmulatedPhone.press;
import static hello.EmulatedPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QrCodesTest {
	@Test
	public void showsEveryContactOnExactlyOnePageInOrder() throws Exception {
		EmulatedPhone.start(EmulatedPhone.addressBook(40));
		assertEquals("QR code", ((Alert) waitFor(Alert.class, "Start")).getTitle());
		press("Start");
		List<Integer> shown = new ArrayList<Integer>();
		int pages = 0;
		while (true) {
			Canvas canvas = (Canvas) waitFor(Canvas.class, "Exit");
			int w = canvas.getWidth(), h = canvas.getHeight();
			EmulatedPhone.screen(w, h); // the emulator paints a page more than once
			BufferedImage screen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			screen.setRGB(0, 0, w, h, EmulatedPhone.screen(w, h), 0, w);
			// the page as the new phone's camera sees it, close up (4 times as large): 002_com's tests scan these
			BufferedImage photo = new BufferedImage(4 * w, 4 * h, BufferedImage.TYPE_INT_RGB);
			photo.getGraphics().drawImage(screen, 0, 0, 4 * w, 4 * h, null);
			new File("target/qr-pages").mkdirs();
			// The counter is pre-incremented, so the first page is saved as page-1.png.
			ImageIO.write(photo, "png", new File("target/qr-pages/page-" + ++pages + ".png"));
			String page = decode(photo.getRGB(0, 0, 4 * w, 4 * h, null, 0, 4 * w), 4 * w, 4 * h);
			assertTrue(page, page.startsWith("{\"meta\":{\"count\":{\"Contacts\":40},\"dev\":\"MicroEmulator-2.0\"}"));
			assertFalse("unsupported fields are left out", page.contains("NOTE:"));
			// Names are collected before the end-of-pages check, so the last page's contacts are
			// counted too.
			Matcher names = Pattern.compile("FN:Contact (\\d+)").matcher(page);
			while (names.find()) {
				shown.add(Integer.valueOf(names.group(1)));
			}
			if (!page.endsWith("\"more\":1}")) {
				break;
			}
			waitFor(Canvas.class, "Next");
			press("Next");
		}
		// More than one page shows the 40 contacts were split across pages; requiring shown[i] ==
		// i + 1 then catches wrong order, duplicates and gaps.
		assertTrue(pages > 1);
		assertEquals(40, shown.size());
		for (int i = 0; i < shown.size(); i++) {
			assertEquals(i + 1, shown.get(i).intValue());
		}
		press("Exit");
	}

	/** What the QR code on the screen holds: Base64 of gzip of the page's JSON. */
	private static String decode(int[] rgb, int width, int height) throws Exception {
		RGBLuminanceSource image = new RGBLuminanceSource(width, height, rgb);
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(image))).getText();
		// The QR text is Base64, decoded with the JDK's decoder, and the gzip stream inside is
		// inflated back to UTF-8 JSON.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies until read stops returning data at the end of the gzip stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
