/*
 * End-to-end Robolectric tests of QuadaTraLib's room features against a RoomServer on loopback
 * and, where needed, a RoomMember logged in as a second user "u2". They cover login and
 * heartbeats, mic up and down with pushed audio, pulling and per-user gain, texts, mic queries and
 * teardown. setUp writes a one-second 440 Hz tone as raw PCM to a temp file, names it in the
 * smartvoice.record.file property, grants RECORD_AUDIO and starts the server. Every library
 * callback becomes a string in got; await, gotLine and quiet read it while idling the main looper,
 * and serverGot consumes signals from server.received the same way. Tests thus assert on the JSON
 * of callbacks and on what the server or member received.
 */
package com.quadatra.voice.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.norletix.audio.AudioEngineTest;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.utils.AudioDataUtils;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.MicQueryList;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.renvatec.tlv.signal.TlvSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import stubs.config.LocalServerConfig;
import stubs.room.RoomMember;
import stubs.room.RoomServer;

/** The V2 room jobs through QuadaTraLib against the loopback room server and a second member. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioEngineTest.ShortWriteAudioTrack.class)
public class VoiceRoomTest {

    /**
     * Filled in setUp with 8000 samples, one second at 8 kHz; the same values are rewritten before
     * each test.
     */
    private static final short[] TONE = new short[8000];
    /**
     * A copy-on-write list lets await iterate, and remove during iteration, while callbacks on
     * other threads keep adding lines.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();
    private final LocalServerConfig config = new LocalServerConfig();
    /**
     * A process-wide singleton, so its state outlives a test unless tearDown releases it.
     */
    private final QuadaTraLib lib = QuadaTraLib.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private RoomServer server;
    private RoomMember member;

    /**
     * Messages are logged as id plus JSON, e.g. "2 {\"result\":0...", which is what the await
     * prefixes match.
     */
    private final MessageCallback recorder = new MessageCallback() {
        public void onStatus(int status, Object info) { got.add("status " + status + " " + info); }
        public void onError(int code, Object info) { got.add("error " + code); }
        public void onMessage(int id, Object msg) { got.add(id + " " + DataJsonTranslation.objectToJson(msg)); }
        public void onSend(boolean ok, int id, Object msg) { got.add("send " + ok + " " + id); }
    };

    @Before
    public void setUp() throws Exception {
        File pcm = File.createTempFile("tone", ".pcm");
        byte[] bytes = new byte[TONE.length * 2];
        for (int i = 0; i < TONE.length; i++) {
            // Sample i is 8000·sin(2π·440·i/8000); i = 5 gives about 7901.
            TONE[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            // Little-endian 16-bit PCM: 7901 is 0x1EDD, written as 0xDD then 0x1E.
            bytes[2 * i] = (byte) TONE[i];
            bytes[2 * i + 1] = (byte) (TONE[i] >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(bytes);
        }
        System.setProperty("smartvoice.record.file", pcm.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        server = new RoomServer(config);
        ServerConfigManager.getInstance().setDelegate(config);
        lib.addMessageCallback(recorder);
    }

    @After
    public void tearDown() {
        // Only tests that call joinMember create a member; it is closed before the library is
        // released.
        if (member != null) {
            member.close();
        }
        lib.release();
        lib.removeMessageCallback(recorder);
        server.close();
    }

    private void init() {
        init(VoiceParam.create().setEnv(LocalServerConfig.LOCAL_ENV).builder());
    }

    private void init(VoiceParam param) {
        lib.init(app, "app", param);
        // The volume callback is installed only after init reports status 3, and each report
        // becomes "volume <user> <level>".
        await("status 3 init finish");
        lib.setVolumeCallback((user, level) -> got.add("volume " + user + " " + level));
    }

    private void login() {
        init();
        lib.sendMessage(login("u1"));
        // Message id 2 with result 0 marks a successful login.
        await("2 {\"result\":0");
    }

    private void joinMember() throws Exception {
        member = new RoomMember(config, "app", "r1", "u2");
        member.login();
        // The app is told of the member's login by a message with id 20.
        await("20 ");
    }

    private static Login login(String userId) {
        Login login = new Login();
        login.setAppId("app");
        login.setRoomId("r1");
        login.setUserId(userId);
        return login;
    }

    private static MicReq mic(int type) {
        MicReq mic = new MicReq();
        mic.setMicType((byte) type);
        return mic;
    }

    /**
     * Text messages use msgType 1, and their callbacks carry id 18.
     */
    private static MultiMessage text(String text) {
        MultiMessage message = new MultiMessage();
        message.setMsgType((byte) 1);
        message.setTextMsg(text);
        return message;
    }

    /** Runs the main looper until a callback starting so arrives (taken out and returned); fails after 5 s. */
    private String await(String start) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : got) {
                if (line.startsWith(start)) {
                    got.remove(line);
                    return line;
                }
            }
            sleep(10);
        }
        throw new AssertionError("no \"" + start + "\" in " + got);
    }

    /** Lets the callbacks on their way arrive, then forgets them all. */
    private void quiet() {
        sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        got.clear();
    }

    /**
     * Sleeps the full time and never removes lines; it suits checks that something did not happen.
     */
    private boolean gotLine(String start, long ms) {
        sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
        return got.stream().anyMatch(line -> line.startsWith(start));
    }

    /**
     * Polls for 5 s without idling the looper and removes the match, so the next call finds a
     * later signal of the same type.
     */
    private <T extends TlvSignal> T serverGot(Class<T> type, Predicate<T> match) {
        for (int i = 0; i < 500; i++) {
            for (TlvSignal signal : server.received) {
                if (type.isInstance(signal) && match.test(type.cast(signal))) {
                    server.received.remove(signal);
                    return type.cast(signal);
                }
            }
            sleep(10);
        }
        throw new AssertionError("server got no " + type.getSimpleName());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    @Test
    public void callsBeforeInitReportStatus1AndInitFinishes() {
        // startPush before init must report status 1, and a later init still completes.
        lib.startPush();
        await("status 1 ");
        init();
    }

    @Test
    public void loginOpensUdpWithTheReturnedSessionAndRunsTheHeartbeats() {
        login();
        LoginRoomReq req = serverGot(LoginRoomReq.class, r -> true);
        assertEquals("app r1 u1", req.getAppId() + " " + req.getRoomId() + " " + req.getUserId());
        // the first login on this server gets session "1"; UDP beats carry it (msgType 6)
        assertEquals(6, (byte) serverGot(HeartbeatReq.class, b -> "1".equals(b.getSessionId())).getHeader().getMsgType());
        // A HeartbeatResp with msgType 1 must reach the server now and again after 10 s of looper
        // time, so the beat repeats on the main looper's timers.
        serverGot(HeartbeatResp.class, b -> b.getHeader().getMsgType() == 1);
        // idleFor advances Robolectric's clock and runs the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        serverGot(HeartbeatResp.class, b -> b.getHeader().getMsgType() == 1);
    }

    @Test
    public void loginWithoutIdsOrWithoutAnswerFails() {
        init();
        // An empty userId fails with result 10000.
        lib.sendMessage(login(""));
        await("2 {\"result\":10000");
        // The server now takes logins without answering; after 10 s of looper time the app reports
        // result 10001 and the request has been sent again.
        server.answerLogins = false;
        lib.sendMessage(login("u1"));
        serverGot(LoginRoomReq.class, r -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await("2 {\"result\":10001");
        serverGot(LoginRoomReq.class, r -> true); // sent again
    }

    @Test
    public void othersLoginAndLogoutReachTheAppAndSwitchTheirPull() throws Exception {
        login();
        joinMember();
        member.speak(TONE, 5);
        await("volume u2 ");
        // After u2 logs out, message 21 names the user, and its later speech must produce no
        // volume line within 300 ms.
        member.logout();
        assertTrue(await("21 ").contains("\"userId\":\"u2\""));
        quiet();
        member.speak(TONE, 5);
        assertFalse(gotLine("volume u2", 300));
    }

    @Test
    public void micUpPushesTheCapturedAudioAndMicDownStops() throws Exception {
        init();
        // Mic up before login fails with result 10004.
        lib.sendMessage(mic(1));
        await("6 {\"micType\":1,\"result\":10004");
        lib.sendMessage(login("u1"));
        await("2 {\"result\":0");
        lib.sendMessage(mic(1));
        await("6 {\"micType\":1,\"result\":0");
        // The first pushed audio packet has msgType 0 and must carry u1, 8000 Hz, encode type 1
        // and timestamp 1.
        SendMessageReq audio = serverGot(SendMessageReq.class, m -> m.getMsgType() == 0);
        assertEquals("u1 8000 1 1", audio.getUserId() + " " + audio.getSampleRate() + " "
                + audio.getVoiceEncodeType() + " " + audio.getTimestemp());
        // the AMR frames carry the tone of the capture file
        byte[] body = audio.getMsgBody();
        short[] pcm = new short[160];
        int level = 0;
        CodecManager.getInstance().openDecodeHandler("check", 0);
        // Each AMR frame's length comes from its header, and each decodes into 160 samples, 20 ms
        // at 8 kHz; the loudest frame must exceed level 60.
        for (int i = 0, len; i < body.length; i += len) {
            len = Pcm2AmrRateLevel.getEncodeAudioLen(body, i);
            CodecManager.getInstance().decode("check", Arrays.copyOfRange(body, i, i + len), pcm);
            level = Math.max(level, AudioDataUtils.computeLevel(pcm));
        }
        CodecManager.getInstance().closeDecodeHandler("check");
        assertTrue("level " + level, level > 60);
        lib.sendMessage(mic(0));
        await("6 {\"micType\":0,\"result\":0,\"msg\":\"mic down success\"");
        // The first pause lets in-flight packets arrive before the clear; the second shows that no
        // more audio is pushed after mic down.
        sleep(300);
        server.received.clear();
        sleep(300);
        assertFalse(server.received.stream().anyMatch(s -> s instanceof SendMessageReq));
        // a session at 16 kHz Opus: the other member gets the tone (its level rides in agvPower)
        lib.release();
        VoiceParam opus = VoiceParam.create().setEnv(LocalServerConfig.LOCAL_ENV).builder();
        // These are set on the built param; the member below must then see 16000 Hz and encode
        // type 0.
        opus.setSampleSize(16000);
        opus.setAudioFormat((byte) 0);
        init(opus);
        lib.sendMessage(login("u1"));
        await("2 {\"result\":0");
        joinMember();
        lib.sendMessage(mic(1));
        // Packets with agvPower of 6 or below are skipped, so the match is the first one carrying
        // the tone.
        SendMessageReq heard = (SendMessageReq) member.await(m -> m instanceof SendMessageReq
                && Float.parseFloat(((SendMessageReq) m).getAgvPower()) > 6, 5000);
        assertEquals("u1 16000 0", heard.getUserId() + " " + heard.getSampleRate() + " " + heard.getVoiceEncodeType());
    }

    @Test
    public void pushWithoutRecordPermissionReports10006() {
        // Denied before login, so mic up ends in error 10006.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        login();
        lib.sendMessage(mic(1));
        await("error 10006");
    }

    @Test
    public void pullPlaysAnotherMembersAudioAtItsGain() throws Exception {
        AtomicInteger loud = new AtomicInteger();
        // Counts 16-bit little-endian samples above 1000 in magnitude written to any AudioTrack;
        // bytes 0xDD, 0x1E give 7901 and count, and the shift sign-extends the high byte.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            for (int i = 0; i + 1 < bytes.length; i += 2) {
                if (Math.abs((short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8))) > 1000) {
                    loud.incrementAndGet();
                }
            }
        });
        login();
        lib.setVolumeSizeCallback((user, volume) -> got.add("gain " + user + " " + volume));
        joinMember();
        member.speak(TONE, 5);
        // The third token of "volume u2 N" is the level.
        assertTrue(Integer.parseInt(await("volume u2 ").split(" ")[2]) > 60);
        assertTrue(loud.get() > 0);
        // Gain 0 is echoed through the size callback; after quiet, u2's speech must then report
        // level 0.
        lib.adjustUserVolume("u2", 0);
        await("gain u2 0.0");
        quiet();
        member.speak(TONE, 5);
        assertEquals("volume u2 0", await("volume u2 "));
        // stopPull silences u2's volume lines, and startPull brings them back.
        lib.stopPull("u2");
        quiet();
        member.speak(TONE, 5);
        assertFalse(gotLine("volume u2", 300));
        lib.startPull("u2");
        member.speak(TONE, 5);
        await("volume u2 ");
    }

    @Test
    public void pullTakesPacketsOfEveryLength() throws Exception {
        login();
        joinMember();
        member.speak(TONE, 5);
        await("volume u2 ");
        quiet();
        // silence in packets of one frame, after the longer packets of the tone, is heard quiet
        member.speak(new short[160], 5, 1);
        assertTrue(gotLine("volume u2 ", 300));
        // Keeps the last volume line, the one from the silent packets.
        String last = got.stream().filter(line -> line.startsWith("volume u2 ")).reduce((a, b) -> b).get();
        assertTrue(last, Integer.parseInt(last.split(" ")[2]) < 50);
        quiet();
        member.speak(TONE, 1);
        await("volume u2 ");
    }

    @Test
    public void textsGoBothWaysAndFailWithUdpDown() throws Exception {
        init();
        // A text before login is reported as a failed send with id 18.
        lib.sendMessage(text("too early"));
        await("send false 18");
        lib.sendMessage(login("u1"));
        await("2 {\"result\":0");
        joinMember();
        lib.sendMessage(text("hello"));
        await("send true 18");
        SendMessageReq heard = (SendMessageReq) member.await(s -> s instanceof SendMessageReq, 5000);
        assertEquals("u1 hello", heard.getUserId() + " " + heard.getTextMsg());
        // A text from u2 reaches the app as message 18 with its userId and msgType 1.
        member.write("hi");
        assertTrue(await("18 ").contains("\"userId\":\"u2\",\"msgType\":1,\"textMsg\":\"hi\""));
    }

    @Test
    public void micQueryListsTheUsersHeard() throws Exception {
        // A fresh MicInfoCache builds an empty list, with no library involved.
        assertTrue(new MicInfoCache().buildQueryRes().getMicInfoList().isEmpty());
        login();
        joinMember();
        member.speak(TONE, 2);
        lib.sendMessage(new MicQueryList());
        // After u2 speaks, the query lists it with micStatus 1.
        assertEquals("16 {\"micInfoList\":[{\"userId\":\"u2\",\"roomId\":\"r1\",\"micStatus\":1}],\"messageId\":16,\"messageSerialNum\":0}",
                await("16 "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // only the last seconds count
        lib.sendMessage(new MicQueryList());
        assertTrue(await("16 ").startsWith("16 {\"micInfoList\":[]"));
    }

    @Test
    public void logoutAndReleaseTearDownAndANewInitWorks() {
        login();
        // Waits for the first pushed packet so that push is running when the logout arrives.
        lib.sendMessage(mic(1));
        serverGot(SendMessageReq.class, m -> true);
        Logout logout = new Logout();
        logout.setUserId("u1");
        lib.sendMessage(logout);
        await("4 {\"result\":0");
        lib.release();
        // Release must unregister every broadcast receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        server.received.clear();
        // No signal may reach the server within 300 ms after release.
        sleep(300);
        assertTrue(server.received.isEmpty());
        // at once again: the teardown must not overlap the new session
        login();
        lib.sendMessage(mic(1));
        assertNotNull(serverGot(SendMessageReq.class, m -> true));
    }
}
