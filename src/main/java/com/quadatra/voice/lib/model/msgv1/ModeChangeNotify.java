/*
 * Notice, id 25, of the room's new mic mode, carrying the leader's id and nickname along with mode
 * and leaderMode.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 25: the room's mic mode changed; with leaderMode 1, userId is the leader.
 */
public class ModeChangeNotify extends BaseMessage {

    /**
     * leaderMode is a Byte and is null when unset, while mode is a primitive int that reads 0
     * until set.
     */
    private Byte leaderMode;
    private int mode;
    /**
     * nickname has a setter only; it can be put on the notice but not read back through this
     * class.
     */
    private String nickname;
    private String userId;

    public ModeChangeNotify() {
        super(25);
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

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
