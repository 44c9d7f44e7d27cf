/*
 * Tests SimpleBrowser, which shows each page as an extra window in the activity's WindowManager: a
 * ViewGroup holding a toolbar of tagged image buttons and, at child 1, the WebView. The helpers
 * open a page and check that exactly one window was added, reach the WebView, and fake a followed
 * link through the WebView shadow's client and history. The first test walks the toolbar and the
 * ways the window closes. The second checks the window's layout and the fullscreen custom-view
 * window that the chrome client adds and removes. Window counts come from RobotChartTest.windows,
 * where index 0 is the activity's own window.
 */
package com.quadatra.voice.lib.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The in-app browser SimpleBrowser and the window helpers it shows itself through. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Each test gets a fresh, set-up activity, and the browser is built on it so its windows land
     * in this activity's WindowManager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SimpleBrowser browser = new SimpleBrowser(activity);

    /**
     * Expects the browser window to be the only one over the activity, so a test must close the
     * browser before calling open again.
     */
    private ViewGroup open(String url) {
        browser.loadUrl(url);
        List<View> windows = RobotChartTest.windows(activity);
        assertEquals(2, windows.size());
        return (ViewGroup) windows.get(1);
    }

    private static WebView webView(ViewGroup window) {
        // Relies on the WebView being the window's second child; reordering the browser's layout
        // breaks every lookup here.
        return (WebView) window.getChildAt(1);
    }

    private static void click(ViewGroup window, String tag) {
        // findViewWithTag gives null for an unknown tag, which fails with a NullPointerException;
        // performClick is true only when a click listener is set, so the assert also shows the
        // button is wired.
        assertTrue(window.findViewWithTag(tag).performClick());
    }

    /** A link the page follows. */
    static WebResourceRequest link(String url) {
        // A main-frame, user-gesture GET with no headers and no redirect, so
        // shouldOverrideUrlLoading can be called directly; RobotChartTest uses it too.
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page follows a link: the browser loads it in its own WebView (the engine keeps both pages in its history). */
    private static void follow(WebView web, String url) {
        ShadowWebView shadow = shadowOf(web);
        // The shadow keeps no history by itself, so the current URL is pushed before the client
        // handles the link and the new URL after it, leaving two entries for the back button to
        // walk.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, link(url));
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
    }

    @Test
    public void toolbarGoesBackForwardReloadsSharesAndBackWithoutHistoryCloses() {
        ViewGroup window = open("http://127.0.0.1/one");
        WebView web = webView(window);
        assertEquals("http://127.0.0.1/one", shadowOf(web).getLastLoadedUrl());
        for (String tag : new String[] {"1", "2", "3", "4", "5"}) {
            assertNotNull(((ImageView) window.findViewWithTag(tag)).getDrawable());
        }
        follow(web, "http://127.0.0.1/two");
        // By the counts checked below, "3" reloads and "4" shares; the shared text is the followed
        // link, not the URL first opened.
        click(window, "3");
        click(window, "4");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " http://127.0.0.1/two",
                chooser.getAction() + " " + share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        click(window, "1");
        click(window, "2");
        // One call each shows that, in this sequence, "3" reloaded, "1" went back and "2" went
        // forward.
        assertEquals("1 1 1", shadowOf(web).getReloadInvocations() + " " + shadowOf(web).getGoBackInvocations()
                + " " + shadowOf(web).getGoForwardInvocations());
        // Once the history is used up, back closes the browser window instead of going back.
        click(window, "1");
        click(window, "1");
        assertEquals(1, RobotChartTest.windows(activity).size()); // no history left: closed
        // The hardware back key on a page with no followed links closes the window the same way.
        RobotChartTest.pressBack(webView(open("http://127.0.0.1/three")));
        assertEquals(1, RobotChartTest.windows(activity).size());
        // Tag "5" closes the window at once, whatever the history.
        click(open("http://127.0.0.1/four"), "5");
        assertEquals(1, RobotChartTest.windows(activity).size());
    }

    @Test
    public void windowsAreAddedFullScreenAndRemovedThroughTheWindowManager() {
        ViewGroup window = open("http://127.0.0.1/video");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        // Masks out the other flags so only the fullscreen bit is compared.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebView web = webView(window);
        assertTrue(web.getSettings().getJavaScriptEnabled());

        View video = new View(activity);
        // A one-element array lets the lambdas count how many times a CustomViewCallback was
        // called.
        int[] hidden = {0};
        // Showing a custom view adds it as a third window in landscape and makes the WebView
        // INVISIBLE rather than GONE.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertEquals(3, RobotChartTest.windows(activity).size());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ((WindowManager.LayoutParams) video.getLayoutParams()).screenOrientation);
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(2, RobotChartTest.windows(activity).size());

        // the back key and a quit in fullscreen end it for the page too, and take its window away
        video = new View(activity);
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        // The back key on the video window ends fullscreen and removes that window, leaving the
        // activity and the browser.
        RobotChartTest.pressBack(video);
        assertEquals(2, RobotChartTest.windows(activity).size());
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0]++);
        // quit removes the video window and the browser window in one call and destroys the
        // WebView.
        browser.quit();
        assertEquals(1, RobotChartTest.windows(activity).size());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Three custom views were shown and each was ended once, by the page's hide, by back and
        // by quit, so three callback calls.
        assertEquals(3, hidden[0]);
    }
}
