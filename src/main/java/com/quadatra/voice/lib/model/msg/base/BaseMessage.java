/*
 * Root of the message models. Each subclass constructor fixes the type id, and no method here
 * changes it afterwards; the serial number is set later to pair a reply with its request.
 */
package com.quadatra.voice.lib.model.msg.base;

/**
 * Base of every message the app sends or receives. messageId names the message type (1 Login,
 * 2 LoginRes...); messageSerialNum is the id of the request header that carried it, so a reply can
 * be matched to its request.
 */
public abstract class BaseMessage {

    private int messageId;
    /**
     * Zero until setMessageSerialNum is called.
     */
    private long messageSerialNum;

    public BaseMessage(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public long getMessageSerialNum() {
        return messageSerialNum;
    }

    public void setMessageSerialNum(long messageSerialNum) {
        this.messageSerialNum = messageSerialNum;
    }
}
