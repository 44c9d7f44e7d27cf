/*
 * Carries one notification to Unity. Every field is written through its setter and none has a
 * getter, so nothing in Java reads the values back. Which fields matter depends on msgType.
 */
package com.quadatra.udprealtime.u3d.api.mode;

/**
 * The JSON sent to Unity's onTextMessageNotify: a room message, or with msgType 0 a user's
 * volume (avgPower).
 */
public class UnityMessageNotity {

    private String appId;
    private String roomId;
    private String userId;
    /**
     * A byte, so values run from -128 to 127; 0 marks the volume case, which uses avgPower.
     */
    private byte msgType;
    private String msgBody;
    private String textMsg;
    private String voiceUrl;
    private String ext1;
    private String ext2;
    /**
     * Kept as text, not a number, so the sender formats the volume before setting it.
     */
    private String avgPower;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public void setAvgPower(String avgPower) {
        this.avgPower = avgPower;
    }
}
