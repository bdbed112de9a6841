/* Stand-in for the JSR-75 PIM API: see PIM. */
package javax.microedition.pim;

/**
 * Lacks the JSR-75 field-carrying constructor and getField.
 */
public class UnsupportedFieldException extends RuntimeException {
	public UnsupportedFieldException(String message) {
		super(message);
	}
}
