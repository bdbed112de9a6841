/* Stand-in for the JSR-75 PIM API: see PIM. */
package javax.microedition.pim;

public class PIMException extends Exception {
	public static final int GENERAL_ERROR = 1;

	public static final int LIST_CLOSED = 2;

	private final int reason;

	/**
	 * JSR-75 also has no-argument and message-only constructors.
	 */
	public PIMException(String message, int reason) {
		super(message);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
