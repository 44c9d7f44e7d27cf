/*
 * STAND-IN (own code, loopback only): a plain stand-in of the vendor's V2 voice room server that
 * com.quadatra.voice.lib.control.VoiceServiceImpl talks to. It speaks the SDK's own V2 TLV format
 * (com.renvatec.tlv.TlvManager and the tlv.protocol classes).
 *
 * TCP (packets cut by their leading 2-byte length):
 *   LoginRoomReq (1)  -> LoginRoomResp (2) {0, udpHost 127.0.0.1, udpPort, sessionId}, and
 *                        LoginRoomNotify (7) to the others in the room
 *   OnMicReq (21)     -> OnMicResp (22) {the asked micType, 0}
 *   LogoutRoomReq (3) -> LogoutRoomResp (4) {0}, and LogoutRoomNotify (9) to the others (also when
 *                        a member's link closes without a logout)
 *   heartbeat (153)   -> HeartbeatResp (153) echoing the request's timestamp
 * UDP (one datagram, one packet):
 *   heartbeat (153, with the sessionId) -> HeartbeatResp echoing the timestamp; the sender's address
 *                        becomes the member's media address
 *   SendMessageReq (5, audio and text) -> relayed as it came to the other members of the room
 * Every decoded packet is kept in `received` for a reader to look at (a UDP heartbeat as HeartbeatReq).
 */
package stubs.room;

import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.renvatec.tlv.BaseTlvStore;
import com.renvatec.tlv.TlvCodec;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.config.LocalServerConfig;

public class RoomServer implements Closeable {

    /** Set to false to leave heartbeats unanswered. */
    public volatile boolean answerHeartbeats = true;
    /** Set to false to leave logins unanswered. */
    public volatile boolean answerLogins = true;
    public final List<TlvSignal> received = new CopyOnWriteArrayList<>();

    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final Map<String, Member> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger(1);
    /** HeartbeatReq has no msgCode of its own (an incoming 153 decodes as HeartbeatResp): read its sessionId here. */
    private final BaseTlvStore heartbeatStore = new BaseTlvStore(null, null);

    private static class Member {
        String sessionId, appId, roomId, userId;
        Socket socket;
        volatile SocketAddress media;
    }

    /** Starts both sockets on loopback and points the config's host and port at the TCP one. */
    public RoomServer(LocalServerConfig config) throws Exception {
        TlvManager.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
        heartbeatStore.addTypeMetaCache(HeartbeatReq.class);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(0, 50, loopback);
        udp = new DatagramSocket(0, loopback);
        config.host = loopback.getHostAddress();
        config.port = tcp.getLocalPort();
        thread("room-tcp", this::accept);
        thread("room-udp", this::receiveUdp);
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        try {
            while (true) {
                final Socket s = tcp.accept();
                thread("room-tcp-client", () -> serve(s));
            }
        } catch (IOException closed) {
            // server closed
        }
    }

    private void serve(Socket s) {
        Member member = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int length = in.readUnsignedShort();
                byte[] packet = new byte[length];
                packet[0] = (byte) (length >> 8);
                packet[1] = (byte) length;
                in.readFully(packet, 2, length - 2);
                TlvSignal signal = TlvManager.getInstance().decode(packet);
                if (signal == null) {
                    continue;
                }
                received.add(signal);
                switch (signal.getHeader().getMsgCode()) {
                    case 1:
                        if (answerLogins) {
                            member = login(s, (LoginRoomReq) signal);
                        }
                        break;
                    case 21:
                        OnMicResp mic = new OnMicResp();
                        mic.setMicType(((OnMicReq) signal).getMicType());
                        mic.setResult(0);
                        mic.setMsg("ok");
                        send(s, answer(mic, 22, signal));
                        break;
                    case 3:
                        LogoutRoomResp logout = new LogoutRoomResp();
                        logout.setResult(0);
                        logout.setMsg("ok");
                        send(s, answer(logout, 4, signal));
                        leave(member);
                        member = null;
                        break;
                    case 153:
                        if (answerHeartbeats) {
                            send(s, heartbeat((HeartbeatResp) signal));
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException closed) {
            leave(member);
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private Member login(Socket s, LoginRoomReq req) throws IOException {
        Member member = new Member();
        member.sessionId = String.valueOf(nextSession.getAndIncrement());
        member.appId = req.getAppId();
        member.roomId = req.getRoomId();
        member.userId = req.getUserId();
        member.socket = s;
        LoginRoomResp resp = new LoginRoomResp();
        resp.setResult(0);
        resp.setMsg("ok");
        resp.setUdpHost(udp.getLocalAddress().getHostAddress());
        resp.setUdpPort(udp.getLocalPort());
        resp.setSessionId(member.sessionId);
        send(s, answer(resp, 2, req));
        LoginRoomNotify notify = new LoginRoomNotify();
        notify.setType(1);
        notify.setAppId(member.appId);
        notify.setRoomId(member.roomId);
        notify.setUserId(member.userId);
        toOthers(member, notify, 7);
        sessions.put(member.sessionId, member);
        return member;
    }

    private void leave(Member member) {
        if (member == null || sessions.remove(member.sessionId) == null) {
            return;
        }
        LogoutRoomNotify notify = new LogoutRoomNotify();
        notify.setAppId(member.appId);
        notify.setRoomId(member.roomId);
        notify.setUserId(member.userId);
        toOthers(member, notify, 9);
    }

    private void toOthers(Member from, TlvSignal signal, int code) {
        for (Member other : sessions.values()) {
            if (other != from && other.roomId.equals(from.roomId)) {
                try {
                    send(other.socket, answer(signal, code, null));
                } catch (IOException gone) {
                    // its own reader ends that member
                }
            }
        }
    }

    /** The answer carries the request's msgId; a notify gets a new one. */
    private static TlvSignal answer(TlvSignal signal, int code, TlvSignal request) {
        TlvAccessHeader header = TlvManager.getInstance().buildHeader(code);
        header.setMsgType((byte) 0);
        if (request != null) {
            header.setMsgId(request.getHeader().getMsgId());
        }
        signal.setHeader(header);
        return signal;
    }

    private static HeartbeatResp heartbeat(HeartbeatResp request) {
        HeartbeatResp resp = new HeartbeatResp();
        resp.setTimestamp(request.getTimestamp());
        answer(resp, 153, request).getHeader().setMsgType(request.getHeader().getMsgType());
        return resp;
    }

    private static void send(Socket s, TlvSignal signal) throws IOException {
        byte[] bytes = TlvManager.getInstance().encodeData(signal);
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    private void receiveUdp() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] data = Arrays.copyOf(buffer, packet.getLength());
                TlvSignal signal = TlvManager.getInstance().decode(data);
                if (signal == null) {
                    continue;
                }
                if (signal.getHeader().getMsgCode() == 153) {
                    HeartbeatReq beat = TlvCodec.decodeBody(Arrays.copyOfRange(data, TlvAccessHeader.HEADER_LENGTH, data.length),
                            HeartbeatReq.class, heartbeatStore.getTlvFieldMeta(HeartbeatReq.class), heartbeatStore);
                    beat.setHeader(signal.getHeader());
                    received.add(beat);
                    Member member = beat.getSessionId() == null ? null : sessions.get(beat.getSessionId());
                    if (member != null && answerHeartbeats) {
                        member.media = packet.getSocketAddress();
                        byte[] reply = TlvManager.getInstance().encodeData(heartbeat((HeartbeatResp) signal));
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } else if (signal.getHeader().getMsgCode() == 5) {
                    received.add(signal);
                    relay((SendMessageReq) signal, data, packet.getSocketAddress());
                }
            } catch (Exception e) {
                // a closed socket ends the loop; a bad packet is skipped
            }
        }
    }

    private void relay(SendMessageReq message, byte[] data, SocketAddress from) throws IOException {
        for (Member member : sessions.values()) {
            if (!member.roomId.equals(message.getRoomId())) {
                continue;
            }
            if (member.userId.equals(message.getUserId())) {
                member.media = from;
            } else if (member.media != null) {
                udp.send(new DatagramPacket(data, data.length, member.media));
            }
        }
    }

    @Override
    public void close() {
        try {
            tcp.close();
        } catch (IOException ignored) {
            // already closed
        }
        udp.close();
        for (Member member : sessions.values()) {
            try {
                member.socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
