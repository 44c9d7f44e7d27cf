/*
 * A notice of a voice message: a Long yunvaId under tag 1 and raw bytes under tag 2, registered
 * under (46080, 4106).
 */
package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * msgCode chosen here; nothing in the tree names it.
 */
@TlvMsg(moduleId = 46080, msgCode = 4106)
public class VoiceMessageNotify extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Long yunvaId;

    /**
     * Sent as is behind its tag and length. The two-byte length field holds at most 65535, so that
     * is the largest value a receiver can read back.
     */
    @TlvBodyField(tag = 2)
    private byte[] msg;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }
}
