/*
 * A request carrying a voice message: troopsId (tag 1), a Long yunvaId (tag 2), raw bytes (tag 3)
 * and an expand string (tag 4), registered under (46080, 4103).
 */
package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 4103)
public class VoiceMessageReq extends TlvSignal {

    @TlvBodyField(tag = 1)
    private String troopsId;

    @TlvBodyField(tag = 2)
    private Long yunvaId;

    /**
     * A decoded array is its own copy of the body slice made by TlvCodec, not a view into the
     * received packet.
     */
    @TlvBodyField(tag = 3)
    private byte[] msg;

    @TlvBodyField(tag = 4)
    private String expand;

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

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

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
