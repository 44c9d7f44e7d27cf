/*
 * STAND-IN (own code): a second member of a V1 troop, beside the app that runs the SDK (QuadaTraLib
 * is a singleton, so a second SDK can't run in one process). Built from the project's own classes:
 * TlvHttpSender and MessageBuilderV1 for register, auth and troops info over HTTP, TlvV1Connection
 * on a DefaultTcpClient for the troop, CodecManager (AMR-NB 8 kHz, open after the SDK's init) for
 * its voice. It keeps every signal the server sends it; next(type, ms) takes them in order.
 */
package stubs.legacy;

import android.os.Handler;
import android.os.HandlerThread;

import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.norletix.audio.codec.CodecManager;
import com.quadatra.voice.lib.bridge.TlvHttpSender;
import com.quadatra.voice.lib.connection.TlvV1Connection;
import com.quadatra.voice.lib.model.msgv1.UserMicInfo;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicReq;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LegacyMember implements IConnectCallBack {

    private final String nickname;
    private final HandlerThread thread = new HandlerThread("LegacyMember");
    private final TlvV1Connection connection = new TlvV1Connection();
    private final CountDownLatch connected = new CountDownLatch(1);
    private final List<TlvSignal> inbox = new ArrayList<>();
    private long yunvaId;
    private String troopsId;

    public LegacyMember(String nickname) {
        this.nickname = nickname;
        thread.start();
        connection.setTcpClient(new DefaultTcpClient());
        connection.setConnectCallBack(this);
        connection.setHandler(new Handler(thread.getLooper()));
    }

    public long getYunvaId() {
        return yunvaId;
    }

    /** Registers, authenticates, fetches the room's troops info, connects and logs in. */
    public LoginResp login(String roomId) throws Exception {
        TlvHttpSender sender = new TlvHttpSender();
        RegisterResp registered = call(cb -> sender.register(MessageBuilderV1.buildRegisterReq(), cb));
        if (registered.getResult() != 0) {
            throw new IllegalStateException(registered.getMsg());
        }
        yunvaId = registered.getYunvaId();
        AuthResp auth = call(cb -> sender.auth(MessageBuilderV1.buildAuthReq(yunvaId, registered.getPassword()), cb));
        if (auth.getResult() != 0) {
            throw new IllegalStateException(auth.getMsg());
        }
        GetTroopsInfoResp troops = call(cb -> sender.getTroopsInfo(MessageBuilderV1.buildGetTroopsInfoReq(roomId), cb));
        troopsId = troops.getTroopsId();
        connection.setConfigParam(ConnectionParam.create().setAddress(troops.getHost(), troops.getPort()).setType("TCP").build());
        connection.connect();
        if (!connected.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no link to the troops server");
        }
        UserMicInfo me = new UserMicInfo();
        me.setYunvaId(String.valueOf(yunvaId));
        me.setUid("uid-" + nickname);
        me.setNickname(nickname);
        LoginReq login = new LoginReq();
        login.setYunvaId(yunvaId);
        login.setTroopsId(troopsId);
        login.setToken(troops.getToken());
        login.setUserInfo(DataJsonTranslation.objectToJson(me));
        login.setHeader(TlvManagerV1.getInstance().buildHeader(3, 46080));
        connection.sendSignal(login);
        return next(LoginResp.class, 5000);
    }

    public MicResp micUp() throws InterruptedException {
        MicReq mic = MessageBuilderV1.buildMicReq();
        mic.setActionType("1");
        mic.setTroopsId(troopsId);
        mic.setYunvaId(yunvaId);
        connection.sendSignal(mic);
        return next(MicResp.class, 5000);
    }

    /** Speaks a tone: packets of five AMR frames (100 ms), one every 100 ms. */
    public void speak(int packets) throws InterruptedException {
        String key = "member-" + yunvaId;
        CodecManager.getInstance().openEncodeHandler(key, 0, 0, 0);
        short[] pcm = new short[160];
        byte[] frame = new byte[160];
        int t = 0;
        for (int p = 0; p < packets; p++) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            for (int f = 0; f < 5; f++) {
                for (int i = 0; i < pcm.length; i++, t++) {
                    pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
                }
                int n = CodecManager.getInstance().encode(key, pcm, frame, 0);
                if (n > 0) {
                    packet.write(frame, 0, n);
                }
            }
            VoiceMessageReq voice = MessageBuilderV1.buildVoiceMessageReq();
            voice.setTroopsId(troopsId);
            voice.setYunvaId(yunvaId);
            voice.setMsg(packet.toByteArray());
            voice.setExpand("");
            connection.sendSignal(voice);
            Thread.sleep(100);
        }
        CodecManager.getInstance().closeEncodeHandler(key);
    }

    public TextMessageResp write(String text) throws InterruptedException {
        TextMessageReq message = MessageBuilderV1.buildTextMessageReq();
        message.setTroopsId(troopsId);
        message.setYunvaId(yunvaId);
        message.setText(text);
        connection.sendSignal(message);
        return next(TextMessageResp.class, 5000);
    }

    public LogoutResp logout() throws InterruptedException {
        LogoutReq logout = MessageBuilderV1.buildLogoutReq();
        logout.setTroopsId(troopsId);
        logout.setYunvaId(yunvaId);
        connection.sendSignal(logout);
        LogoutResp resp = next(LogoutResp.class, 5000);
        connection.disConnect();
        thread.quitSafely();
        return resp;
    }

    /** Takes the first kept signal of this type, waiting up to millis for one; null if none came. */
    public <T extends TlvSignal> T next(Class<T> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (inbox) {
            while (true) {
                for (Iterator<TlvSignal> it = inbox.iterator(); it.hasNext(); ) {
                    TlvSignal signal = it.next();
                    if (type.isInstance(signal)) {
                        it.remove();
                        return type.cast(signal);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                inbox.wait(left);
            }
        }
    }

    @Override
    public void onReceive(Object message) {
        synchronized (inbox) {
            inbox.add((TlvSignal) message);
            inbox.notifyAll();
        }
    }

    @Override
    public void onSend(boolean isSuccess, Object message) {
    }

    @Override
    public void onConnectionStatus(ConnectionState state) {
        if (state.connectionState == 0) {
            connected.countDown();
        }
    }

    private interface Call<T> {
        void run(HttpRequestCallback<T> callback);
    }

    /** TlvHttpSender answers on the calling thread before it returns. */
    private static <T> T call(Call<T> call) throws Exception {
        Object[] result = new Object[2];
        call.run(new HttpRequestCallback<T>() {
            @Override
            public void onResult(T t) {
                result[0] = t;
            }

            @Override
            public void onError(Exception e) {
                result[1] = e;
            }
        });
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }
}
