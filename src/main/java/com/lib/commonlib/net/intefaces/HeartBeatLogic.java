/*
 * A link sets the Handler and EventCallback, starts and stops the timer, and calls notifyRes for
 * each reply; the timer answers through the event codes alone.
 */
package com.lib.commonlib.net.intefaces;

import android.os.Handler;

/**
 * Keeps a link's heartbeat: asks for a heartbeat now and then and reports when replies stop.
 */
public interface HeartBeatLogic {

    interface EventCallback {
        /**
         * 1: send a heartbeat now; 0: no reply in time (the heartbeat has stopped).
         */
        void onEvent(int event);
    }

    void setEventCallback(EventCallback callback);

    void setHandler(Handler handler);

    void startHeartBeat();

    void stopHeartBeat();

    /**
     * A reply came.
     */
    void notifyRes();
}
