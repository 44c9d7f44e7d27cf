/*
 * Notice, id 38, carrying the same four values as a mute request: the target, timeout, type and
 * msgType.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 38: a member was muted or unmuted.
 */
public class ShutupNotify extends BaseMessage {

    /**
     * All fields are Integer or String with setters only. Each stays null unless set, and none can
     * be read back through this class.
     */
    private Integer msgType;
    private String targetUserId;
    private Integer timeout;
    private Integer type;

    public ShutupNotify() {
        super(38);
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
