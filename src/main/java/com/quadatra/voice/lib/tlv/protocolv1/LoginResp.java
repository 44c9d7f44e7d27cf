/*
 * Holds five tagged body fields under module 46080, message code 4: an Integer result, a String
 * msg, a Long leaderId and two Byte mode values on tags 1 to 5 in field order. Every field is a
 * boxed type, so a value never set stays null and its getter returns null.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 4)
public class LoginResp extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Integer result;

    @TlvBodyField(tag = 2)
    private String msg;

    @TlvBodyField(tag = 3)
    private Long leaderId;

    /**
     * leaderMode and mode are Byte, so each can hold only -128 to 127, the same type
     * ModeChangeNotify and ModeSettingReq use for their fields of the same names.
     */
    @TlvBodyField(tag = 4)
    private Byte leaderMode;

    @TlvBodyField(tag = 5)
    private Byte mode;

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

    public Long getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(Long leaderId) {
        this.leaderId = leaderId;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }

    public Byte getMode() {
        return mode;
    }

    public void setMode(Byte mode) {
        this.mode = mode;
    }
}
