/*
 * Request, id 22, to change the room's mic mode, with leaderMode alongside the mode itself.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 22: set the room's mic mode (0 free, 1 not free, 2 leader).
 */
public class ModeSettingReq extends BaseMessage {

    /**
     * micMode has only a getter and is a primitive int, so it reads 0, the free mode, until it is
     * assigned.
     */
    private int micMode;
    private Byte leaderMode;

    public ModeSettingReq() {
        super(22);
    }

    public int getMicMode() {
        return micMode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }
}
