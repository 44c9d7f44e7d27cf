/*
 * Holds one room message of id 18 as plain fields: who sent it (appId, roomId, userId), which
 * parts it carries according to msgType, and the text, voice url, raw body and voice duration
 * themselves. Every field is a reference or a nullable wrapper, so a part that was never set stays
 * null instead of defaulting to zero. The eleven fields match by name the first eleven tagged
 * fields of SendMessageReq.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Message 18: a room message; msgType 1 text, 2 voice url, 3 both.
 */
public class MultiMessage extends BaseMessage {

    private String appId;
    private String roomId;
    private String userId;
    /**
     * Byte rather than byte, so a message whose type was never set is null and can be told apart
     * from type 0.
     */
    private Byte msgType;
    /**
     * The getter and setter hand out the same array, so changing that array afterwards changes
     * this message.
     */
    private byte[] msgBody;
    private String textMsg;
    private String voiceUrl;
    private String ext1;
    private String ext2;
    private String ext3;
    /**
     * Integer, so an absent duration stays null and must be checked before unboxing.
     */
    private Integer voiceDuration;

    public MultiMessage() {
        super(18);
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

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }

    public byte[] getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(byte[] msgBody) {
        this.msgBody = msgBody;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public String getExt3() {
        return ext3;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public Integer getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(Integer voiceDuration) {
        this.voiceDuration = voiceDuration;
    }
}
