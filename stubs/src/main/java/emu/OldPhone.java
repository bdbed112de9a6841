/*
 * Stand-in for the old feature phone's Bluetooth OBEX servers (the phone is a device), on one RFCOMM
 * link given as its two streams: it answers the Phone Book Access GET from a vCard file (the
 * MaxListCount and ListStartOffset application parameters applied) or refuses it when its user does
 * not allow access, and takes Object Push PUTs, keeping each object's name, type, length and body.
 * Start it as a thread, as the phone's server runs; it ends with the session.
 */
package emu;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OldPhone extends Thread {
	/** An object pushed to the phone. */
	public static class Pushed {
		public final String name, type;
		public final long length;
		public final byte[] body;

		Pushed(String name, String type, long length, byte[] body) {
			this.name = name;
			this.type = type;
			this.length = length;
			this.body = body;
		}
	}

	public final List<Pushed> pushed = Collections.synchronizedList(new ArrayList<Pushed>());
	/** Whether the phone's user allows access to the phonebook. */
	public volatile boolean allowPhonebook = true;

	private final DataInputStream mIn;
	private final OutputStream mOut;
	private final File mPhonebook;

	public OldPhone(InputStream in, OutputStream out, File phonebook) {
		mIn = new DataInputStream(in);
		mOut = out;
		mPhonebook = phonebook;
	}

	@Override
	public void run() {
		Map<Integer, byte[]> headers = new HashMap<Integer, byte[]>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] object = null;
		int sent = 0;
		try {
			while (true) {
				int opcode = mIn.readUnsignedByte();
				byte[] p = new byte[mIn.readUnsignedShort() - 3];
				mIn.readFully(p);
				// headers: the id's top two bits give the form (text or bytes with a length, 1 byte, 4 bytes)
				for (int i = opcode == 0x80 ? 4 : 0, n; i < p.length; i += n) {
					int id = p[i] & 0xFF;
					n = id >= 0xC0 ? 5 : id >= 0x80 ? 2 : (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF;
					int from = id >= 0x80 ? i + 1 : i + 3;
					if (id == 0x48 || id == 0x49) {
						body.write(p, from, i + n - from);
					} else {
						headers.put(id, Arrays.copyOfRange(p, from, i + n));
					}
				}
				if (opcode == 0x80) { // CONNECT: OK, OBEX 1.0, packets up to 16 KB
					respond(0xA0, new byte[] {0x10, 0, 0x40, 0});
				} else if (opcode == 0x81) { // DISCONNECT
					respond(0xA0, new byte[0]);
					return;
				} else if (opcode == 0x02) { // PUT, more to come: CONTINUE
					respond(0x90, new byte[0]);
				} else if (opcode == 0x82) { // PUT, last packet: keep the object, OK
					pushed.add(new Pushed(text(headers.get(0x01), UTF_16BE), text(headers.get(0x42), ISO_8859_1),
							ByteBuffer.wrap(headers.get(0xC3)).getInt() & 0xFFFFFFFFL, body.toByteArray()));
					headers.clear();
					body.reset();
					respond(0xA0, new byte[0]);
				} else if (opcode == 0x83 && object == null && !allowPhonebook) { // GET refused: FORBIDDEN
					headers.clear();
					respond(0xC3, new byte[0]);
				} else if (opcode == 0x83) { // GET: the next part of the phonebook, CONTINUE or, with the last, OK
					if (object == null) {
						object = phonebook(headers.get(0x4C));
						sent = 0;
					}
					int n = Math.min(object.length - sent, 0x3000);
					boolean last = sent + n == object.length;
					ByteArrayOutputStream part = new ByteArrayOutputStream();
					part.write(last ? 0x49 : 0x48);
					part.write((n + 3) >> 8);
					part.write(n + 3);
					part.write(object, sent, n);
					respond(last ? 0xA0 : 0x90, part.toByteArray());
					sent += n;
					if (last) {
						object = null;
						headers.clear();
					}
				} else { // NOT IMPLEMENTED
					respond(0xD1, new byte[0]);
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private void respond(int code, byte[] payload) throws IOException {
		int length = 3 + payload.length;
		mOut.write(new byte[] {(byte) code, (byte) (length >> 8), (byte) length});
		mOut.write(payload);
		mOut.flush();
	}

	private static String text(byte[] b, Charset charset) {
		return new String(b, charset).replace("\0", "");
	}

	/** The vCards of the phonebook file, from ListStartOffset (tag 5), at most MaxListCount (tag 4). */
	private byte[] phonebook(byte[] params) throws IOException {
		int max = 0xFFFF, offset = 0;
		for (int i = 0; params != null && i + 1 < params.length; i += 2 + params[i + 1]) {
			if (params[i] == 4 || params[i] == 5) {
				int value = (params[i + 2] & 0xFF) << 8 | params[i + 3] & 0xFF;
				max = params[i] == 4 ? value : max;
				offset = params[i] == 5 ? value : offset;
			}
		}
		String[] cards = new String(Files.readAllBytes(mPhonebook.toPath()), UTF_8).split("(?=BEGIN:VCARD)");
		StringBuilder out = new StringBuilder();
		for (int i = offset; i < cards.length && i < offset + max; i++) {
			out.append(cards[i]);
		}
		return out.toString().getBytes(UTF_8);
	}
}
