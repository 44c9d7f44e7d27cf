/*
 * Holds a Long yunvaId, a String actionType and a String userInfo on tags 1 to 3 under module
 * 46080, code 35.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * userInfo is a JSON string.
 */
@TlvMsg(moduleId = 46080, msgCode = 35)
public class MicStateNotify extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Long yunvaId;

    @TlvBodyField(tag = 2)
    private String actionType;

    /**
     * Kept as raw text; nothing in this class parses or checks it, so a malformed value is stored
     * and returned unchanged.
     */
    @TlvBodyField(tag = 3)
    private String userInfo;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
