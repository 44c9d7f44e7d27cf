/*
 * connect replaces any earlier socket, binds a new one on the caller's thread, and leaves fixing
 * the peer and the receive loop to a worker thread; as in the TCP link, the volatile socket field
 * marks the current link, and a worker whose socket was replaced exits without reporting. sendData
 * writes on the caller's thread, and only once the peer is fixed.
 */
package com.lib.commonlib.net.client;

import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.MLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * UDP link: one datagram is one packet, each way. connect() binds a local port and, on its own
 * thread, fixes the peer, reports 0 and receives. States as DefaultTcpClient: 0 ready, 5 connect
 * failed, 2 lost; disConnect reports nothing.
 */
public class DefaultUdpClient implements IConnect<NetMessage> {
    private ConnectionParam param;
    private IConnectCallBack callBack;
    private volatile DatagramSocket socket;

    @Override
    public boolean isConnected() {
        DatagramSocket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    @Override
    public void setConfigParam(ConnectionParam param) {
        this.param = param;
    }

    @Override
    public ConnectionParam getConnectionParam() {
        return param;
    }

    @Override
    public void setConnectCallBack(IConnectCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void connect() {
        disConnect();
        final DatagramSocket s;
        try {
            s = new DatagramSocket();
        } catch (IOException e) {
            MLog.e("udp socket fail", e);
            // Binding failed before any worker exists, so state 5 is reported here directly; the
            // earlier link was already closed by disConnect.
            report(5);
            return;
        }
        final ConnectionParam p = param;
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Connecting a datagram socket sends nothing; it fixes the peer address so
                    // send needs no destination and receive drops datagrams from other sources.
                    // The wider catch also turns unchecked exceptions from connect into state 5.
                    s.connect(new InetSocketAddress(p.getHost(), p.getPort()));
                } catch (Exception e) {
                    fail(s, 5, e);
                    return;
                }
                if (socket != s) {
                    return;
                }
                report(0);
                // One 65536-byte buffer holds any datagram and is reused; each message gets a copy
                // of just the received length, so later receives don't change messages already
                // handed out. Example: a 300-byte datagram yields a 300-byte NetMessage.
                byte[] buffer = new byte[65536];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        s.receive(packet);
                        if (callBack != null) {
                            callBack.onReceive(new NetMessage(Arrays.copyOfRange(buffer, 0, packet.getLength())));
                        }
                    }
                } catch (IOException e) {
                    fail(s, 2, e);
                }
            }
        }, "DefaultUdpClient").start();
    }

    @Override
    public synchronized void disConnect() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void sendData(NetMessage msg) {
        boolean ok = false;
        DatagramSocket s = socket;
        // Unlike the TCP link, a socket whose peer isn't fixed yet counts as down, so a send
        // between connect and state 0 reports failure.
        if (s != null && s.isConnected() && msg != null && msg.getBytes() != null) {
            try {
                s.send(new DatagramPacket(msg.getBytes(), msg.getBytes().length));
                ok = true;
            } catch (IOException e) {
                MLog.e("udp send fail", e);
            }
        }
        if (callBack != null) {
            callBack.onSend(ok, msg);
        }
    }

    private void fail(DatagramSocket s, int state, Exception e) {
        s.close();
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        MLog.e("udp " + (state == 5 ? "connect fail " : "connection lost ") + param.getHost() + ":" + param.getPort() + " " + e);
        report(state);
    }

    private void report(int state) {
        if (callBack != null) {
            callBack.onConnectionStatus(new ConnectionState(state));
        }
    }
}
