/*
 * Reply to a v1 login, id 2. It carries the room's mic mode and leader on top of the inherited
 * result.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * V1 message 2: the result of a Login, with the room's mode and leader, and the user id and
 * password the login used.
 */
public class LoginRes extends BaseRevMessage {

    /**
     * leaderId and leaderMode are Long and Byte wrappers, so they stay null unless set. mode is a
     * primitive int and reads 0 until it is set.
     */
    private Long leaderId;
    private Byte leaderMode;
    private int mode;
    /**
     * password and userId have setters only: they are written into the reply and cannot be read
     * back through this class.
     */
    private String password;
    private String userId;

    public LoginRes() {
        super(2);
    }

    public Long getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(Long leaderId) {
        this.leaderId = leaderId;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
