/*
 * Stand-in for Android's internal OBEX library (javax.obex, see ClientSession): the link an OBEX
 * session runs over, as the app's transports implement it.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android's interface declares more, such as close.
 */
public interface ObexTransport {
	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;
}
