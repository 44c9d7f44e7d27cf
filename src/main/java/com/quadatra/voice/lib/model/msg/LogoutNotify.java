/*
 * Holds the ids of a user who left.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Message 21: a user left the room.
 */
public class LogoutNotify extends BaseMessage {

    private String appId;
    private String roomId;
    private String userId;

    public LogoutNotify() {
        // Message id 21 goes to BaseMessage.
        super(21);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoomId() {
        return roomId;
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
}
