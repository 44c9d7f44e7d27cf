/*
 * Holds the v1 header fields in wire order, indexed 1 to 4 for the header codec. The 16-bit fields
 * are stored as signed shorts and exposed as unsigned ints.
 */
package com.renvatec.tlv.v1;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.annotation.TlvHeaderField;

import java.io.Serializable;

/**
 * The 14-byte v1 header: length (2, header plus body) | moduleId (2) | msgCode (2) | messageId (8).
 * The two-byte fields are unsigned (module 46080 occurs); the length stands first, where the root
 * header has it too, so one TCP client cuts both.
 */
public class TlvAccessHeader implements Tlvable, Serializable {

    public static final int HEADER_LENGTH = 14;

    @TlvHeaderField(index = 1) private Short length = 0;

    @TlvHeaderField(index = 2) private Short moduleId = 0;

    @TlvHeaderField(index = 3) private Short msgCode = 0;

    @TlvHeaderField(index = 4) private Long messageId = 0L;

    public int getLength() {
        // Masking turns the stored signed short into 0..65535, so a stored -19456 reads back as
        // 46080.
        return length & 0xFFFF;
    }

    public void setLength(int length) {
        // The cast keeps only the low 16 bits, so values above 65535 wrap; the unsigned getters
        // undo the sign for 0..65535.
        this.length = (short) length;
    }

    public int getModuleId() {
        return moduleId & 0xFFFF;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = (short) moduleId;
    }

    public int getMsgCode() {
        return msgCode & 0xFFFF;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = (short) msgCode;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
