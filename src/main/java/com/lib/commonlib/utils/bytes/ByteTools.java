/*
 * Hex encoding with two lowercase digits per byte: {0x0A, (byte) 0xFF} becomes "0aff"; null input
 * gives null.
 */
package com.lib.commonlib.utils.bytes;

public class ByteTools {

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
