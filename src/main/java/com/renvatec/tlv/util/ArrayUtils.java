/*
 * Joins two byte arrays into a new array, first then second. Neither array may be null.
 */
package com.renvatec.tlv.util;

public class ArrayUtils {

    public static byte[] addAll(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
