/*
 * Converts booleans to bytes and back: true is 1, and any nonzero byte reads as true.
 */
package com.motorola.csp.util;

public class CSPUtils {

    public static byte boolToByte(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    public static boolean byteToBool(byte b) {
        return b != 0;
    }
}
