/*
 * Encodes bytes as Base64 text, turning every three input bytes into four output characters.
 */
package hello;

/** Base64 with the standard alphabet and '=' padding (RFC 4648). */
public class Base64 {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data) {
		StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			// Packs up to three bytes into 24 bits, with & 0xff stopping sign extension; missing
			// bytes stay zero and become '=', so the single byte 0x4D encodes as "TQ==".
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				b |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				b |= data[i + 2] & 0xff;
			}
			out.append(ALPHABET.charAt(b >> 18 & 63)).append(ALPHABET.charAt(b >> 12 & 63));
			out.append(i + 1 < data.length ? ALPHABET.charAt(b >> 6 & 63) : '=');
			out.append(i + 2 < data.length ? ALPHABET.charAt(b & 63) : '=');
		}
		return out.toString();
	}
}
