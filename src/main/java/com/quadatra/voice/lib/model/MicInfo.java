/*
 * Carries one user's mic entry; only userId can be read back.
 */
package com.quadatra.voice.lib.model;

/**
 * A user heard on the mic (micStatus 1).
 */
public class MicInfo {

    private String userId;
    private String roomId;
    /**
     * No getter exists; it is set through setMicStatus.
     */
    private int micStatus;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setMicStatus(int micStatus) {
        this.micStatus = micStatus;
    }
}
