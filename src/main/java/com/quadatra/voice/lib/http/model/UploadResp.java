/*
 * One piece's reply, with getters only.
 */
package com.quadatra.voice.lib.http.model;

/**
 * The upload server's JSON reply to a piece: result 0 is success; the last piece's reply
 * carries the url of the whole file.
 */
public class UploadResp {

    /**
     * Any nonzero value stops VoiceRecordTask.upload before it sends another piece.
     */
    private int result;
    private String msg;
    /**
     * VoiceRecordTask reads it only from the last piece's reply.
     */
    private String url;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }
}
