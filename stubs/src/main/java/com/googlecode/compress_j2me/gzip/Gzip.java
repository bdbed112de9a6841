/*
 * Stand-in for compress-j2me's Gzip (com.googlecode.compress_j2me), which no registry serves:
 * the one call the QR MIDlet makes, real gzip over java.util.zip, so GZIPInputStream reads it.
 */
package com.googlecode.compress_j2me.gzip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {
	public static void gzip(InputStream in, OutputStream out) throws IOException {
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			gzip.write(buf, 0, n);
		}
		gzip.finish();
	}
}
