/*
 * STAND-IN (own code, loopback only): a plain stand-in of the vendor's V1 voice room server, the TCP
 * side (module 46080) that com.quadatra.voice.lib.connection.TlvV1Connection talks to after the index
 * server (IndexServer) handed out its address. It is not the real server. TLV v1 frames both ways
 * (the project's own codec). It answers heartbeat, login (checks the troops token IndexServer issued),
 * logout, mic, text, member list, mode setting and shutup, relays voice and text to the other members
 * of the troop and sends the notifies:
 *   login/logout/lost link -> TroopsChangeNotify (changeType 1 joined, 2 left) and UserStateNotify
 *   (type 1, state 1 online, 0 offline) to the others; mic -> MicStateNotify to the others;
 *   mode setting -> ModeChangeNotify to all; shutup -> ShutupNotify to all.
 * Rules: in leader mode (leaderMode 1) only the leader gets the mic; voice is relayed only from a
 * member whose mic is on; a member shut up (type 1, for timeout seconds; type 0 lifts it) has texts
 * refused and voice dropped.
 */
package stubs.legacy;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.model.msgv1.UserMicInfo;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicReq;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingResp;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupReq;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupResp;
import com.quadatra.voice.lib.tlv.protocolv1.TroopsChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.UserStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageResp;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TroopsServer {

    private static class Troop {
        final String token = UUID.randomUUID().toString();
        byte mode;
        byte leaderMode;
        Long leaderId;
    }

    private static class Member {
        final Socket socket;
        Long yunvaId;
        String troopsId;
        String userInfo;
        boolean micOn;
        long shutUntil;

        Member(Socket socket) {
            this.socket = socket;
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, Troop> troops = new ConcurrentHashMap<>();
    private final List<Member> members = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> received = new ConcurrentHashMap<>();

    public TroopsServer() throws IOException {
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "TroopsServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The token a member must bring to log in to the troop; IndexServer hands it out with the address. */
    public String token(String troopsId) {
        return troops.computeIfAbsent(troopsId, id -> new Troop()).token;
    }

    /** How many requests of this class (simple name, e.g. "VoiceMessageReq") arrived. */
    public int count(String request) {
        AtomicInteger n = received.get(request);
        return n == null ? 0 : n.get();
    }

    /** How many links are open. */
    public int links() {
        return members.size();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Member m : members) {
            m.socket.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Member m = new Member(serverSocket.accept());
                members.add(m);
                Thread t = new Thread(() -> read(m), "TroopsServer member");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Member m) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(m.socket.getInputStream()));
            while (true) {
                int length = in.readUnsignedShort();
                byte[] packet = new byte[length];
                packet[0] = (byte) (length >> 8);
                packet[1] = (byte) length;
                in.readFully(packet, 2, length - 2);
                TlvSignal signal = TlvManagerV1.getInstance().decode(packet);
                if (signal != null) {
                    received.computeIfAbsent(signal.getClass().getSimpleName(), k -> new AtomicInteger()).incrementAndGet();
                    synchronized (this) {
                        handle(m, signal);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                leave(m);
                members.remove(m);
            }
        }
    }

    private void handle(Member m, TlvSignal signal) {
        long id = signal.getHeader().getMessageId();
        if (signal instanceof HeartbeatReq) {
            send(m, new HeartbeatResp(), id);
        } else if (signal instanceof LoginReq) {
            login(m, (LoginReq) signal, id);
        } else if (m.troopsId == null) {
            return; // nothing else before login
        } else if (signal instanceof LogoutReq) {
            LogoutResp resp = new LogoutResp();
            resp.setResult(0);
            resp.setMsg("logout success");
            send(m, resp, id);
            leave(m);
        } else if (signal instanceof MicReq) {
            mic(m, (MicReq) signal, id);
        } else if (signal instanceof VoiceMessageReq) {
            VoiceMessageResp resp = new VoiceMessageResp();
            resp.setResult(0);
            send(m, resp, id);
            if (m.micOn && !shut(m)) {
                VoiceMessageNotify notify = new VoiceMessageNotify();
                notify.setYunvaId(m.yunvaId);
                notify.setMsg(((VoiceMessageReq) signal).getMsg());
                toOthers(m, notify);
            }
        } else if (signal instanceof TextMessageReq) {
            TextMessageReq req = (TextMessageReq) signal;
            TextMessageResp resp = new TextMessageResp();
            resp.setResult(shut(m) ? 3 : 0);
            resp.setMsg(shut(m) ? "you are shut up" : "send success");
            send(m, resp, id);
            if (!shut(m)) {
                TextMessageNotify notify = new TextMessageNotify();
                notify.setYunvaId(m.yunvaId);
                notify.setText(req.getText());
                notify.setRichText(req.getRichText());
                notify.setExpand(req.getExpand());
                toOthers(m, notify);
            }
        } else if (signal instanceof GetTroopsListReq) {
            List<String> users = new ArrayList<>();
            for (Member other : members) {
                if (m.troopsId.equals(other.troopsId)) {
                    UserMicInfo info = DataJsonTranslation.jsonToObject(other.userInfo, UserMicInfo.class);
                    info.setActionType(other.micOn ? "1" : "0");
                    users.add(DataJsonTranslation.objectToJson(info));
                }
            }
            GetTroopsListResp resp = new GetTroopsListResp();
            resp.setResult(0);
            resp.setMsg("ok");
            resp.setThirdUsers(users);
            send(m, resp, id);
        } else if (signal instanceof ModeSettingReq) {
            ModeSettingReq req = (ModeSettingReq) signal;
            Troop troop = troops.get(m.troopsId);
            troop.mode = req.getMode() == null ? 0 : req.getMode();
            troop.leaderMode = req.getLeaderMode() == null ? 0 : req.getLeaderMode();
            troop.leaderId = troop.leaderMode == 1 ? m.yunvaId : null;
            ModeSettingResp resp = new ModeSettingResp();
            resp.setResult(0);
            resp.setMsg("mode set");
            send(m, resp, id);
            ModeChangeNotify notify = new ModeChangeNotify();
            notify.setYunvaId(m.yunvaId);
            notify.setNickname(req.getNickname());
            notify.setMode(troop.mode);
            notify.setLeaderMode(troop.leaderMode);
            toOthers(m, notify);
            send(m, notify, 0);
        } else if (signal instanceof ShutupReq) {
            shutup(m, (ShutupReq) signal, id);
        }
    }

    private void login(Member m, LoginReq req, long id) {
        Troop troop = troops.get(String.valueOf(req.getTroopsId()));
        LoginResp resp = new LoginResp();
        if (troop == null || !troop.token.equals(req.getToken()) || req.getYunvaId() == null) {
            resp.setResult(1);
            resp.setMsg("troops token refused");
            send(m, resp, id);
            return;
        }
        m.yunvaId = req.getYunvaId();
        m.troopsId = req.getTroopsId();
        m.userInfo = req.getUserInfo();
        m.micOn = false;
        resp.setResult(0);
        resp.setMsg("login success");
        resp.setMode(troop.mode);
        resp.setLeaderMode(troop.leaderMode);
        resp.setLeaderId(troop.leaderId);
        send(m, resp, id);
        presence(m, 1);
    }

    private void leave(Member m) {
        if (m.troopsId != null) {
            presence(m, 0);
            m.troopsId = null;
            m.micOn = false;
        }
    }

    private void presence(Member m, int online) {
        TroopsChangeNotify change = new TroopsChangeNotify();
        change.setYunvaId(m.yunvaId);
        change.setTroopsId(m.troopsId);
        change.setChangeType(online == 1 ? 1 : 2);
        change.setUserInfo(m.userInfo);
        toOthers(m, change);
        UserStateNotify state = new UserStateNotify();
        state.setYunvaId(m.yunvaId);
        state.setTroopsId(m.troopsId);
        state.setType(1);
        state.setState(online);
        state.setMsg(online == 1 ? "online" : "offline");
        toOthers(m, state);
    }

    private void mic(Member m, MicReq req, long id) {
        Troop troop = troops.get(m.troopsId);
        boolean up = "1".equals(req.getActionType());
        MicResp resp = new MicResp();
        resp.setActionType(req.getActionType());
        if (up && troop.leaderMode == 1 && !m.yunvaId.equals(troop.leaderId)) {
            resp.setResult(2);
            resp.setMsg("only the leader may speak");
            send(m, resp, id);
            return;
        }
        m.micOn = up;
        resp.setResult(0);
        resp.setMsg(up ? "mic up" : "mic down");
        send(m, resp, id);
        MicStateNotify notify = new MicStateNotify();
        notify.setYunvaId(m.yunvaId);
        notify.setActionType(up ? "1" : "0");
        notify.setUserInfo(m.userInfo);
        toOthers(m, notify);
    }

    private void shutup(Member m, ShutupReq req, long id) {
        Member target = null;
        for (Member other : members) {
            if (m.troopsId.equals(other.troopsId) && other.yunvaId.equals(req.getTargetYunvaId())) {
                target = other;
            }
        }
        ShutupResp resp = new ShutupResp();
        if (target == null) {
            resp.setResult(4);
            resp.setMsg("no such member");
            send(m, resp, id);
            return;
        }
        boolean on = req.getType() != null && req.getType() == 1;
        int seconds = req.getTimeout() == null ? 0 : req.getTimeout();
        target.shutUntil = on ? System.currentTimeMillis() + seconds * 1000L : 0;
        resp.setResult(0);
        resp.setMsg(on ? "shut up" : "shutup lifted");
        send(m, resp, id);
        ShutupNotify notify = new ShutupNotify();
        notify.setType(req.getType());
        notify.setTargetYunvaId(req.getTargetYunvaId());
        notify.setTimeout(req.getTimeout());
        notify.setMsgType(req.getMsgType());
        toOthers(m, notify);
        send(m, notify, 0);
    }

    private static boolean shut(Member m) {
        return System.currentTimeMillis() < m.shutUntil;
    }

    private void toOthers(Member from, TlvSignal signal) {
        for (Member other : members) {
            if (other != from && other.troopsId != null && other.troopsId.equals(from.troopsId)) {
                send(other, signal, 0);
            }
        }
    }

    /** Replies carry the request's message id; notifies (id 0) take a new one. */
    private static void send(Member to, TlvSignal signal, long requestId) {
        TlvMsg codes = signal.getClass().getAnnotation(TlvMsg.class);
        signal.setHeader(requestId != 0
                ? TlvManagerV1.getInstance().buildHeader(codes.msgCode(), codes.moduleId(), requestId)
                : TlvManagerV1.getInstance().buildHeader(codes.msgCode(), codes.moduleId()));
        byte[] bytes = TlvManagerV1.getInstance().encodeData(signal);
        try {
            synchronized (to) {
                OutputStream out = to.socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            // the reader of that link notices it is gone
        }
    }
}
