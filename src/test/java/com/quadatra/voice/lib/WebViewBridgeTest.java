/*
 * Drives the two JavaScript interfaces QuadaTraLib installs on a WebView, voiceLib for V2 and
 * voiceLibV1 for V1, by calling their Java methods directly as page script would. The WebView
 * subclass records every script the SDK evaluates into page. await idles the main looper until a
 * matching call appears, removes it and parses its argument. The AudioRecord source set in setUp
 * emits a paced sine wave and counts its output in samples, which record uses to time one second
 * of capture. ServerConfigManager points at LocalServerConfig, so both services reach the loopback
 * servers each test starts.
 */
package com.quadatra.voice.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quadatra.voice.lib.bridge.JsBridge;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.model.WebviewParam;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.config.LocalServerConfig;
import stubs.files.AmrTrack;
import stubs.legacy.IndexServer;
import stubs.legacy.TroopsServer;
import stubs.room.RoomServer;

/** The page's bridges voiceLib (V2) and voiceLibV1 (V1), called as a page calls them, on the loopback stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    private final LocalServerConfig config = new LocalServerConfig();
    /** The JavaScript the SDK evaluated in the page. */
    private final List<String> page = new CopyOnWriteArrayList<>();
    private final WebView webView = new WebView(RuntimeEnvironment.getApplication()) {
        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating, so every evaluated call is captured.
            page.add(script);
            super.evaluateJavascript(script, callback);
        }
    };
    private final QuadaTraLib lib = QuadaTraLib.getInstance();
    /**
     * Total samples handed out by the recorder source, read by record to measure capture time.
     */
    private int samples;

    @Before
    public void setUp() {
        ServerConfigManager.getInstance().setDelegate(config);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, samples++) buf[off + i] = (short) (6000 * Math.sin(samples * 0.3));
                // Sleeping size/8 ms paces the source at about 8 samples per ms, 8000 per second.
                try { Thread.sleep(size / 8); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        lib.release();
    }

    /**
     * Runs the main looper until the page got a call that reads "function argument" starting so (taken
     * off the list); its argument parsed as the page parses it: a JS string literal holding JSON.
     */
    private JSONObject await(String start) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : page) {
                // Every script is taken to begin with "javascript:".
                String call = script.substring("javascript:".length()), arg = null;
                if (call.startsWith("(")) { // (fn)('arg') or (fn)("arg")
                    int end = call.indexOf(')');
                    // For "(onStatus)('{"info":"init finish"}')", end is the first ")". The text
                    // from end + 2 up to the last character is the quoted literal, which
                    // JSONTokener reads as a string whether the quotes are single or double. call
                    // becomes "onStatus {...}".
                    arg = (String) new JSONTokener(call.substring(end + 2, call.length() - 1)).nextValue();
                    call = call.substring(1, end) + " " + arg;
                }
                if (call.startsWith(start)) {
                    page.remove(script);
                    // Returns null when there is no argument or it is not a JSON object.
                    return arg == null || !arg.startsWith("{") ? null : new JSONObject(arg);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the page got no " + start + " in " + page);
    }

    /** The next call of the function with a message of this id (calls with other messages are passed over). */
    private JSONObject await(String function, int messageId) throws Exception {
        JSONObject message;
        while ((message = await(function + " ")).getInt("messageId") != messageId) ;
        return message;
    }

    /** Records a second of voice through the page's bridge: onRecordStart, then onRecordFinish with the file. */
    private String record(Runnable start, Runnable stop) throws Exception {
        start.run();
        await("onRecordStart");
        // Waits for 8000 more samples, about one second at the source's pace.
        for (int at = samples; samples < at + 8000; ) Thread.sleep(10);
        stop.run();
        String path = await("onRecordFinish ").getString("filePath");
        AmrTrack.describe(path, Files.readAllBytes(new File(path).toPath()));
        return path;
    }

    @Test
    public void voiceLibDrivesTheV2ServiceAndCallsThePageBack() throws Exception {
        RoomServer room = new RoomServer(config);
        lib.configWebView(RuntimeEnvironment.getApplication(), webView);
        VoiceJsInterface js = (VoiceJsInterface) shadowOf(webView).getJavascriptInterface("voiceLib");
        js.init("app", "{\"env\":" + LocalServerConfig.LOCAL_ENV + "}");
        // Requests answer on the next id: login 1 on 2, mic 5 on 6, logout 3 on 4, while text 18
        // is confirmed through onSend with id 18.
        js.sendMessage("1", "{\"appId\":\"app\",\"roomId\":\"r1\",\"userId\":\"u1\"}");
        assertEquals("init finish", await("onStatus ").getString("info"));
        assertEquals(0, await("onMessage", 2).getInt("result"));
        js.startPush();
        assertEquals(10006, await("onError ").getInt("code")); // no RECORD_AUDIO
        js.sendMessage("5", "{\"micType\":1}");
        assertEquals(0, await("onMessage", 6).getInt("result"));
        js.sendMessage("18", "{\"msgType\":1,\"textMsg\":\"hi\"}");
        assertEquals("hi", await("onSend", 18).getString("textMsg"));
        js.sendMessage("3", "{}");
        assertEquals("logout success", await("onMessage", 4).getString("msg"));
        // Exactly one LoginRoomReq must reach the room server.
        assertEquals(1, room.received.stream().filter(s -> s instanceof LoginRoomReq).count());

        String path = record(() -> js.startVoiceRecord("{\"mode\":1}"), js::stopVoiceRecord);
        js.startPlayVoice(path);
        await("onPlayStart");
        await("onPlayStop");
        // A "null" option string is expected to give onRecordError 10013.
        js.startVoiceRecord("null");
        assertEquals(10013, await("onRecordError ").getInt("code"));
        room.close();
    }

    @Test
    public void voiceLibV1DrivesTheV1ServiceAndStopsPlayback() throws Exception {
        TroopsServer troops = new TroopsServer();
        IndexServer index = new IndexServer(troops, config);
        // Version 1 in WebviewParam is what registers the voiceLibV1 interface.
        lib.configWebView(RuntimeEnvironment.getApplication(), WebviewParam.create().setVersion(1).builder(), webView);
        JsBridge js = (JsBridge) shadowOf(webView).getJavascriptInterface("voiceLibV1");
        js.init("app", "{\"env\":" + LocalServerConfig.LOCAL_ENV + "}");
        js.sendMessage("1", "{\"roomId\":\"r1\",\"userId\":\"ann\",\"thirdUser\":{\"uid\":\"u1\",\"nickname\":\"Ann\"}}");
        // The V1 status argument is JSON starting with its code, so the prefix selects status 3.
        assertEquals("connect server success", await("onStatus {\"code\":3").getString("info"));
        assertEquals(0, await("onMessage", 2).getInt("result"));
        // Each row is request id, request body and the messageId of the expected reply.
        String[][] calls = {{"5", "{\"micType\":1}", "6"}, {"7", "{}", "8"}, {"18", "{\"msgType\":1,\"textMsg\":\"hi\"}", "19"},
                {"22", "{\"micMode\":2}", "23"}, {"3", "{}", "4"}};
        for (String[] call : calls) {
            js.sendMessage(call[0], call[1]);
            await("onMessage", Integer.parseInt(call[2]));
        }
        assertEquals(1, index.count("AuthReq")); // one login from the page: no second one on status 3
        assertEquals(1, troops.count("LoginReq"));

        String path = record(() -> js.startVoiceRecord("{\"mode\":1}"), js::stopVoiceRecord);
        js.startPlayVoice(path);
        await("onPlayStart");
        // Stopping must clear isPlaying at once. After 1.2 s and an idle, no onPlayStop may have
        // reached the page.
        js.stopPlayVoice();
        assertFalse(lib.getVoiceFileService().isPlaying());
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.toString(), page.stream().noneMatch(c -> c.contains("onPlayStop")));
        index.stop();
        troops.stop();
    }
}
