/*
 * Converts between an int and a 4-byte array through ByteBuffer. intToBytes and bytesToInt use
 * little-endian order, and intToBigBytes uses big-endian order.
 */
package com.quadatra.voice.lib.common.baiduAsrV2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Util {

    public static byte[] intToBytes(int i) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);  //默认为 BIG_ENDIAN
        // For example, 1 becomes {1,0,0,0}. array() returns the whole backing array, so flip does
        // not change the result.
        byteBuffer.putInt(i);
        ((Buffer) byteBuffer).flip();  //反转缓冲区
        return byteBuffer.array();
    }

    public static byte[] intToBigBytes(int i) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        // For example, 1 becomes {0,0,0,1}, the reverse of intToBytes.
        byteBuffer.putInt(i);
        ((Buffer) byteBuffer).flip();  //反转缓冲区
        return byteBuffer.array();
    }

    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 0);
    }

    /**
     * Reads bytes[pos] through bytes[pos+3] as little-endian, so {1,0,0,0} gives 1. Fewer than
     * four bytes from pos throws IndexOutOfBoundsException.
     */
    public static int bytesToInt(byte[] bytes, int pos) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);  //默认为 BIG_ENDIAN
        byteBuffer.put(bytes, pos, 4);
        ((Buffer) byteBuffer).flip(); //反转缓冲区
        return byteBuffer.getInt();
    }
}
