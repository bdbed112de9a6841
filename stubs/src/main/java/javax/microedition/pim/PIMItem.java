/* Stand-in for the JSR-75 PIM API: see PIM. */
package javax.microedition.pim;

/**
 * Declares only two of the JSR-75 PIMItem methods.
 */
public interface PIMItem {
	int countValues(int field);

	void removeValue(int field, int index);
}
