/*
 * Adds the outcome of a request to a message: a numeric result and its text, shared by every reply
 * type.
 */
package com.quadatra.voice.lib.model.msg.base;

/**
 * A message received as a reply: result 0 is success, msg describes it.
 */
public class BaseRevMessage extends BaseMessage {

    /**
     * Primitive int, so a result that was never set reads 0, the same value as success.
     */
    private int result;
    private String msg;

    public BaseRevMessage(int messageId) {
        super(messageId);
    }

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
}
