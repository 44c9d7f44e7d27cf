/*
 * Holds a String troopsId on tag 1 and a Long yunvaId on tag 2 under module 46080, code 25, both
 * null until set.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 25)
public class GetTroopsListReq extends TlvSignal {

    @TlvBodyField(tag = 1)
    private String troopsId;

    @TlvBodyField(tag = 2)
    private Long yunvaId;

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
}
