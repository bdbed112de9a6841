/*
 * Stand-in for Android's internal OBEX library (javax.obex, see ClientSession): one PUT or GET,
 * its object's data as a stream and the server's response code.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Operation {
	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	int getResponseCode() throws IOException;

	void close() throws IOException;
}
