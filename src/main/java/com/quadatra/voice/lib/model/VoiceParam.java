/*
 * Holds the options QuadaTraLib.init reads. The Builder sets only env and streamType. version,
 * audioFormat and sampleSize are changed through setters on the VoiceParam itself. The defaults
 * are version 2, env 1, AMR and 8000 Hz.
 */
package com.quadatra.voice.lib.model;

import android.media.AudioManager;

/**
 * Settings for QuadaTraLib.init, built with create()...builder() or read from JSON.
 * version 2 picks the room service (control.VoiceServiceImpl), 1 the legacy one
 * (bridge.LegacyVoiceService); env 0 the test servers, 1 the release servers, any other value
 * keeps the ServerConfigManager delegate already set. audioFormat follows AudioParam (1 AMR,
 * 0 Opus), sampleSize is in Hz, streamType an AudioManager stream.
 */
public class VoiceParam {

    private int version = 2;
    private int env = 1;
    /**
     * A byte, matching how the audio format is passed; 1 is the default.
     */
    private byte audioFormat = 1;
    private int sampleSize = 8000;
    /**
     * Defaults to the music stream; it can be changed only through the Builder.
     */
    private int streamType = AudioManager.STREAM_MUSIC;

    public static Builder create() {
        return new Builder();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getEnv() {
        return env;
    }

    public byte getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(byte audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public int getStreamType() {
        return streamType;
    }

    public static class Builder {
        private VoiceParam param = new VoiceParam();

        public Builder setEnv(int env) {
            param.env = env;
            return this;
        }

        public Builder setStreamType(int streamType) {
            param.streamType = streamType;
            return this;
        }

        /**
         * Returns the same instance each time, so later Builder calls change the param already
         * returned.
         */
        public VoiceParam builder() {
            return param;
        }
    }
}
