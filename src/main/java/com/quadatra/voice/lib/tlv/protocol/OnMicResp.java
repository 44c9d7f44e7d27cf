/*
 * Mic reply, message code 22, returning the mic type first under tag 1, then the result and text.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

@TlvMsg(msgCode = 22)
public class OnMicResp extends TlvSignal {

    /**
     * Because micType takes tag 1, result is tag 2 and msg is tag 3 here, unlike the other
     * replies. Code that reads the result by tag number cannot treat all replies alike.
     */
    @TlvBodyField(tag = 1)
    private Byte micType;

    @TlvBodyField(tag = 2)
    private Integer result;

    @TlvBodyField(tag = 3)
    private String msg;

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
