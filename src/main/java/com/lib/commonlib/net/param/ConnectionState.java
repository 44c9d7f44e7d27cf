/*
 * Wraps one connection state code; callers read and write the public field directly.
 */
package com.lib.commonlib.net.param;

/**
 * 0 connected, 2 connection lost, 5 connect failed, 8 heartbeat timeout (set by the connections).
 */
public class ConnectionState {
    public int connectionState;

    public ConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}
