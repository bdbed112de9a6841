package hello;

import static hello.EmulatedPhone.press;
import static hello.EmulatedPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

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
		EmulatedPhone.start(EmulatedPhone.addressBook(150));
		assertEquals("QR code", ((Alert) waitFor(Alert.class, "Start")).getTitle());
		press("Start");
		List<Integer> shown = new ArrayList<Integer>();
		int pages = 0;
		while (true) {
			Canvas canvas = (Canvas) waitFor(Canvas.class, "Exit");
			EmulatedPhone.screen(canvas.getWidth(), canvas.getHeight()); // the emulator paints a page more than once
			String page = decode(EmulatedPhone.screen(canvas.getWidth(), canvas.getHeight()), canvas);
			pages++;
			assertTrue(page, page.startsWith("{\"meta\":{\"count\":{\"Contacts\":150},\"dev\":\"MicroEmulator-2.0\"}"));
			assertFalse("unsupported fields are left out", page.contains("NOTE:"));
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
		assertTrue(pages > 1);
		assertEquals(150, shown.size());
		for (int i = 0; i < shown.size(); i++) {
			assertEquals(i + 1, shown.get(i).intValue());
		}
		press("Exit");
	}

	/** What the QR code on the screen holds: Base64 of gzip of the page's JSON. */
	private static String decode(int[] rgb, Canvas canvas) throws Exception {
		RGBLuminanceSource image = new RGBLuminanceSource(canvas.getWidth(), canvas.getHeight(), rgb);
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(image))).getText();
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
