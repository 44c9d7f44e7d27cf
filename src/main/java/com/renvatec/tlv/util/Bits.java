/*
 * Writes a short as two bytes, high byte first.
 */
package com.renvatec.tlv.util;

/**
 * Big-endian (network order), as every number on the TLV wire.
 */
public class Bits {

    public static byte[] putShort(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
