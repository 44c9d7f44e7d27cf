/*
 * Holds a request to go on or off the mic.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Message 5: mic up (micType 1) or down (0).
 */
public class MicReq extends BaseMessage {

    private String appId;
    private String roomId;
    private String userId;
    /**
     * A byte: 1 means up and 0 means down, and it defaults to 0 until set.
     */
    private byte micType;

    public MicReq() {
        super(5);
    }

    /**
     * appId and roomId have setters but no getters.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public byte getMicType() {
        return micType;
    }

    public void setMicType(byte micType) {
        this.micType = micType;
    }
}
