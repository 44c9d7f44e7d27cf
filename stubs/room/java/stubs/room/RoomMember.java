/*
 * STAND-IN (own code): another player's client in a V2 room, for the example and the tests (the SDK's
 * QuadaTraLib is a singleton, so it can't sit in the room twice in one process). It is built from the
 * SDK's own connection classes: SessionConnection over DefaultTcpClient for the signalling and
 * ProtocolConnection over DefaultUdpClient (with its UDP heartbeat) for the media. It speaks AMR-NB
 * at 8 kHz (the default VoiceParam) through the SDK's CodecManager, so an initialised SDK must run in
 * the same process while it speaks.
 */
package stubs.room;

import android.os.Handler;
import android.os.HandlerThread;

import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.client.DefaultUdpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.utils.AudioDataUtils;
import com.quadatra.voice.lib.connection.ProtocolConnection;
import com.quadatra.voice.lib.connection.SessionConnection;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubs.config.LocalServerConfig;

public class RoomMember implements Closeable {

    public final String appId, roomId, userId;
    private final LocalServerConfig config;
    private final HandlerThread thread = new HandlerThread("room-member");
    private final SessionConnection tcp = new SessionConnection();
    private final ProtocolConnection udp = new ProtocolConnection();
    private final List<TlvSignal> received = new ArrayList<>();
    private long timestamp;

    private final IConnectCallBack listener = new IConnectCallBack() {
        @Override
        public void onReceive(Object data) {
            synchronized (received) {
                received.add((TlvSignal) data);
                received.notifyAll();
            }
        }

        @Override
        public void onSend(boolean ok, Object data) {
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
        }
    };

    public RoomMember(LocalServerConfig config, String appId, String roomId, String userId) {
        this.config = config;
        this.appId = appId;
        this.roomId = roomId;
        this.userId = userId;
        thread.start();
        tcp.setTcpClient(new DefaultTcpClient());
        tcp.setHandler(new Handler(thread.getLooper()));
        tcp.setConnectCallBack(listener);
        udp.setClient(new DefaultUdpClient());
        udp.setConnectCallBack(listener);
    }

    /** Logs in over TCP, then opens UDP to the host, port and session the server returned. */
    public void login() throws Exception {
        tcp.setConfigParam(ConnectionParam.create().setAddress(config.host, config.port).setType("TCP").build());
        tcp.connect();
        for (int i = 0; i < 500 && !tcp.isConnected(); i++) {
            Thread.sleep(10);
        }
        LoginRoomReq req = new LoginRoomReq();
        req.setAppId(appId);
        req.setRoomId(roomId);
        req.setUserId(userId);
        req.setOsType("Android");
        tcp.sendSignal(header(req, 1, 0));
        LoginRoomResp resp = (LoginRoomResp) await(s -> s.getHeader().getMsgCode() == 2, 5000);
        if (resp == null || resp.getResult() != 0) {
            throw new IllegalStateException("member login failed");
        }
        udp.setConfigParam(ConnectionParam.create().setAddress(resp.getUdpHost(), resp.getUdpPort())
                .setType("UDP").setSessionId(resp.getSessionId()).build());
        udp.connect();
        for (int i = 0; i < 500 && !udp.isConnected(); i++) {
            Thread.sleep(10);
        }
    }

    /** Speaks the PCM (8 kHz, looped) as `packets` audio packets of 5 AMR-NB frames, one each 100 ms. */
    public void speak(short[] pcm, int packets) throws InterruptedException {
        speak(pcm, packets, 5);
    }

    /** Speaks the PCM as `packets` audio packets of `frames` AMR-NB frames each. */
    public void speak(short[] pcm, int packets, int frames) throws InterruptedException {
        String key = "member-" + userId;
        CodecManager.getInstance().openEncodeHandler(key, 0, 0, 0);
        short[] frame = new short[160];
        byte[] encoded = new byte[160];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int pos = 0;
        for (int p = 0; p < packets; p++) {
            body.reset();
            for (int f = 0; f < frames; f++) {
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = pcm[pos++ % pcm.length];
                }
                int n = CodecManager.getInstance().encode(key, frame, encoded, 0);
                if (n > 0) {
                    body.write(encoded, 0, n);
                }
            }
            SendMessageReq req = message((byte) 0);
            req.setMsgBody(body.toByteArray());
            req.setSampleRate(8000);
            req.setVoiceEncodeType((byte) 1);
            req.setTimestemp(++timestamp);
            req.setAgvPower(String.valueOf(AudioDataUtils.computeLevel(frame) / 10.0f));
            udp.sendSignal(req);
            Thread.sleep(100);
        }
        CodecManager.getInstance().closeEncodeHandler(key);
    }

    /** Writes a text (msgType 1) to the room over UDP. */
    public void write(String text) {
        SendMessageReq req = message((byte) 1);
        req.setTextMsg(text);
        udp.sendSignal(req);
    }

    /** Leaves the room (LogoutRoomReq, waits for the answer); close() then closes the links. */
    public void logout() throws InterruptedException {
        LogoutRoomReq req = new LogoutRoomReq();
        req.setAppId(appId);
        req.setRoomId(roomId);
        req.setUserId(userId);
        tcp.sendSignal(header(req, 3, 0));
        await(s -> s.getHeader().getMsgCode() == 4, 5000);
    }

    /** Waits up to ms for a received signal that matches, takes it out and returns it; null when none came. */
    public TlvSignal await(Predicate<TlvSignal> match, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (TlvSignal s : received) {
                    if (match.test(s)) {
                        received.remove(s);
                        return s;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    private SendMessageReq message(byte type) {
        SendMessageReq req = new SendMessageReq();
        req.setAppId(appId);
        req.setRoomId(roomId);
        req.setUserId(userId);
        req.setMsgType(type);
        return header(req, 5, 5);
    }

    private static <T extends TlvSignal> T header(T signal, int code, int type) {
        TlvAccessHeader header = TlvManager.getInstance().buildHeader(code);
        header.setMsgType((byte) type);
        signal.setHeader(header);
        return signal;
    }

    @Override
    public void close() {
        udp.disConnect();
        tcp.disConnect();
        thread.quitSafely();
    }
}
