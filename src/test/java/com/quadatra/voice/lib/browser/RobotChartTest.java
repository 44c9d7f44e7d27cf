/*
 * Tests the robot chat screen, which the library opens as a bare WebView window over the activity,
 * against a local H5Server and a local server config. It also holds the static helpers the browser
 * tests share: listing windows from the shadow WindowManager and delivering a back key to a view.
 * The main test is one ordered sequence: init, open, check the load URL, the bridge's network and
 * jump calls, recording, fullscreen video, then closing by back, by the library and by the page.
 * Each step relies on the windows left by the step before. The v1 test shows that version 1 opens
 * nothing.
 */
package com.quadatra.voice.lib.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.model.VoiceParam;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import stubs.config.LocalServerConfig;
import stubs.h5.H5Server;

/** The robot chat screen from QuadaTraLib.intoRobotChartUi: its window, the H5 page and the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class RobotChartTest {
    private final LocalServerConfig config = new LocalServerConfig();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The library comes from getInstance and is shared, so tearDown releases it after every test
     * and the next init starts fresh.
     */
    private final QuadaTraLib lib = QuadaTraLib.getInstance();
    private H5Server h5;

    @After
    public void tearDown() {
        lib.release();
        // Only the main test starts the H5 server, hence the null check.
        if (h5 != null) h5.stop();
    }

    /** The back key as the window hands it to the view (the WebView shadow has no key handling of its own). */
    static void pressBack(View view) {
        // Shadow.directlyOn runs View's real dispatchKeyEvent; only ACTION_DOWN is sent, so the
        // code under test must act on key down.
        Shadow.directlyOn(view, View.class, "dispatchKeyEvent",
                ClassParameter.from(KeyEvent.class, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /** The windows on screen: the activity's first. */
    static List<View> windows(Activity activity) {
        // The cast holds because Robolectric backs the activity's WindowManager with
        // ShadowWindowManagerImpl.
        return ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
    }

    private void init(int version) {
        VoiceParam param = VoiceParam.create().setEnv(LocalServerConfig.LOCAL_ENV).builder();
        // Version 2 enables the robot chat; v1HasNoRobotChat shows that version 1 opens no window.
        param.setVersion(version);
        lib.init(activity.getApplicationContext(), "app", param);
    }

    private WebView open() {
        lib.intoRobotChartUi(activity);
        assertEquals(2, windows(activity).size()); // the activity's and the robot chat's
        // Unlike the browser, the chat's window view is the WebView itself.
        return (WebView) windows(activity).get(1);
    }

    /**
     * Polls up to 1000 times, 10 ms apart, about 10 s plus idling. Each round runs the main looper
     * so posted scripts get evaluated. Only the last evaluated script is checked, so one that is
     * replaced before a check is missed.
     */
    private String awaitScript(WebView web, String start) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(start)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + start);
    }

    @Test
    public void robotChatShowsTheH5PageWithItsBridgeAndCloses() throws Exception {
        h5 = H5Server.start(config);
        ServerConfigManager.getInstance().setDelegate(config);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Fake microphone: each read takes size / 8 ms and reports a full buffer; a read
                // of 1280 shorts sleeps 160 ms.
                try { Thread.sleep(size / 8); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return size;
            }
        });
        init(2);
        WebView web = open();
        String url = shadowOf(web).getLastLoadedUrl();
        // The dots in h5Url are escaped so they match literally; the uuid is 36 hex digits and
        // dashes.
        assertTrue(url, url.matches(config.h5Url.replace(".", "\\.")
                + "\\?appid=app&uuid=[-0-9a-f]{36}&appversion=.*&ostype=Android&vendor=\\w+&model=\\w+&osversion=15"));
        RobotChartJsBridge page = (RobotChartJsBridge) shadowOf(web).getJavascriptInterface("voiceLibRobotChartV1");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected WiFi network makes the bridge report true and "WiFi".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("true WiFi", page.getNetStatus() + " " + page.currentNetworkStatus());

        // links: the H5 page's own origin stays in the chat with its bridge, other sites open in the in-app browser
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BrowserTest.link(config.h5Url + "?next"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BrowserTest.link("http://127.0.0.1/other"));
        // The same-origin link replaced the chat's own last-loaded URL, while the other link left
        // it alone and opened the third window.
        assertEquals(config.h5Url + "?next", shadowOf(web).getLastLoadedUrl());
        assertEquals(3, windows(activity).size());
        // The browser window's WebView is at child 1, as in BrowserTest.
        WebView other = (WebView) ((ViewGroup) windows(activity).get(2)).getChildAt(1);
        assertEquals("http://127.0.0.1/other", shadowOf(other).getLastLoadedUrl());
        // Closes the in-app browser, bringing the count back to two before the jumps.
        pressBack(other);
        // Jump requests are handled on the main looper, hence the idle; skipType "1" opens the
        // in-app browser and "2" starts an ACTION_VIEW activity.
        page.jumpTo("{\"url\":\"http://127.0.0.1/a\",\"skipType\":\"1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, windows(activity).size()); // the in-app browser over it
        page.jumpTo("{\"url\":\"http://127.0.0.1/b\",\"skipType\":\"2\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/b", view.getAction() + " " + view.getDataString());
        // With activity checks on, startActivity throws when nothing resolves the intent, so the
        // repeated jump must survive that.
        shadowOf(activity.getApplication()).checkActivities(true); // a device with no browser app: nothing opens, no crash
        page.jumpTo("{\"url\":\"http://127.0.0.1/b\",\"skipType\":\"2\"}");
        shadowOf(Looper.getMainLooper()).idle();

        page.startVoiceRecord("{\"mode\":1}");
        awaitScript(web, "javascript:onRecordStart()");
        page.stopVoiceRecord();
        String finish = awaitScript(web, "javascript:(onRecordFinish)('");
        // The finish script passes a single-quoted JSON text. Index 28 is its opening quote and
        // the last character is dropped, and JSONTokener accepts single-quoted strings, so it
        // yields the inner JSON whose filePath must end in .amr.
        assertTrue(new JSONObject((String) new JSONTokener(finish.substring(28, finish.length() - 1)).nextValue()).getString("filePath").endsWith(".amr"));

        // fullscreen video: a landscape window of its own while the page is hidden; back and quit end it for the page too
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        int[] hidden = {0};
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ((WindowManager.LayoutParams) video.getLayoutParams()).screenOrientation);
        assertEquals(View.INVISIBLE, web.getVisibility());
        pressBack(video);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Three windows remain because the browser opened by skipType "1" is still on top.
        assertEquals(3, windows(activity).size());
        assertEquals(1, hidden[0]);

        // The chat's back key closes the in-app browser too, not just the chat.
        pressBack(web); // closes the browser and the robot chat
        assertEquals(1, windows(activity).size());
        // Reopens the chat and puts a video up, so that quitRobotChartUi has to end the fullscreen
        // as well; the count becomes 2.
        shadowOf(open()).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0]++);
        lib.quitRobotChartUi();
        assertEquals(1, windows(activity).size());
        assertEquals(2, hidden[0]);
        page = (RobotChartJsBridge) shadowOf(open()).getJavascriptInterface("voiceLibRobotChartV1");
        // The page's own quit call runs through the main looper, hence the idle before counting.
        page.quitRobotChartUi();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windows(activity).size());
    }

    @Test
    public void v1HasNoRobotChat() {
        init(1);
        lib.intoRobotChartUi(activity);
        assertEquals(1, windows(activity).size());
    }
}
