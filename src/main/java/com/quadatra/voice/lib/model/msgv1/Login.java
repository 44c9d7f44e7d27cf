/*
 * Models the v1 login request: the room, the user id and password, and the game's own account.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 1: log in to a room (troop) as userId (the yunva id) with its password; with no
 * password a new user is registered. thirdUser names the game's own user.
 */
public class Login extends BaseMessage {

    /**
     * roomId and thirdUser have getters only, so no method in this class can assign them and they
     * stay null unless filled from outside.
     */
    private String roomId;
    /**
     * userId and password can be both set and read.
     */
    private String userId;
    private String password;
    private ThirdUser thirdUser;

    public Login() {
        super(1);
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ThirdUser getThirdUser() {
        return thirdUser;
    }
}
