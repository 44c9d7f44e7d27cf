/*
 * Holds the V2 header as boxed values that TlvCodec writes in index order, each as wide as its
 * type, adding up to HEADER_LENGTH: 2 + 1 + 2 + 8. The getters for length and msgCode read the
 * signed shorts back as unsigned ints.
 */
package com.renvatec.tlv.header;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.annotation.TlvHeaderField;

import java.io.Serializable;

/**
 * The 13-byte root (V2) header: length (2, unsigned, header plus body) | msgType (1) |
 * msgCode (2) | msgId (8). The length stands first, as in the v1 header.
 */
public class TlvAccessHeader implements Tlvable, Serializable {

    /**
     * Must equal the sum of the field widths; TlvManager uses it to split the header from the
     * body.
     */
    public static final int HEADER_LENGTH = 13;

    /**
     * Fields start at 0 rather than null, since encodeHeader needs a value for each one.
     */
    @TlvHeaderField(index = 1) private Short length = 0;

    @TlvHeaderField(index = 2) private Byte msgType = 0;

    @TlvHeaderField(index = 3) private Short msgCode = 0;

    @TlvHeaderField(index = 4) private Long msgId = 0L;

    public int getLength() {
        // A stored short of -1 reads back as 65535.
        return length & 0xFFFF;
    }

    public void setLength(int length) {
        // Only the low 16 bits are kept: 65536 + 33 reads back as 33.
        this.length = (short) length;
    }

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }

    public Integer getMsgCode() {
        return msgCode & 0xFFFF;
    }

    public void setMsgCode(int msgCode) {
        // Like length, codes up to 65535 round-trip through the signed short.
        this.msgCode = (short) msgCode;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }
}
