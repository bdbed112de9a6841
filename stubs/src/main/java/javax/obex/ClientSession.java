/*
 * Stand-in for Android's internal OBEX client library (javax.obex, part of the platform, not served;
 * bluecove's javax.obex has another shape): the members the app calls. It frames real OBEX packets
 * (CONNECT, PUT with Body/End-of-Body, GET, DISCONNECT) over the transport's streams and reads the
 * server's replies.
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ClientSession {
	private static final int MAX_PACKET = 0xFFFE;

	private final DataInputStream mInput;
	private final OutputStream mOutput;
	private int mMaxPacket = MAX_PACKET;

	public ClientSession(ObexTransport transport) throws IOException {
		mInput = new DataInputStream(transport.openInputStream());
		mOutput = transport.openOutputStream();
	}

	public HeaderSet connect(HeaderSet headers) throws IOException {
		// OBEX 1.0, no flags, the largest packet this side takes, then the headers
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(new byte[] {0x10, 0, (byte) (MAX_PACKET >> 8), (byte) MAX_PACKET});
		payload.write(headers.encode());
		return exchange(0x80, payload.toByteArray());
	}

	public HeaderSet disconnect(HeaderSet headers) throws IOException {
		return exchange(0x81, headers == null ? new byte[0] : headers.encode());
	}

	public Operation put(HeaderSet headers) {
		return new ClientOperation(headers, true);
	}

	public Operation get(HeaderSet headers) {
		return new ClientOperation(headers, false);
	}

	/** Sends one request packet and reads the reply packet: response code and headers. */
	private synchronized HeaderSet exchange(int opcode, byte[] payload) throws IOException {
		int length = 3 + payload.length;
		mOutput.write(new byte[] {(byte) opcode, (byte) (length >> 8), (byte) length});
		mOutput.write(payload);
		mOutput.flush();
		int code = mInput.readUnsignedByte();
		byte[] reply = new byte[mInput.readUnsignedShort() - 3];
		mInput.readFully(reply);
		if (opcode != 0x80) {
			return HeaderSet.decode(code, reply, 0);
		}
		// a CONNECT reply starts with the server's version, flags and largest packet
		mMaxPacket = Math.min(MAX_PACKET, (reply[2] & 0xFF) << 8 | reply[3] & 0xFF);
		return HeaderSet.decode(code, reply, 4);
	}

	private final class ClientOperation implements Operation {
		private byte[] mHeaders;
		private ByteArrayOutputStream mBody;
		private int mResponseCode = -1;

		ClientOperation(HeaderSet headers, boolean put) {
			mHeaders = headers.encode();
			mBody = put ? new ByteArrayOutputStream() : null;
		}

		/** The request headers not sent yet, then a Body or End-of-Body header (bodyId 0: none). */
		private byte[] packet(int bodyId, byte[] data, int off, int n) {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(mHeaders, 0, mHeaders.length);
			mHeaders = new byte[0];
			if (bodyId != 0) {
				p.write(bodyId);
				p.write((n + 3) >> 8);
				p.write(n + 3);
				p.write(data, off, n);
			}
			return p.toByteArray();
		}

		/** PUT: the data written here is sent on close(). */
		@Override
		public OutputStream openOutputStream() {
			return mBody;
		}

		/** GET: sends the request, then asks for the object's next part whenever one is read up. */
		@Override
		public InputStream openInputStream() {
			return new InputStream() {
				private byte[] mChunk = new byte[0];
				private int mPos;

				@Override
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					while (mPos == mChunk.length) {
						if (mResponseCode != -1 && mResponseCode != ResponseCodes.OBEX_HTTP_CONTINUE) {
							return -1;
						}
						HeaderSet reply = exchange(0x83, packet(0, null, 0, 0));
						mResponseCode = reply.getResponseCode();
						Object body = reply.getHeader(HeaderSet.BODY);
						body = body != null ? body : reply.getHeader(HeaderSet.END_OF_BODY);
						mChunk = body != null ? (byte[]) body : new byte[0];
						mPos = 0;
					}
					int n = Math.min(len, mChunk.length - mPos);
					System.arraycopy(mChunk, mPos, b, off, n);
					mPos += n;
					return n;
				}
			};
		}

		@Override
		public int getResponseCode() {
			return mResponseCode;
		}

		/** PUT: sends the headers and the data in packets that fit the server, the last one final. */
		@Override
		public void close() throws IOException {
			if (mBody == null) {
				return;
			}
			byte[] data = mBody.toByteArray();
			mBody = null;
			int off = 0;
			do {
				int n = Math.min(data.length - off, mMaxPacket - 6 - mHeaders.length);
				boolean last = off + n == data.length;
				mResponseCode = exchange(last ? 0x82 : 0x02, packet(last ? HeaderSet.END_OF_BODY : HeaderSet.BODY, data, off, n)).getResponseCode();
				off += n;
			} while (off < data.length && mResponseCode == ResponseCodes.OBEX_HTTP_CONTINUE);
		}
	}
}
