/*
 * Holds the ids for a logout request.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Message 3: leave the room.
 */
public class Logout extends BaseMessage {

    private String appId;
    private String roomId;
    private String userId;

    public Logout() {
        // Message id 3.
        super(3);
    }

    /**
     * appId has a setter but no getter.
     */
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
