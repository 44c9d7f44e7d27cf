package com.quadatra.voice.lib.http.model;

/**
 * The upload server's JSON reply to a piece: result 0 is success; the last piece's reply
 * carries the url of the whole file.
 */
public class UploadResp {

    private int result;
    private String msg;
    private String url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
