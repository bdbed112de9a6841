/*
 * Stand-in for Android's internal OBEX library (javax.obex, see ClientSession): the headers of one
 * request or reply by id, and their OBEX encoding (the id's top two bits give the form: text,
 * bytes, one byte or four bytes).
 */
package javax.obex;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HeaderSet {
	public static final int NAME = 0x01;
	public static final int TYPE = 0x42;
	public static final int TARGET = 0x46;
	public static final int APPLICATION_PARAMETER = 0x4C;
	public static final int LENGTH = 0xC3;
	static final int BODY = 0x48;
	static final int END_OF_BODY = 0x49;

	private final Map<Integer, Object> mHeaders = new LinkedHashMap<Integer, Object>();
	private int mResponseCode = -1;

	public void setHeader(int headerID, Object headerValue) {
		mHeaders.put(headerID, headerValue);
	}

	public Object getHeader(int headerID) {
		return mHeaders.get(headerID);
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Object> header : mHeaders.entrySet()) {
			int id = header.getKey();
			out.write(id);
			if (id >= 0xC0) {
				out.write(ByteBuffer.allocate(4).putInt((int) (long) (Long) header.getValue()).array(), 0, 4);
			} else if (id >= 0x80) {
				out.write((Byte) header.getValue());
			} else {
				// text is null-terminated, UTF-16 for the text ids, ASCII for TYPE
				Object value = header.getValue();
				byte[] b = value instanceof byte[] ? (byte[]) value : (value + "\0").getBytes(id < 0x40 ? UTF_16BE : ISO_8859_1);
				out.write((b.length + 3) >> 8);
				out.write(b.length + 3);
				out.write(b, 0, b.length);
			}
		}
		return out.toByteArray();
	}

	static HeaderSet decode(int responseCode, byte[] p, int i) {
		HeaderSet set = new HeaderSet();
		set.mResponseCode = responseCode;
		for (int n; i < p.length; i += n) {
			int id = p[i] & 0xFF;
			n = id >= 0xC0 ? 5 : id >= 0x80 ? 2 : (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF;
			Object value;
			if (id >= 0xC0) {
				value = ByteBuffer.wrap(p, i + 1, 4).getInt() & 0xFFFFFFFFL;
			} else if (id >= 0x80) {
				value = p[i + 1];
			} else if (id < 0x40 || id == TYPE) {
				value = new String(p, i + 3, n - 3, id < 0x40 ? UTF_16BE : ISO_8859_1).replace("\0", "");
			} else {
				value = Arrays.copyOfRange(p, i + 3, i + n);
			}
			set.mHeaders.put(id, value);
		}
		return set;
	}
}
