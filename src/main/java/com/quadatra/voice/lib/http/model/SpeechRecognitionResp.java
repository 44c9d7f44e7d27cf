package com.quadatra.voice.lib.http.model;

/**
 * The speech server's JSON reply: result 0 is success, text the recognised words.
 */
public class SpeechRecognitionResp {

    private int result;
    private String msg;
    private String text;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
