/*
 * Exercises the Unity-facing extension singleton the way game code calls it, against loopback room
 * and file servers configured through LocalServerConfig. Every outcome reaches the game through
 * UnityPlayer, whose SENT list holds object, method and JSON message triples. await idles the main
 * looper until a call with the wanted method appears, consumes it, and keeps its game object in a
 * static field. A RoomMember plays user u2, whose login, speech and texts must show up as
 * notifies. setUp points ServerConfigManager at the local config and clears SENT; tearDown closes
 * the member, releases the extension and closes the room server.
 */
package com.quadatra.udprealtime.u3d.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;

import stubs.config.LocalServerConfig;
import stubs.files.AmrTrack;
import stubs.files.FileServer;
import stubs.room.RoomMember;
import stubs.room.RoomServer;

/** The Unity bridge as Unity calls it, on the loopback room and file servers; results read from the UnityPlayer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * Refilled identically in every setUp: 8000 samples of 440 Hz at 8 kHz, i.e. one second.
     */
    private static final short[] TONE = new short[8000];
    private final LocalServerConfig config = new LocalServerConfig();
    private final ChatManageUnity3dExtension unity = ChatManageUnity3dExtension.Instance();
    private Activity game;
    private RoomServer server;
    private RoomMember member;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The extension reaches the game's activity through this field;
        // permissionAndInitReachTheGameObject checks its permission request through
        // shadowOf(game).
        UnityPlayer.currentActivity = game;
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        server = new RoomServer(config);
        // Set after the room server is built from the same config, so the SDK connects to the
        // ports that server listens on.
        ServerConfigManager.getInstance().setDelegate(config);
        // SENT is static and outlives a test, so it is cleared before each one.
        UnityPlayer.SENT.clear();
    }

    @After
    public void tearDown() {
        // Only tests that call login create a member.
        if (member != null) {
            member.close();
        }
        unity.Release();
        server.close();
    }

    /** The game object of the last call await took. */
    private static String object;

    /** Runs the main looper until Unity gets that method (taken out), returns its message; fails after 10 s. */
    private static String await(String method) {
        // Up to 1000 rounds of 10 ms, about 10 s.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] call : UnityPlayer.SENT) {
                if (call[1].equals(method)) {
                    // Returns right after removing, so the loop never iterates again over the list
                    // it changed. A later await for the same method sees only the next such call.
                    UnityPlayer.SENT.remove(call);
                    object = call[0];
                    return call[2];
                }
            }
            sleep(10);
        }
        throw new AssertionError("Unity got no " + method);
    }

    /** Forgets what Unity got, lets the member speak and tells whether Unity then heard its volume. */
    private boolean heardMember() throws Exception {
        // The first sleep and idle let anything still in flight land before clearing, so only what
        // follows speak counts.
        sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer.SENT.clear();
        member.speak(TONE, 3);
        sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Matches the volume notify for u2, whose JSON has userId u2 directly followed by msgType
        // 0, as spelled out in micAndPullAndTheOthersVolume.
        return UnityPlayer.SENT.stream().anyMatch(c -> c[2].contains("\"userId\":\"u2\",\"msgType\":0,"));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void login() throws Exception {
        // The four-argument init names game object "G". Awaiting its answer keeps login from
        // racing init.
        unity.ChatSDKInit(LocalServerConfig.LOCAL_ENV, "app", 1, "G");
        await("onSDKInitDidFinish");
        assertEquals("G", object);
        unity.ChatSDKLogin("u1", "r1");
        assertEquals("{\"result\":0,\"msg\":\"ok\"}", await("onLoginResp"));
        member = new RoomMember(config, "app", "r1", "u2");
        member.login();
        // u2's login reaches the game as onLoginNotify, with the app, room and user fields in this
        // order.
        assertEquals("{\"appId\":\"app\",\"roomId\":\"r1\",\"userId\":\"u2\"}", await("onLoginNotify"));
    }

    @Test
    public void permissionAndInitReachTheGameObject() {
        // With the permission denied, the call must return false and request the permission with
        // code 1. Once granted, it must return true.
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(unity.MyRequetPermission());
        assertEquals(1, shadowOf(game).getLastRequestedPermission().requestCode);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(unity.MyRequetPermission());
        unity.SetGameObjectName("Voice");
        // The three-argument init takes its game object from SetGameObjectName, and its msg is a
        // single space.
        unity.ChatSDKInit(LocalServerConfig.LOCAL_ENV, "app", 0);
        assertEquals("{\"result\":0,\"msg\":\" \"}", await("onSDKInitDidFinish"));
        assertEquals("Voice", object);
        assertEquals(config.port, ServerConfigManager.getInstance().getPort()); // env 2 kept the stand-ins
    }

    @Test
    public void callsBeforeInitReportInitNotDone() {
        // The test requires this three-argument init with an empty app id to throw. A login made
        // afterwards is answered on onSDKInitDidFinish with "not init", not on onLoginResp.
        assertThrows(NullPointerException.class, () -> unity.ChatSDKInit(LocalServerConfig.LOCAL_ENV, "", 1));
        unity.ChatSDKLogin("u1", "r1");
        assertEquals("{\"result\":-1,\"msg\":\"not init\"}", await("onSDKInitDidFinish"));
    }

    @Test
    public void loginLogoutAndTheOthersComingAndGoing() throws Exception {
        login();
        // received holds what the room server got; the first LoginRoomReq must carry app, room and
        // user as logged in.
        LoginRoomReq req = (LoginRoomReq) server.received.stream().filter(s -> s instanceof LoginRoomReq).findFirst().get();
        assertEquals("app r1 u1", req.getAppId() + " " + req.getRoomId() + " " + req.getUserId());
        member.logout();
        assertEquals("{\"appId\":\"app\",\"roomId\":\"r1\",\"userId\":\"u2\"}", await("onLogoutNotify"));
        unity.logout();
        assertEquals("{\"result\":0,\"msg\":\"logout success\"}", await("onLogoutResp"));
        // After Release, isPlaying is required to throw. tearDown calls Release once more.
        unity.Release();
        assertThrows(RuntimeException.class, unity::isPlaying);
    }

    @Test
    public void micAndPullAndTheOthersVolume() throws Exception {
        login();
        unity.ChatMic(true);
        assertEquals("{\"result\":0,\"msg\":\"ok\",\"onoff\":1}", await("onChatMicResp"));
        member.speak(TONE, 3);
        // The regex pins every field and allows avgPower only as one digit 6 to 9 with one
        // decimal.
        assertTrue(await("onTextMessageNotify").matches("\\{\"appId\":\"app\",\"roomId\":\"r1\",\"userId\":\"u2\",\"msgType\":0,"
                + "\"msgBody\":\"\",\"textMsg\":\"\",\"voiceUrl\":\"\",\"ext1\":\"\",\"ext2\":\"\",\"avgPower\":\"[6-9]\\.\\d\"}"));
        // Pausing real-time playback must silence u2's volume notifies and resuming must bring
        // them back. stopPull and startPull for u2 must do the same.
        unity.setPausePlayRealAudio(true);
        assertFalse(heardMember());
        unity.setPausePlayRealAudio(false);
        assertTrue(heardMember());
        unity.stopPull("u2");
        assertFalse(heardMember());
        unity.startPull("u2");
        assertTrue(heardMember());
        unity.ChatMic(false);
        assertEquals("{\"result\":0,\"msg\":\"mic down success\",\"onoff\":0}", await("onChatMicResp"));
    }

    @Test
    public void textsBothWaysAndTheMicList() throws Exception {
        login();
        unity.sendMessage("hello", null, 1, "x");
        assertTrue(await("onSendTextMessageResp").startsWith("{\"result\":0,"));
        // The member must see the text as a SendMessageReq from u1 within 5000 ms.
        SendMessageReq heard = (SendMessageReq) member.await(s -> s instanceof SendMessageReq, 5000);
        assertEquals("u1 hello", heard.getUserId() + " " + heard.getTextMsg());
        member.write("hi");
        assertEquals("{\"appId\":\"app\",\"roomId\":\"r1\",\"userId\":\"u2\",\"msgType\":1,\"msgBody\":\"\",\"textMsg\":\"hi\","
                + "\"voiceUrl\":\"\",\"ext1\":\"\",\"ext2\":\"\"}", await("onTextMessageNotify"));
        // After u2 speaks, the mic list is expected to show u2 in r1 at micStatus 1.
        member.speak(TONE, 2);
        unity.micQueryList();
        assertEquals("{\"userMicInfos\":[{\"userId\":\"u2\",\"roomId\":\"r1\",\"micStatus\":1}]}", await("onMicQueryListResp"));
    }

    @Test
    public void quotesBackslashesAndLineBreaksInExt1StayJson() throws Exception {
        // Holds a quote, a backslash and a line break. Each notify is parsed with JSONObject and
        // must yield the same string, which only holds if all three were escaped.
        String ext1 = "say \"hi\" \\ bye\nnext";
        unity.ChatSDKInit(LocalServerConfig.LOCAL_ENV, "app", 1, "G");
        await("onSDKInitDidFinish");
        // No login is needed. Recording runs about 1.5 s before stop.
        unity.startRecord(0, false, ext1);
        sleep(1500);
        unity.stopRecord();
        assertEquals(ext1, new JSONObject(await("onRecordCompleteNotify")).getString("ext1"));
        assertEquals(ext1, new JSONObject(await("onUploadVoiceResp")).getString("ext1"));
        assertEquals(ext1, new JSONObject(await("onRecognizeResp")).getString("ext1"));
    }

    @Test
    public void recordUploadRecognisePlay() throws Exception {
        FileServer files = FileServer.start(config);
        int[] samples = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // The source gives 20000 samples of 110 Hz at 8 kHz (2.5 s) and silence after
                // that. The 2 ms sleep per read paces it.
                for (int i = 0; i < size; i++, samples[0]++) {
                    buf[off + i] = (short) (samples[0] < 20000 ? 8000 * Math.sin(2 * Math.PI * 110 * samples[0] / 8000.0) : 0);
                }
                sleep(2);
                return size;
            }
        });
        unity.ChatSDKInit(LocalServerConfig.LOCAL_ENV, "app", 1, "G");
        await("onSDKInitDidFinish");
        unity.startRecord(2, true, "e1");
        // Waits until 32000 samples were read, 4 s at 8 kHz, so the recording spans tone and
        // silence. The regex then accepts a voiceDuration of 3 to 9.
        for (int i = 0; i < 1000 && samples[0] < 32000; i++) {
            sleep(10);
        }
        assertTrue(unity.isRecording());
        unity.stopRecord();
        assertFalse(unity.isRecording());
        String done = await("onRecordCompleteNotify");
        assertTrue(done, done.matches("\\{\"result\":0,\"msg\":\" \",\"filePath\":\"/.*\\.amr\",\"voiceDuration\":[3-9],\"ext1\":\"e1\"}"));
        // Pulls voiceUrl out of the upload answer, which must end with ext1 e1 and gender 1.
        String url = await("onUploadVoiceResp").replaceAll(".*\"voiceUrl\":\"([^\"]*)\",\"ext1\":\"e1\",\"gender\":1}", "$1");
        assertEquals("{\"result\":0,\"msg\":\" \",\"text\":\"A2\",\"voiceUrl\":\"" + url + "\",\"ext1\":\"e1\",\"gender\":1}", await("onRecognizeResp"));
        // The backreference requires peakPower to equal avgPower.
        assertTrue(await("AudioToolsRecorderMeteringPeakPowerNotify").matches("\\{\"peakPower\":(.+),\"avgPower\":\\1}"));

        String path = done.replaceAll(".*\"filePath\":\"([^\"]*)\".*", "$1");
        byte[] amr = Files.readAllBytes(new File(path).toPath());
        // The same AMR bytes are described under the recorded path and under its directory joined
        // with the URL's last segment, e.g. dir/abc.amr for a URL ending in /abc.amr.
        AmrTrack.describe(path, amr);
        AmrTrack.describe(new File(path).getParent() + url.substring(url.lastIndexOf('/')), amr);
        unity.startPlayVoice(path);
        assertTrue(await("onPlayAudioCompleteNotify").startsWith("{\"result\":0,"));
        await("AudioToolsPlayMeteringPeakPowerNotify");
        unity.startPlayVoiceByUrl(url);
        assertTrue(await("onPlayAudioCompleteNotify").startsWith("{\"result\":0,"));
        unity.startPlayVoice(path);
        assertTrue(unity.isPlaying());
        unity.stopPlayVoice();
        assertFalse(unity.isPlaying());
        // Playing a path that does not exist must complete with result 10010.
        unity.startPlayVoice(path + ".none");
        assertTrue(await("onPlayAudioCompleteNotify").startsWith("{\"result\":10010,"));
        files.stop();
    }
}
