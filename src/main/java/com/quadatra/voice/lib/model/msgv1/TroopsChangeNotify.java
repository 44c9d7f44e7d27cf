/*
 * Notice, id 24, that the room's members changed. It carries changeType, the member's id and
 * UserInfo, and the troopsId.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 24: the room's members changed.
 */
public class TroopsChangeNotify extends BaseMessage {

    /**
     * All fields have setters only. The Integer changeType stays null if it is never set.
     */
    private Integer changeType;
    private UserInfo userInfo;
    private String userId;
    private String troopsId;

    public TroopsChangeNotify() {
        super(24);
    }

    public void setChangeType(Integer changeType) {
        this.changeType = changeType;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }
}
