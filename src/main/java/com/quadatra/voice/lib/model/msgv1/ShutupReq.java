/*
 * Mute request, id 36, whose type, target user, timeout and msgType can only be read.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 36: mute (or unmute) a member for timeout seconds.
 */
public class ShutupReq extends BaseMessage {

    /**
     * Every field is a wrapper or String, so a value not supplied reads as null, and timeout must
     * be checked before it is unboxed to an int.
     */
    private Integer type;
    private String targetUserId;
    private Integer timeout;
    private Integer msgType;

    public ShutupReq() {
        super(36);
    }

    public Integer getType() {
        return type;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public Integer getMsgType() {
        return msgType;
    }
}
