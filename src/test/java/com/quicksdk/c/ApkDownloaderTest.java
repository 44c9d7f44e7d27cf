/*
 * Tests ApkDownloader against an in-process HttpServer on a free loopback port. The server sends a
 * 3000-byte body in two writes; for /slow it holds the second write until the release latch opens,
 * and for /missing it replies 404. The downloader reports its stages as Message.what values to a
 * main-looper Handler, which logs each value once per run of repeats, so tests compare the
 * sequence of stages: 2 and 3, then 5 on success, 4 on failure and 6 on cancel. waitFor idles the
 * main looper until the wanted stage arrives.
 */
package com.quicksdk.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lib.commonlib.CommonLib;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {
    /**
     * Filled with (byte) i, so the bytes cycle 0..255; byte 300 is 44.
     */
    private final byte[] body = new byte[3000];
    /**
     * /slow blocks on this latch after its first 1000 bytes; tearDown also opens it so a blocked
     * handler thread can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Integer> whats = new ArrayList<>();
    private HttpServer server;
    private ApkDownloader downloader;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow");
            // /missing gets a 404 but still declares and sends the full body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                if (slow) release.await();
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        CommonLib.getInstance().setContext(activity);
        downloader = new ApkDownloader(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Repeats of the same stage in a row are logged once, so many progress messages
                // with what 3 become a single 3; msg.what is compared with the unboxed Integer by
                // value.
                if (whats.isEmpty() || whats.get(whats.size() - 1) != msg.what) whats.add(msg.what);
            }
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Up to 1000 rounds of 10 ms, about 10 s, ending silently on timeout.
     */
    private void waitFor(int what) throws InterruptedException {
        for (int i = 0; i < 1000 && !whats.contains(what); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadEndsInRenamedFile() throws Exception {
        assertTrue(downloader.getDownloadDir().endsWith("/gameApk/YOUR_PRODUCT_CODE"));
        downloader.download(url("/app.apk"), "game.apk");
        waitFor(5);
        assertEquals(List.of(2, 3, 5), whats);
        // The finished file, under the name that was passed in, must match the served body
        // exactly.
        assertArrayEquals(body, Files.readAllBytes(new File(downloader.getDownloadDir(), "game.apk").toPath()));
    }

    @Test
    public void cancelEndsWithSixAndNoFile() throws Exception {
        downloader.download(url("/slow"), "game.apk");
        waitFor(3);
        // Cancelled while /slow is stalled at stage 3; the latch is then opened so the server can
        // finish writing.
        downloader.cancel();
        release.countDown();
        waitFor(6);
        assertEquals(List.of(2, 3, 6), whats);
        // A cancelled download must leave nothing in the download directory, neither a partial
        // file nor a finished one.
        assertEquals(0, new File(downloader.getDownloadDir()).list().length);
    }

    @Test
    public void cancelAfterTheEndLeavesTheNextDownload() throws Exception {
        downloader.download(url("/app.apk"), "game.apk");
        waitFor(5);
        Thread.sleep(100);
        // A cancel after the download ended must not affect the next one.
        downloader.cancel();
        whats.clear();
        downloader.download(url("/app.apk"), "again.apk");
        waitFor(5);
        assertEquals(List.of(2, 3, 5), whats);
    }

    @Test
    public void failingUrlGivesFour() throws Exception {
        downloader.download(url("/missing"), "game.apk");
        waitFor(4);
        // Only the last stage is checked, since whether progress comes before the failure is not
        // fixed.
        assertEquals(4, (int) whats.get(whats.size() - 1));
    }

    @Test
    public void retryAfterAFailedFirstDownloadSucceeds() throws Exception {
        downloader.download(url("/missing"), "game.apk");
        waitFor(4);
        whats.clear();
        // A short pause after the failure before the retry, which must then run through every
        // stage.
        Thread.sleep(100);
        downloader.download(url("/app.apk"), "game.apk");
        waitFor(5);
        assertEquals(List.of(2, 3, 5), whats);
    }
}
