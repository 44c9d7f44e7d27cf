/*
 * v1 form of the room message, id 18. Unlike the msg version, it has no appId, ext1, raw body or
 * duration.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 18: a room message; msgType 1 text, 2 voice url, 3 both.
 */
public class MultiMessage extends BaseMessage {

    /**
     * Primitive byte, so an unset type reads 0, which is none of the listed types 1 to 3.
     */
    private byte msgType;
    /**
     * roomId, userId and ext2 can only be set and ext3 can only be read, so each field can be
     * written or read on only one side.
     */
    private String roomId;
    private String userId;
    private String textMsg;
    private String voiceUrl;
    private String ext2;
    private String ext3;

    public MultiMessage() {
        super(18);
    }

    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public String getExt3() {
        return ext3;
    }
}
