/*
 * Holds the app, room and user ids for a login request.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Message 1: log in to a room.
 */
public class Login extends BaseMessage {

    private String appId;
    private String roomId;
    private String userId;

    public Login() {
        // Passes message id 1 to BaseMessage; the no-argument constructor fixes the id.
        super(1);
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
