/*
 * Times out pending messages: add posts each one to a Handler with a 10-second delay, and unless
 * remove or clear cancels it first, handleMessage passes its id and message to the listener's
 * onTimeout. start must run first, because add, remove and clear do nothing while the handler is
 * null. release only clears pending messages.
 */
package com.quadatra.voice.lib.common;

import android.os.Handler;
import android.os.Message;

import com.quadatra.voice.lib.interfaces.MessageQueue;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.lib.commonlib.CommonLib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DelayedMessageHandler implements  Handler.Callback, MessageQueue {

    /**
     * 消息超时时间（毫秒），超时后回调 listener
     */
    private int delayMillis = 1000 * 10;
    private Handler handler;
    /**
     * Maps each id to itself; only the keys are used, so that clear can cancel every id still
     * queued.
     */
    private Map<Integer, Integer> pendingIds = new ConcurrentHashMap<>();

    private Listener listener;

    @Override
    public void start() {
        if (this.handler == null) {
            this.handler = new Handler(CommonLib.getInstance().getBackLooper(), this);
        }
    }

    @Override
    public void release() {
        clear();
    }

    @Override
    public <Msg extends BaseMessage> void add(int msgId, Msg msg) {
        if (this.handler != null) {
            pendingIds.put(msgId, msgId);
            // The id becomes the message's what, which removeMessages matches, so adding one id
            // twice queues two timeouts and one remove cancels both.
            Message handlerMessage = handler.obtainMessage(msgId, msgId, msg.getMessageId(), msg);
            this.handler.sendMessageDelayed(handlerMessage, delayMillis);
        }
    }

    @Override
    public void remove(int msgId) {
        if (this.handler != null) {
            pendingIds.remove(msgId);
            this.handler.removeMessages(msgId);
        }
    }

    @Override
    public void clear() {
        if (this.handler != null) {
            for (Map.Entry<Integer, Integer> entity :
                    pendingIds.entrySet()) {
                handler.removeMessages(entity.getKey());
            }
            pendingIds.clear();
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (listener != null) {
            listener.onTimeout(msg.what, (BaseMessage) msg.obj);
        }
        return true;
    }

}
