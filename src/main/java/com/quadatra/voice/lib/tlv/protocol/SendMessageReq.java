/*
 * Room message over TLV, message code 5, used in both directions. It carries the sender's app,
 * room and user, a msgType choosing which parts are present, then text, raw body, voice url, three
 * ext strings and voice details. Tags 1 to 11 match by name the fields of the msg MultiMessage
 * model, so one can be copied into the other field by field. Tags 12 to 15 add sampleRate,
 * voiceEncodeType, timestemp and agvPower, which the model has no field for.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Sent and received over UDP (header msgType 5); msgType 0 in the body is audio.
 */
@TlvMsg(msgCode = 5)
public class SendMessageReq extends TlvSignal {

    /**
     * appId, roomId and userId take tags 1 to 3 in the same order as OnMicReq, not the appId,
     * userId, roomId order of LoginRoomReq.
     */
    @TlvBodyField(tag = 1)
    private String appId;

    @TlvBodyField(tag = 2)
    private String roomId;

    @TlvBodyField(tag = 3)
    private String userId;

    /**
     * A Byte, so it is null when unset. For example, type 3 means both textMsg under tag 5 and
     * voiceUrl under tag 7 are filled.
     */
    @TlvBodyField(tag = 4)
    private Byte msgType;

    @TlvBodyField(tag = 5)
    private String textMsg;

    /**
     * The setter stores the caller's array itself, so later changes to that array show up in this
     * message.
     */
    @TlvBodyField(tag = 6)
    private byte[] msgBody;

    @TlvBodyField(tag = 7)
    private String voiceUrl;

    @TlvBodyField(tag = 8)
    private String ext1;

    @TlvBodyField(tag = 9)
    private String ext2;

    @TlvBodyField(tag = 10)
    private String ext3;

    /**
     * Integer, so an absent duration stays null.
     */
    @TlvBodyField(tag = 11)
    private Integer voiceDuration;

    /**
     * Tags 12 to 15 are all wrappers or Strings, so each stays null unless set.
     */
    @TlvBodyField(tag = 12)
    private Integer sampleRate;

    @TlvBodyField(tag = 13)
    private Byte voiceEncodeType;

    @TlvBodyField(tag = 14)
    private Long timestemp;

    @TlvBodyField(tag = 15)
    private String agvPower;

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

    public String getTextMsg() {
        return textMsg;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public byte[] getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(byte[] msgBody) {
        this.msgBody = msgBody;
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

    public Integer getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Integer sampleRate) {
        this.sampleRate = sampleRate;
    }

    public Byte getVoiceEncodeType() {
        return voiceEncodeType;
    }

    public void setVoiceEncodeType(Byte voiceEncodeType) {
        this.voiceEncodeType = voiceEncodeType;
    }

    public Long getTimestemp() {
        return timestemp;
    }

    public void setTimestemp(Long timestemp) {
        this.timestemp = timestemp;
    }

    public String getAgvPower() {
        return agvPower;
    }

    public void setAgvPower(String agvPower) {
        this.agvPower = agvPower;
    }
}
