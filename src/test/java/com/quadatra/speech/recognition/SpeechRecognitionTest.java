/*
 * Drives the gender-recognition library under Robolectric with a synthetic tone that comes from
 * the shadowed microphone, from a raw track registered with the shadow extractor and decoder, or
 * from a loopback HTTP server. Each request is built by param, where the type picks the source (0
 * microphone, 1 file, 2 and 3 a URL in these tests) and the ext is "e" plus that type, so every
 * callback can be matched to its request. Callbacks land in the shared got list, either as the
 * result object or as a "code ext" string. waitFor polls that list while idling the main looper,
 * because deliveries are posted there. Each test is bracketed by init in setUp and release in
 * tearDown on the one shared library instance.
 */
package com.quadatra.speech.recognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Looper;

import com.norletix.audio.AudioEngineTest;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
    /**
     * One process-wide instance serves every test, so the init and release around each test are
     * what bracket its use.
     */
    private final SpeechRecognitionLib lib = SpeechRecognitionLib.getInstance();
    /**
     * Holds callbacks in arrival order. A result delivered off the main thread is stored as a
     * marker string, so the later cast to GenderRecognitionResult fails and exposes it.
     */
    private final List<Object> got = new ArrayList<>();
    private final RecognitionCallback callback = new RecognitionCallback() {
        @Override
        public void onResult(GenderRecognitionResult result) {
            got.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off the main thread");
        }

        @Override
        public void onError(RecognitionError error) {
            // Errors become "code ext", e.g. "1004 e0" for a microphone request made without
            // permission.
            got.add(error.getErrorCode() + " " + error.getExt());
        }
    };
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lib.init(app, null);
    }

    @After
    public void tearDown() {
        lib.release();
        if (server != null) server.stop(0);
    }

    /**
     * The ext echoes the type, so type 1 gives "e1" and its errors read like "1005 e1".
     */
    private static RecongnitionParam param(int type, String path) {
        RecongnitionParam param = new RecongnitionParam();
        param.setRecognitionType(type);
        param.setFilePath(path);
        param.setExt("e" + type);
        return param;
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 s, and idles the main looper each round so posted
     * callbacks run. On timeout it returns quietly and leaves the failure to the assertion that
     * follows.
     */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && got.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sample i of a tone of freq Hz. */
    private static short tone(double freq, int rate, int i) {
        // Amplitude 8000 stays well inside the 16-bit range. The index drives the phase, so at 120
        // Hz and rate 16000 the positive peak falls near i = 16000 / (4 · 120) ≈ 33.
        return (short) (8000 * Math.sin(2 * Math.PI * freq * i / rate));
    }

    private void micTone(double freq) {
        // Granting RECORD_AUDIO lets the microphone path start; micWithoutPermissionIs1004 skips
        // this step and expects 1004.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A one-element array carries the sample position across reads, because the anonymous
        // class can only capture effectively final locals.
        final int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Every read fills the whole request, so the library sees a continuous 16 kHz tone
                // with no gaps.
                for (int i = 0; i < size; i++) buf[off + i] = tone(freq, 16000, at[0]++);
                return size;
            }
        });
    }

    /** The host's part: a 44.1 kHz stereo 8-bit track at path, and a decoder that widens it to 16-bit PCM. */
    private byte[] fileTrack(String path, double freq, double seconds) {
        // Two bytes per frame, one 8-bit sample per channel: 3 s gives 132300 frames and 264600
        // bytes.
        int frames = (int) (44100 * seconds);
        byte[] data = new byte[frames * 2];
        // Both channels of frame i/2 get the same sample. Shifting right by 8 keeps the high byte
        // (-32..31 for amplitude 8000), and adding 128 makes it unsigned, 96..159.
        for (int i = 0; i < data.length; i++) data[i] = (byte) ((tone(freq, 44100, i / 2) >> 8) + 128);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_8BIT);
        // Duration is in microseconds, so 3 s gives 3000000.
        format.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1000000));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
        // Undoes the packing: subtracting 128 and shifting left by 8 turns byte 159 into 31 << 8 =
        // 7936. Each input byte yields one two-byte short, which is why the output buffer (2048)
        // is twice the input buffer (1024).
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(1024, 2048,
                (in, out) -> {
                    while (in.hasRemaining()) out.putShort((short) (((in.get() & 0xff) - 128) << 8));
                }));
        // Callers also write these bytes to the path, so the file exists on disk as well as in the
        // extractor.
        return data;
    }

    @Test
    public void initCopiesModelToFilesDir() throws Exception {
        File model = new File(app.getFilesDir(), "model.dat");
        // The model is copied in the background after init, so this polls until the file is
        // non-empty, for up to about 5 s, and then compares it byte for byte with the asset.
        for (int i = 0; i < 500 && model.length() == 0; i++) Thread.sleep(10);
        assertArrayEquals(app.getAssets().open("model.dat").readAllBytes(), Files.readAllBytes(model.toPath()));
    }

    @Test
    public void micGivesResultsOnMainThreadUntilStopAndBusyIs1000() throws Exception {
        // The assertions below expect this 120 Hz tone to be classified as gender 1 with result 0.
        micTone(120);
        lib.startGenderRecongnition(param(0, null), callback);
        waitFor(2);
        // A second start while the first is still running must be answered with "1000 e0".
        // waitFor(got.size() + 1) waits for exactly one more entry.
        lib.startGenderRecongnition(param(0, null), callback);
        waitFor(got.size() + 1);
        lib.stopGenderRecongnition();
        shadowOf(Looper.getMainLooper()).idle();
        // Snapshots the count after stop. If another 200 ms and a looper idle bring nothing new,
        // stop halted delivery.
        int count = got.size();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, got.size());
        assertTrue(got.contains("1000 e0"));
        // With the busy error removed, only results may remain, and any marker string from an
        // off-main-thread delivery makes the cast fail.
        got.remove("1000 e0");
        assertTrue(got.size() >= 2);
        for (Object o : got) {
            GenderRecognitionResult r = (GenderRecognitionResult) o;
            assertEquals(1, r.getGender());
            assertEquals(0, r.getResult());
            assertEquals("e0", r.getExt());
        }
    }

    @Test
    public void micWithoutPermissionIs1004() throws Exception {
        lib.startGenderRecongnition(param(0, null), callback);
        waitFor(1);
        assertEquals("1004 e0", got.get(0));
    }

    /** The host's decoder now and then still holds all its input buffers past the wait. */
    @Test
    @Config(shadows = AudioEngineTest.BusyMediaCodec.class)
    public void fileGivesOneResultPerBlock() throws Exception {
        // A 220 Hz, 3 s file is expected to give gender 2. The extra 200 ms and idle after the
        // first result prove that exactly one result arrives for the whole file.
        File file = new File(app.getFilesDir(), "high.raw");
        Files.write(file.toPath(), fileTrack(file.getPath(), 220, 3));
        lib.startGenderRecongnition(param(1, file.getPath()), callback);
        waitFor(1);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(2, ((GenderRecognitionResult) got.get(0)).getGender());
    }

    @Test
    public void fileErrors() throws Exception {
        File file = new File(app.getFilesDir(), "short.raw");
        Files.write(file.toPath(), fileTrack(file.getPath(), 220, 1));
        // An empty path is expected to give 1001, and a missing file 1005. Both requests are sent
        // back to back before any wait.
        lib.startGenderRecongnition(param(1, ""), callback);
        lib.startGenderRecongnition(param(1, file.getPath() + ".missing"), callback);
        waitFor(2);
        lib.stopGenderRecongnition();
        // After stop, a file that exists but holds only one second of track is also expected to be
        // reported as 1005.
        lib.startGenderRecongnition(param(1, file.getPath()), callback);
        waitFor(3);
        assertEquals(List.of("1001 e1", "1005 e1", "1005 e1"), got);
    }

    @Test
    public void urlIsDownloadedThenRecognised() throws Exception {
        // fileTrack registers the extractor track under filesDir/low.raw, the same name as the URL
        // path. Recognition of the download therefore only decodes if it reads from that path.
        final byte[] body = fileTrack(app.getFilesDir() + "/low.raw", 120, 3);
        // Port 0 lets the system choose a free port, which is read back when building base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/low.raw");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        lib.startGenderRecongnition(param(2, base + "/low.raw"), callback);
        waitFor(1);
        assertEquals(1, ((GenderRecognitionResult) got.get(0)).getGender());
        lib.stopGenderRecongnition();
        // A 404 download is expected to give "1006 e2". Type 3 with the bare base URL is expected
        // to give "1005 e3". subList(1, 3) skips the first result.
        lib.startGenderRecongnition(param(2, base + "/none.raw"), callback);
        waitFor(2);
        lib.stopGenderRecongnition();
        lib.startGenderRecongnition(param(3, base), callback);
        waitFor(3);
        assertEquals(List.of("1006 e2", "1005 e3"), got.subList(1, 3));
    }

    @Test
    public void releaseDropsUndeliveredCallbacks() throws Exception {
        micTone(120);
        lib.startGenderRecongnition(param(0, null), callback);
        lib.startGenderRecongnition(param(0, null), callback);
        // The main looper is not idled before release, so anything posted during these 300 ms,
        // results and the busy error alike, is still queued. The test requires release to discard
        // it all.
        Thread.sleep(300);
        lib.release();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
    }
}
