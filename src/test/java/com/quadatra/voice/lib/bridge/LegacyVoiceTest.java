/*
 * Runs the V1 voice service inside QuadaTraLib against an index server and a troops server on
 * loopback, with LegacyMember clients as other users in the room. setUp starts both servers,
 * points ServerConfigManager at the local config, grants the microphone and installs a paced sine
 * source. It then registers the callback, inits with version 1 and waits for "status 2 init
 * finish". Every callback is appended to events, as a string for status, error and send and as the
 * message object for onMessage. await consumes the first match, so repeated waits see later
 * events.
 */
package com.quadatra.voice.lib.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msgv1.GetTroopsListReq;
import com.quadatra.voice.lib.model.msgv1.GetTroopsListResp;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MessageRes;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msgv1.MicStateNotify;
import com.quadatra.voice.lib.model.msgv1.ModeChangeNotify;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReq;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReqRes;
import com.quadatra.voice.lib.model.msgv1.MultiMessage;
import com.quadatra.voice.lib.model.msgv1.ShutupNotify;
import com.quadatra.voice.lib.model.msgv1.ShutupReq;
import com.quadatra.voice.lib.model.msgv1.ShutupResp;
import com.quadatra.voice.lib.model.msgv1.TroopsChangeNotify;
import com.quadatra.voice.lib.model.msgv1.UserStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.config.LocalServerConfig;
import stubs.legacy.IndexServer;
import stubs.legacy.LegacyMember;
import stubs.legacy.TroopsServer;

/** The V1 service (VoiceParam version 1) from QuadaTraLib against the loopback stand-ins of stubs/legacy. */
@RunWith(RobolectricTestRunner.class)
public class LegacyVoiceTest {

    /**
     * Written with single quotes and bare keys, which msg relies on DataJsonTranslation accepting.
     */
    private static final String LOGIN = "{roomId:'room1',userId:'player1',thirdUser:{uid:'u1',nickname:'one'}}";

    private final LocalServerConfig config = new LocalServerConfig();
    /**
     * Copy-on-write because callbacks add entries while await streams and removes.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final QuadaTraLib lib = QuadaTraLib.getInstance();
    private TroopsServer troops;
    private IndexServer index;

    private final MessageCallback callback = new MessageCallback() {
        public void onStatus(int status, Object info) { events.add("status " + status + " " + info); }
        public void onError(int code, Object info) { events.add("error " + code + " " + info); }
        public void onMessage(int id, Object message) { events.add(message); }
        public void onSend(boolean ok, int id, Object message) { events.add("send " + ok + " " + id); }
    };

    @Before
    public void start() throws Exception {
        troops = new TroopsServer();
        index = new IndexServer(troops, config);
        ServerConfigManager.getInstance().setDelegate(config);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The field keeps the phase across reads.
            int t;
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) buf[off + i] = (short) (6000 * Math.sin(t * 0.3));
                // Pacing of size/8 ms gives about 8000 samples per second. The interrupt is
                // ignored so a read always returns its full size.
                try { Thread.sleep(size / 8); } catch (InterruptedException ignored) { }
                return size;
            }
        });
        lib.addMessageCallback(callback);
        VoiceParam param = VoiceParam.create().setEnv(LocalServerConfig.LOCAL_ENV).builder();
        // Setting version 1 on the built param selects the V1 service.
        param.setVersion(1);
        lib.init(app, "appId", param);
        await(e -> "status 2 init finish".equals(e));
    }

    @After
    public void stop() throws Exception {
        lib.release();
        lib.removeMessageCallback(callback);
        index.stop();
        troops.stop();
    }

    /** Runs the main looper until a callback matches, and takes it off the list. */
    private Object await(Predicate<Object> match) throws InterruptedException {
        // waitFor asserts, so a timeout fails there and not in get().
        waitFor(() -> events.stream().anyMatch(match));
        Object e = events.stream().filter(match).findFirst().get();
        // Removes only the first equal entry, so a repeated status string stays for the next
        // await.
        events.remove(e);
        return e;
    }

    private Object await(Class<?> type, String json) throws InterruptedException {
        Object message = await(type::isInstance);
        String got = DataJsonTranslation.objectToJson(message);
        // The message is turned back into JSON and checked for a substring after single quotes
        // become double, e.g. "'result':0" becomes "\"result\":0". The fields must appear in that
        // order.
        assertTrue(got, got.contains(json.replace('\'', '"')));
        return message;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles and then sleeps, up to 1000 rounds or about 10 s. The final assertion reports a
        // timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Messages are built from JSON, as the page's bridge does. */
    private static <T> T msg(Class<T> type, String json) {
        return DataJsonTranslation.jsonToObject(json, type);
    }

    private void login() throws InterruptedException {
        lib.sendMessage(msg(Login.class, LOGIN));
        await(LoginRes.class, "'result':0");
    }

    @Test
    public void loginRegistersFetchesTheTroopAndLogsInOverTcp() throws Exception {
        lib.sendMessage(msg(Login.class, LOGIN));
        // Status 3 must come before a LoginRes with userId 100001. Each index request is made
        // once, and the troops server must count one heartbeat.
        await(e -> "status 3 connect server success".equals(e));
        await(LoginRes.class, "'userId':'100001','result':0");
        assertEquals(1, index.count("RegisterReq"));
        assertEquals(1, index.count("AuthReq"));
        assertEquals(1, index.count("GetTroopsInfoReq"));
        waitFor(() -> troops.count("HeartbeatReq") == 1);
    }

    @Test
    public void loginIsRefusedWithoutRoomOrNetwork() throws Exception {
        // An empty roomId is refused with 10000. With no active network a later login yields a
        // status starting with 7, and no RegisterReq is ever counted.
        lib.sendMessage(msg(Login.class, "{roomId:'',userId:'player1'}"));
        await(LoginRes.class, "'result':10000");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        lib.sendMessage(msg(Login.class, LOGIN));
        await(e -> String.valueOf(e).startsWith("status 7"));
        assertEquals(0, index.count("RegisterReq"));
    }

    @Test
    public void troopsInfoWithAnEmptyOrNonIpv4HostIsError2() throws Exception {
        // An empty host gives "ip address is empty". "localhost" is not a dotted IPv4 address and
        // gives "format error". Neither opens a link to the troops server.
        index.host = "";
        lib.sendMessage(msg(Login.class, LOGIN));
        await(e -> "error 2 ip address is empty".equals(e));
        index.host = "localhost";
        lib.sendMessage(msg(Login.class, LOGIN));
        await(e -> "error 2 ip address format error".equals(e));
        assertEquals(0, troops.links());
    }

    @Test
    public void refusedRegisterIsReportedAndRetriedFourSecondsLater() throws Exception {
        index.registerOpen = false;
        lib.sendMessage(msg(Login.class, LOGIN));
        // The refusal reaches the app as LoginRes result 1 carrying the server's msg.
        await(LoginRes.class, "'result':1,'msg':'registering is closed'");
        index.registerOpen = true;
        // Advances the main looper's clock by 4 s so the delayed retry runs at once. The retry's
        // register makes the count 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await(LoginRes.class, "'result':0");
        assertEquals(2, index.count("RegisterReq"));
    }

    @Test
    public void micUpPushesCapturedVoiceAndMicDownStopsIt() throws Exception {
        // Mic up before login is answered with 10004.
        lib.sendMessage(msg(MicReq.class, "{micType:1}"));
        await(MicReqRes.class, "'micType':1,'result':10004");
        login();
        LegacyMember other = new LegacyMember("two");
        other.login("room1");
        lib.sendMessage(msg(MicReq.class, "{micType:1}"));
        await(MicReqRes.class, "'micType':1,'result':0");
        // The other member must receive voice from yunvaId 100001 within 5 s.
        VoiceMessageNotify heard = other.next(VoiceMessageNotify.class, 5000);
        assertNotNull(heard);
        assertEquals(100001L, (long) heard.getYunvaId());
        assertEquals(5 * 32, heard.getMsg().length); // five AMR-NB 12.2 frames: 100 ms
        assertEquals(0x3C, heard.getMsg()[0] & 0xFF);

        lib.sendMessage(msg(MicReq.class, "{micType:0}"));
        await(MicReqRes.class, "'micType':0,'result':0,'msg':'mic down success'");
        // Mic down sends a second MicReq. From then on the VoiceMessageReq count must stay the
        // same over 300 ms.
        waitFor(() -> troops.count("MicReq") == 2);
        int sent = troops.count("VoiceMessageReq");
        Thread.sleep(300);
        assertEquals(sent, troops.count("VoiceMessageReq"));
        other.logout();
    }

    @Test
    public void anotherMembersVoiceIsDecodedBufferedAndPlayedWithLevels() throws Exception {
        List<String> levels = new CopyOnWriteArrayList<>();
        // Levels are stored as "user level". The wait ends at a level for the other member's
        // yunvaId that does not end in " 0".
        lib.setVolumeCallback((user, level) -> levels.add(user + " " + level));
        login();
        LegacyMember other = new LegacyMember("two");
        other.login("room1");
        other.micUp();
        other.speak(5);
        waitFor(() -> levels.stream().anyMatch(l -> l.startsWith(other.getYunvaId() + " ") && !l.endsWith(" 0")));
        other.logout();
    }

    @Test
    public void textMembersModeShutupAndTheNotifiesReachTheApp() throws Exception {
        login();
        LegacyMember other = new LegacyMember("two");
        other.login("room1");
        // The newcomer must appear as a TroopsChangeNotify of type 1, then as online, and after
        // micUp as a MicStateNotify with actionType 1.
        await(TroopsChangeNotify.class, "'changeType':1,'userInfo':{'yunvaId':'100002'");
        await(UserStateNotify.class, "'roomId':'room1','userId':'100002','msg':'online','state':1");
        other.micUp();
        await(MicStateNotify.class, "'actionType':1,'userId':'100002'");

        lib.sendMessage(msg(MultiMessage.class, "{msgType:1,textMsg:'hello',ext3:'x'}"));
        // The text is confirmed by onSend with id 18 and a MessageRes result 0, and the other
        // member must receive it.
        await(e -> "send true 18".equals(e));
        await(MessageRes.class, "'result':0");
        assertEquals("hello", other.next(TextMessageNotify.class, 5000).getText());
        other.write("hi");
        await(MultiMessage.class, "'msgType':1,'roomId':'room1','userId':'100002','textMsg':'hi'");

        lib.sendMessage(msg(GetTroopsListReq.class, "{}"));
        GetTroopsListResp list = (GetTroopsListResp) await(GetTroopsListResp.class, "'result':0");
        // Two third users are expected: this client and the other member.
        assertEquals(2, list.getThirdUsers().size());

        lib.sendMessage(msg(ModeSettingReq.class, "{micMode:1,leaderMode:0}"));
        await(ModeSettingReqRes.class, "'result':0");
        await(ModeChangeNotify.class, "'leaderMode':0,'mode':1");

        // After a 60 s shutup of 100002, a write by that member is expected to come back with
        // result 3.
        lib.sendMessage(msg(ShutupReq.class, "{type:1,targetUserId:'100002',timeout:60,msgType:1}"));
        await(ShutupResp.class, "'result':0");
        await(ShutupNotify.class, "'targetUserId':'100002','timeout':60,'type':1");
        assertEquals(3, (int) other.write("muted").getResult());
        other.logout();
    }

    @Test
    public void logoutIsAnsweredAndReleaseTearsDown() throws Exception {
        login();
        lib.sendMessage(msg(Logout.class, "{}"));
        // Logout is confirmed by onSend 3 and LogoutRes 0. After release every troops link must
        // close, and a later request yields a status starting with 1.
        await(e -> "send true 3".equals(e));
        await(LogoutRes.class, "'result':0");
        lib.release();
        waitFor(() -> troops.links() == 0);
        lib.sendMessage(msg(Logout.class, "{}"));
        await(e -> String.valueOf(e).startsWith("status 1"));
    }
}
