/*
 * Tests two TCP clients over a real loopback socket, with the test playing server.
 * DefaultTcpClient must cut a byte stream into whole TLV packets however the writes fall.
 * SessionConnection must report state 8 when its heartbeat gets no valid reply. Each test first
 * registers message classes with the matching TLV manager so packets can be decoded. The test
 * accepts the client's connection on a free port and writes bytes or feeds messages to it
 * directly.
 */
package com.quadatra.voice.lib.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.v1.TlvManagerV1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TlvConnectionTest {

    private static ConnectionParam tcp(ServerSocket server) {
        // Port 0 bound by the caller's ServerSocket gives a free port, which the client reaches on
        // loopback.
        return ConnectionParam.create().setAddress("127.0.0.1", server.getLocalPort()).setType("TCP").build();
    }

    private static byte[] packet(String text) {
        TextMessageNotify notify = new TextMessageNotify();
        notify.setText(text);
        // All packets share one header, so their sizes differ only by text length.
        notify.setHeader(TlvManagerV1.getInstance().buildHeader(4105, 46080));
        return TlvManagerV1.getInstance().encodeData(notify);
    }

    @Test
    public void tcpClientCutsTheStreamIntoWholePackets() throws Exception {
        // Must come before decode below, which needs the registered message classes.
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
        final BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        DefaultTcpClient client = new DefaultTcpClient();
        try (ServerSocket server = new ServerSocket(0)) {
            client.setConfigParam(tcp(server));
            client.setConnectCallBack(new IConnectCallBack() {
                public void onReceive(Object data) { got.add(((NetMessage) data).getBytes()); }
                public void onSend(boolean ok, Object data) { }
                public void onConnectionStatus(ConnectionState state) { }
            });
            client.connect();
            byte[] a = packet("a"), b = packet("bb"), c = packet("ccc");
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                byte[] ab = new byte[a.length + b.length];
                System.arraycopy(a, 0, ab, 0, a.length);
                System.arraycopy(b, 0, ab, a.length, b.length);
                // a and b share one write, so the client must split them; c arrives as 5 bytes, a
                // 100 ms pause and the rest, so a partial packet must be held across reads.
                out.write(ab);
                out.write(c, 0, 5);
                out.flush();
                Thread.sleep(100);
                out.write(c, 5, c.length - 5);
                out.flush();
                // poll gives null after 5 s, which fails the array comparison.
                assertArrayEquals(a, got.poll(5, TimeUnit.SECONDS));
                assertArrayEquals(b, got.poll(5, TimeUnit.SECONDS));
                assertArrayEquals(c, got.poll(5, TimeUnit.SECONDS));
                assertEquals("ccc", ((TextMessageNotify) TlvManagerV1.getInstance().decode(c)).getText());
            }
        } finally {
            client.disConnect();
        }
    }

    @Test
    public void unansweredHeartbeatReportsState8() throws Exception {
        TlvManager.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
        final List<Integer> states = new CopyOnWriteArrayList<>();
        SessionConnection connection = new SessionConnection();
        try (ServerSocket server = new ServerSocket(0)) {
            // The handler is on the main looper, so heartbeat work runs only when the test idles
            // it.
            connection.setHandler(new Handler(Looper.getMainLooper()));
            connection.setConfigParam(tcp(server));
            connection.setConnectCallBack(new IConnectCallBack() {
                public void onReceive(Object data) { }
                public void onSend(boolean ok, Object data) { }
                public void onConnectionStatus(ConnectionState state) { states.add(state.connectionState); }
            });
            connection.connect();
            try (Socket peer = server.accept()) {
                // Waits up to 100 × 20 ms = 2 s for the connect before starting the heartbeat.
                for (int i = 0; i < 100 && !connection.isConnected(); i++) {
                    Thread.sleep(20);
                }
                connection.startHeartbeat();
                shadowOf(Looper.getMainLooper()).idle();
                // a reply that does not echo the request's timestamp does not count
                HeartbeatResp stale = new HeartbeatResp();
                stale.setHeader(TlvManager.getInstance().buildHeader(153));
                // Fed straight to handleIncoming instead of through the socket.
                connection.handleIncoming(new NetMessage(TlvManager.getInstance().encodeData(stale)));
                // Advances the main looper's clock 30 s so the heartbeat timeouts fire without
                // real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
                // The first state reported is 0; state 8 must show up later in the list.
                assertEquals(0, (int) states.get(0));
                assertTrue(states.toString(), states.contains(8));
            }
        } finally {
            // Disconnects even when an assert fails, so the client's threads and socket end.
            connection.disConnect();
        }
    }
}
