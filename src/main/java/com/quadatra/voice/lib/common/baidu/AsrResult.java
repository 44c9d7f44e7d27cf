/*
 * Holds one recogniser answer as plain fields, each with a getter and setter. err_no and err_msg
 * tell whether recognition worked; result carries the words.
 */
package com.quadatra.voice.lib.common.baidu;

/**
 * One answer of the streaming recogniser (BaiduAsrV2Impl): the request id, err_no ("0" when
 * recognised) with err_msg, and the recognised words of a final result.
 */
public class AsrResult {
    private String id;
    /**
     * A String, so a success check compares it with the text "0", not the number.
     */
    private String err_no;
    private String err_msg;
    /**
     * Holds the word list; it may be null when the answer is not a final result.
     */
    private Result result;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getErr_no() {
        return err_no;
    }
    public void setErr_no(String err_no) {
        this.err_no = err_no;
    }
    public String getErr_msg() {
        return err_msg;
    }
    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }
    public Result getResult() {
        return result;
    }
    public void setResult(Result result) {
        this.result = result;
    }
}
