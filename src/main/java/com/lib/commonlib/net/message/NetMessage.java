/*
 * Wraps one packet's bytes by reference: getBytes returns the same array the constructor or
 * fromData stored, never a copy.
 */
package com.lib.commonlib.net.message;

/**
 * The bytes of one whole packet.
 */
public class NetMessage {
    private byte[] bytes;

    public NetMessage() {
    }

    public NetMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    public void fromData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
