/* Stand-in for the JSR-75 PIM API: see PIM. Field ids are JSR-75's (ADDR 100 ... URL 118). */
package javax.microedition.pim;

/**
 * Declares none of the JSR-75 Contact field constants.
 */
public interface Contact extends PIMItem {
}
