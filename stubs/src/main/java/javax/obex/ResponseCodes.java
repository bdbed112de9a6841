/*
 * Stand-in for Android's internal OBEX library (javax.obex, see ClientSession): the OBEX response
 * codes the app checks (final bit set).
 */
package javax.obex;

/**
 * Holds only three of Android's response codes.
 */
public final class ResponseCodes {
	public static final int OBEX_HTTP_CONTINUE = 0x90;
	public static final int OBEX_HTTP_OK = 0xA0;
	public static final int OBEX_HTTP_UNAUTHORIZED = 0xC1;
}
