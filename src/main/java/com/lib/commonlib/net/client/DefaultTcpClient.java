/*
 * connect replaces any earlier socket and starts one thread that connects and then reads for that
 * socket's whole life, so all onReceive and state calls come from that thread while sendData
 * writes on the caller's. The volatile socket field marks the current link: a thread whose socket
 * was replaced by disConnect or a newer connect exits without reporting, which keeps stale
 * failures from reaching the callback.
 */
package com.lib.commonlib.net.client;

import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.MLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link. connect() works on its own thread, which then cuts the stream into whole packets:
 * each starts with its total length as 2 unsigned big-endian bytes (the v1 and the V2 TLV
 * header both begin so), and each packet reaches onReceive as one NetMessage.
 * States: 0 connected, 5 connect failed, 2 connection lost; disConnect reports nothing.
 */
public class DefaultTcpClient implements IConnect<NetMessage> {
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private ConnectionParam param;
    private IConnectCallBack callBack;
    private volatile Socket socket;

    @Override
    public boolean isConnected() {
        Socket s = socket;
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
        // Closing the old socket first makes its reader thread fail, and fail then sees the field
        // changed and stays silent.
        disConnect();
        final Socket s = new Socket();
        // Read once here, so a later setConfigParam affects only the next connect.
        final ConnectionParam p = param;
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(p.getHost(), p.getPort()), CONNECT_TIMEOUT_MS);
                } catch (IOException e) {
                    fail(s, 5, e);
                    return;
                }
                // Catches a disConnect that landed just after the connect succeeded, so no
                // connected state is reported for a socket already dropped.
                if (socket != s) {
                    return;
                }
                report(0);
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                    while (true) {
                        int length = in.readUnsignedShort();
                        // The length counts its own two bytes, so a value below 2 can't hold a
                        // header and ends the link as lost. Example: header 0x000A gives a 10-byte
                        // packet; the 2 header bytes are rebuilt into it and 8 more are read.
                        if (length < 2) {
                            throw new IOException("bad packet length " + length);
                        }
                        byte[] packet = new byte[length];
                        packet[0] = (byte) (length >> 8);
                        packet[1] = (byte) length;
                        // readFully waits until every byte has arrived, so a packet split across
                        // TCP segments is joined; end of stream throws EOFException, which is
                        // reported as state 2.
                        in.readFully(packet, 2, length - 2);
                        if (callBack != null) {
                            callBack.onReceive(new NetMessage(packet));
                        }
                    }
                } catch (IOException e) {
                    fail(s, 2, e);
                }
            }
        }, "DefaultTcpClient").start();
    }

    @Override
    public synchronized void disConnect() {
        Socket s = socket;
        socket = null;
        close(s);
    }

    /**
     * Writes the whole packet; onSend(false) when the link is down or the write fails.
     */
    @Override
    public void sendData(NetMessage msg) {
        boolean ok = false;
        Socket s = socket;
        if (s != null && msg != null && msg.getBytes() != null) {
            try {
                // Locking on the socket keeps writes from different threads from interleaving
                // inside one packet.
                synchronized (s) {
                    OutputStream out = s.getOutputStream();
                    out.write(msg.getBytes());
                    out.flush();
                }
                ok = true;
            } catch (IOException e) {
                MLog.e("tcp send fail", e);
            }
        }
        // onSend is called even when nothing was written, including for a null message.
        if (callBack != null) {
            callBack.onSend(ok, msg);
        }
    }

    /**
     * Reports the state only for the current socket, not for one disConnect or a later connect
     * closed.
     */
    private void fail(Socket s, int state, IOException e) {
        // Closes before the check, so a stale socket's resources are freed too.
        close(s);
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        MLog.e("tcp " + (state == 5 ? "connect fail " : "connection lost ") + param.getHost() + ":" + param.getPort() + " " + e);
        report(state);
    }

    private void report(int state) {
        if (callBack != null) {
            callBack.onConnectionStatus(new ConnectionState(state));
        }
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
