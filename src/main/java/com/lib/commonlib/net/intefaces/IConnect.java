/*
 * Common shape of the TCP and UDP links: set the param and callback, then connect; send results
 * and state changes come back through the callback rather than as return values.
 */
package com.lib.commonlib.net.intefaces;

import com.lib.commonlib.net.param.ConnectionParam;

/**
 * A link that sends T and reports to one IConnectCallBack.
 */
public interface IConnect<T> {

    boolean isConnected();

    void setConfigParam(ConnectionParam param);

    ConnectionParam getConnectionParam();

    void connect();

    void disConnect();

    void setConnectCallBack(IConnectCallBack callBack);

    void sendData(T data);
}
