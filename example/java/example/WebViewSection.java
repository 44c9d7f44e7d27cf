/*
 * Makes a page's calls into the SDK's voiceLib bridge on a WebView whose evaluateJavascript is
 * overridden to print and store every script the SDK sends back. It then opens the robot chat and
 * the in-app browser over an activity. Each page call is printed with page, made directly on the
 * VoiceJsInterface object, and followed by await. await pumps the main looper until some stored
 * script contains the expected fragment, then clears PAGE. The second part finds the windows the
 * SDK adds by listing the window manager's views and reads each WebView's state from its shadow.
 * It clicks the browser's buttons by their tags.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.VoiceJsInterface;
import com.quadatra.voice.lib.browser.RobotChartJsBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.config.LocalServerConfig;
import stubs.files.FileServer;
import stubs.h5.H5Server;
import stubs.room.RoomServer;

/**
 * A web page in the host's WebView drives the SDK through its bridge voiceLib (V2): init, login, a
 * text, a voice record (uploaded and recognised); every JavaScript call the SDK makes into the page is
 * printed. Then the robot chat screen opens over an activity, opens the in-app browser, and both close.
 */
class WebViewSection {

    /**
     * Filled from evaluateJavascript and cleared by each successful await, so each await sees only
     * scripts sent after the previous one.
     */
    private static final List<String> PAGE = new CopyOnWriteArrayList<>();

    static void run() throws Exception {
        Example.print("--- WebView page (voiceLib), robot chat, browser ---");
        Application app = RuntimeEnvironment.getApplication();
        RoomServer room = new RoomServer(Example.CONFIG);
        FileServer files = FileServer.start(Example.CONFIG);
        H5Server h5 = H5Server.start(Example.CONFIG);
        int[] t = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // the microphone hears 220 Hz (A3)
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t[0]++) buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 220 * t[0] / 8000));
                // size / 8 ms paces reads to 8000 samples per second.
                try { Thread.sleep(size / 8); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return size;
            }
        });

        WebView webView = new WebView(app) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                Example.print("page <- " + script);
                PAGE.add(script);
                // Calling super keeps the WebView's own evaluation after the script is recorded.
                super.evaluateJavascript(script, callback);
            }
        };
        QuadaTraLib lib = QuadaTraLib.getInstance();
        lib.configWebView(app, webView);
        // The bridge registered under the name voiceLib is fetched from the shadow, so its methods
        // can be called directly instead of from JavaScript.
        VoiceJsInterface voiceLib = (VoiceJsInterface) shadowOf(webView).getJavascriptInterface("voiceLib");
        page("voiceLib.init('webApp', '{\"env\":" + LocalServerConfig.LOCAL_ENV + "}')");
        voiceLib.init("webApp", "{\"env\":" + LocalServerConfig.LOCAL_ENV + "}");
        page("voiceLib.sendMessage('1', '{\"appId\":\"webApp\",\"roomId\":\"web\",\"userId\":\"surfer\"}')");
        voiceLib.sendMessage("1", "{\"appId\":\"webApp\",\"roomId\":\"web\",\"userId\":\"surfer\"}");
        // At runtime the fragment reads (onMessage)("{\"result\", so it matches a script that
        // calls onMessage with a quoted JSON string starting with a result key.
        await("(onMessage)(\"{\\\"result\\\"");
        page("voiceLib.sendMessage('18', '{\"msgType\":1,\"textMsg\":\"hello from a page\"}')");
        voiceLib.sendMessage("18", "{\"msgType\":1,\"textMsg\":\"hello from a page\"}");
        await("(onSend)");
        page("voiceLib.startVoiceRecord('{\"mode\":3}')");
        voiceLib.startVoiceRecord("{\"mode\":3}");
        await("onRecordStart");
        // from marks the sample count at record start. 12000 more samples is 1.5 s at 8000 Hz,
        // capped by the 5 s wait.
        int from = t[0];
        Example.idleUntil(() -> t[0] > from + 12000, 5000);
        page("voiceLib.stopVoiceRecord()");
        voiceLib.stopVoiceRecord();
        await("(onRecordFinish)");
        page("voiceLib.sendMessage('3', '{}')");
        voiceLib.sendMessage("3", "{}");
        // The logout step waits for result 0 with a msg beginning "logout success".
        await("(onMessage)(\"{\\\"result\\\":0,\\\"msg\\\":\\\"logout success");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Example.print("intoRobotChartUi(activity)");
        lib.intoRobotChartUi(activity);
        // Index 0 is the activity's own decor view, so index 1 is the first window added after it.
        WebView chat = (WebView) windows(activity).get(1);
        String url = shadowOf(chat).getLastLoadedUrl();
        // The page is fetched with a plain URL stream from the test process. The title is cut from
        // <title> through </title>, where + 8 is the closing tag's length.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Example.print("robot chat window loads " + url + ": " + html.substring(html.indexOf("<title>"), html.indexOf("</title>") + 8));
        }
        RobotChartJsBridge robot = (RobotChartJsBridge) shadowOf(chat).getJavascriptInterface("voiceLibRobotChartV1");
        Example.print("voiceLibRobotChartV1.getNetStatus() = " + robot.getNetStatus()
                + ", currentNetworkStatus() = '" + robot.currentNetworkStatus() + "'");
        Example.print("voiceLibRobotChartV1.jumpTo('{\"url\":\"" + Example.CONFIG.h5Url + "\",\"skipType\":\"1\"}')");
        robot.jumpTo("{\"url\":\"" + Example.CONFIG.h5Url + "\",\"skipType\":\"1\"}");
        // The browser is expected as a third window, and this wait gives up after 1 s without
        // failing.
        Example.idleUntil(() -> windows(activity).size() == 3, 1000);
        ViewGroup browser = (ViewGroup) windows(activity).get(2);
        Example.print("windows: " + windows(activity).size() + "; the browser loads "
                + shadowOf((WebView) browser.getChildAt(1)).getLastLoadedUrl());
        Example.print("browser: share");
        // Buttons are found by string tag: "4" is clicked for share and "5" for close.
        browser.findViewWithTag("4").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the intent being shared sits in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Example.print("started " + chooser.getAction() + " of " + share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        Example.print("browser: close");
        browser.findViewWithTag("5").performClick();
        Example.print("windows: " + windows(activity).size());
        Example.print("voiceLibRobotChartV1.quitRobotChartUi()");
        robot.quitRobotChartUi();
        // Only the activity's own window should remain, and like the other window waits this one
        // does not throw on timeout.
        Example.idleUntil(() -> windows(activity).size() == 1, 1000);
        Example.print("windows: " + windows(activity).size());

        lib.release();
        Example.idleUntil(() -> false, 100);
        // Servers stop after release and a short idle, in the reverse of the order they started.
        h5.stop();
        files.stop();
        room.close();
    }

    private static void page(String call) {
        Example.print("page -> " + call);
    }

    /** Runs the main looper until the SDK called the page so. */
    private static void await(String call) throws InterruptedException {
        if (!Example.idleUntil(() -> PAGE.stream().anyMatch(s -> s.contains(call)), 10000)) {
            throw new IllegalStateException("the page got no " + call);
        }
        PAGE.clear();
    }

    /** The activity's own window and the ones the SDK adds over it (earlier sections' activities left out). */
    private static List<View> windows(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews());
        // A view is dropped only when it is another object of exactly the decor view's class. This
        // activity's decor and all views of other classes stay, in the window manager's order.
        views.removeIf(v -> v != decor && v.getClass() == decor.getClass());
        return views;
    }
}
