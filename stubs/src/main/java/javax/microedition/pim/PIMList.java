/* Stand-in for the JSR-75 PIM API: see PIM. */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Declares only three of the JSR-75 PIMList methods.
 */
public interface PIMList {
	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	void close() throws PIMException;
}
