/*
 * Holds one finished recording's result, filled by VoiceRecordTask in onStop and passed to
 * onFinish.
 */
package com.quadatra.voice.lib.model;

/**
 * A finished recording: the .amr file, its duration in seconds, the url it was uploaded to,
 * the recognised text, the gender (1 male, 2 female, -1 unknown) and the caller's ext1.
 */
public class VoiceFileInfo {

    private String filePath;
    /**
     * Seconds as a float; 16000 samples at 8000 Hz give 2.0.
     */
    private float duration;
    /**
     * Null unless the mode uploads the file.
     */
    private String url;
    /**
     * Null unless the mode is 3.
     */
    private String text;
    /**
     * Defaults to 0 until set; VoiceRecordTask always sets it to 1, 2 or -1.
     */
    private int gender;
    private String ext1;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }
}
