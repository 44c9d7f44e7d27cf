/*
 * Listener that a connection drives, generic in the data type: it receives incoming data, the
 * outcome of each send and link state changes.
 */
package com.lib.commonlib.net.intefaces;

import com.lib.commonlib.net.param.ConnectionState;

public interface IConnectCallBack<T> {

    void onReceive(T data);

    /**
     * Called once per sendData, before it returns.
     */
    void onSend(boolean result, T data);

    void onConnectionStatus(ConnectionState state);
}
