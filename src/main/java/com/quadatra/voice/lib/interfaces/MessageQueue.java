/*
 * Tracks requests that are waiting for their reply.
 */
package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Requests waiting for their reply, by message id: one not removed in time is handed to the
 * Listener as timed out.
 */
public interface MessageQueue {

    void start();

    void release();

    <Msg extends BaseMessage> void add(int msgId, Msg msg);

    void remove(int msgId);

    void clear();

    void setListener(Listener listener);

    interface Listener {
        <Msg extends BaseMessage> void onTimeout(int msgId, Msg msg);
    }
}
