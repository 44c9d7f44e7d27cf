/*
 * Mutable holder for one frame of audio and its metadata, generic in the type of the sample
 * container. Fields start at zero or null and are filled through setters; the two-argument
 * constructor sets only data and context. There is no locking, so pass an instance between threads
 * only through a queue or a similar handoff.
 */
package com.norletix.audio.model;

/**
 * 一帧音频数据：数据、所属用户(context)、时间戳、音量等级及编码信息
 */
public class AudioData<T> {
    /**
     * Kept by reference: setData and getData never copy the frame.
     */
    private T data;
    private String context;
    private long timeStamp;
    private int level;
    private float agvPower;
    private int sampleRate;
    private byte voiceEncodeType;
    private int num;
    private int channel;

    public AudioData() {
    }

    public AudioData(T data, String context) {
        this.data = data;
        this.context = context;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getAgvPower() {
        return agvPower;
    }

    public void setAgvPower(float agvPower) {
        this.agvPower = agvPower;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public byte getVoiceEncodeType() {
        return voiceEncodeType;
    }

    public void setVoiceEncodeType(byte voiceEncodeType) {
        this.voiceEncodeType = voiceEncodeType;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
