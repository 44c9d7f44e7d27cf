/*
 * Notice, id 21, that a member changed mic state. It names the member both by userId and by a full
 * UserInfo.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 21: a member took or left the mic (actionType 1 / 0).
 */
public class MicStateNotify extends BaseMessage {

    /**
     * All three fields have setters only, so callers can fill the notice but cannot read it back
     * through this class. actionType stays null until it is set.
     */
    private Integer actionType;
    private String userId;
    private UserInfo userInfo;

    public MicStateNotify() {
        super(21);
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
