/*
 * Holds the app, room and user ids of a user who joined.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Message 20: a user joined the room.
 */
public class LoginNotify extends BaseMessage {

    /**
     * An Integer, so it can stay null when unset; it has a setter but no getter.
     */
    private Integer type;
    private String appId;
    private String roomId;
    private String userId;

    public LoginNotify() {
        // Message id 20 goes to BaseMessage.
        super(20);
    }

    public void setType(Integer type) {
        this.type = type;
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
