/*
 * Holds yunvaId, troopsId, type, state and msg on tags 1 to 5 under module 46080, code 19. Every
 * field is boxed, so each one not set stays null.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 19)
public class UserStateNotify extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Long yunvaId;

    @TlvBodyField(tag = 2)
    private String troopsId;

    /**
     * type and state are separate Integers; nothing here ties one to the other or limits their
     * values, so any pair is accepted.
     */
    @TlvBodyField(tag = 3)
    private Integer type;

    @TlvBodyField(tag = 4)
    private Integer state;

    @TlvBodyField(tag = 5)
    private String msg;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
