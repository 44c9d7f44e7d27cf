/*
 * Notice, id 20, of a member's state. It names the app, room, user and troopsId, with a state
 * code, a type and a text.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 20: a member's state changed.
 */
public class UserStateNotify extends BaseMessage {

    private String appId;
    private String roomId;
    private String userId;
    private String msg;
    /**
     * state and type are Integer, so either is null when not supplied. Every field in this class
     * has a setter only.
     */
    private Integer state;
    /**
     * troopsId is kept as its own field beside roomId.
     */
    private String troopsId;
    private Integer type;

    public UserStateNotify() {
        super(20);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
