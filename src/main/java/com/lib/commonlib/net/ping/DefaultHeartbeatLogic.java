/*
 * Heartbeat timer on an Android Handler. startHeartBeat posts a Runnable that reposts itself and
 * counts unanswered beats, notifyRes clears that count, and stopHeartBeat removes the pending
 * Runnable. The callback and the handler must both be set before startHeartBeat.
 */
package com.lib.commonlib.net.ping;

import android.os.Handler;

import com.lib.commonlib.net.intefaces.HeartBeatLogic;
import com.lib.commonlib.utils.MLog;

/**
 * Runs on the given handler: event 1 at once and every 10 s; when three heartbeats in a row got no
 * reply, event 0 instead (30 s after the last reply), and the heartbeat stops.
 */
public class DefaultHeartbeatLogic implements HeartBeatLogic {
    private static final long INTERVAL_MS = 10000;
    private static final int MAX_MISSED = 3;

    private Handler handler;
    private EventCallback callback;
    /**
     * volatile because notifyRes can run on a thread other than the handler thread that increments
     * this count.
     */
    private volatile int missed;

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            // Trace after a reset: the ticks at 0, 10 and 20 s raise missed to 1, 2 and 3 and send
            // event 1. The tick at 30 s sees 3, sends event 0 and does not repost itself.
            if (missed >= MAX_MISSED) {
                callback.onEvent(0);
                return;
            }
            missed++;
            callback.onEvent(1);
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    @Override
    public void setEventCallback(EventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void startHeartBeat() {
        if (handler == null) {
            MLog.e("heartbeat has no handler");
            return;
        }
        stopHeartBeat();
        missed = 0;
        handler.post(beat);
    }

    @Override
    public void stopHeartBeat() {
        if (handler != null) {
            handler.removeCallbacks(beat);
        }
    }

    @Override
    public void notifyRes() {
        missed = 0;
    }
}
