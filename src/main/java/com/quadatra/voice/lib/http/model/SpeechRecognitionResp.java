/*
 * The speech server's reply, with getters only and no setters.
 */
package com.quadatra.voice.lib.http.model;

/**
 * The speech server's JSON reply: result 0 is success, text the recognised words.
 */
public class SpeechRecognitionResp {

    /**
     * Any nonzero value makes VoiceRecordTask.recognize throw with msg as the message.
     */
    private int result;
    private String msg;
    private String text;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getText() {
        return text;
    }
}
