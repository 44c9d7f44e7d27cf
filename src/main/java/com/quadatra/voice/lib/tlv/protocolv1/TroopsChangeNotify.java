/*
 * Holds a Long yunvaId, a String troopsId, an Integer changeType and a String userInfo on tags 1
 * to 4 under module 46080, code 33.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * userInfo is a JSON string.
 */
@TlvMsg(moduleId = 46080, msgCode = 33)
public class TroopsChangeNotify extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Long yunvaId;

    @TlvBodyField(tag = 2)
    private String troopsId;

    /**
     * changeType is an Integer with no allowed set of values checked here, so any number, or null,
     * is stored as given.
     */
    @TlvBodyField(tag = 3)
    private Integer changeType;

    /**
     * Nothing in this class parses userInfo, so a malformed value is stored and returned
     * unchanged.
     */
    @TlvBodyField(tag = 4)
    private String userInfo;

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

    public Integer getChangeType() {
        return changeType;
    }

    public void setChangeType(Integer changeType) {
        this.changeType = changeType;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
