/*
 * Receives MessageDispatch's four result kinds, always on the main thread.
 */
package com.lib.commonlib.dispatch;

public interface MessageCallback {

    void onStatus(int status, Object info);

    void onError(int code, Object info);

    void onMessage(int id, Object message);

    void onSend(boolean success, int id, Object message);
}
