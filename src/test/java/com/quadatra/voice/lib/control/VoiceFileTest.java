/*
 * Robolectric tests that drive QuadaTraLib's voice file service against a local FileServer. They
 * cover recording from a shadowed microphone that yields a synthetic tone, upload and recognition,
 * gender detection, playback by path and by URL, error callbacks and cache trimming. setUp points
 * ServerConfigManager at the shared LocalServerConfig, starts the server, installs the microphone
 * source, registers the dispatch callback and inits the library, fetching the service only after
 * status 3 arrives; tearDown undoes this in reverse. All callbacks write to the shared got list
 * and the volume callbacks raise maxLevel, so tests assert on the exact order of events and on the
 * loudest level seen. waitFor idles the main looper between polls because the callbacks are posted
 * there.
 */
package com.quadatra.voice.lib.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.commonlib.dispatch.MessageCallback;
import com.norletix.audio.model.AudioParam;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.audio.VoiceRecordTask;
import com.quadatra.voice.lib.common.VoiceFileCache;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.interfaces.VoiceFileService;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.config.LocalServerConfig;
import stubs.files.AmrTrack;
import stubs.files.FileServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceFileTest {
    /** 2.5 s of a 110 Hz tone (A2, a low voice) at 8 kHz, then silence. */
    private static final int TONE = 20000;
    /**
     * The same object is handed to ServerConfigManager and FileServer, so a test can change
     * uploadUrl after setUp and the library sees it.
     */
    private final LocalServerConfig config = new LocalServerConfig();
    private final List<String> got = new ArrayList<>();
    /**
     * A one-element array so the anonymous source and the lambdas can share and bump it; it counts
     * every sample handed out across reads and drives both the tone's phase and the waitFor
     * conditions.
     */
    private final int[] samples = {0};
    /** The microphone's rate. */
    private int rate = 8000;
    private FileServer server;
    private VoiceFileService files;
    /**
     * Set only by onFinish, so it stays null when a recording ends in an error; recordErrors
     * relies on that.
     */
    private VoiceFileInfo info;
    /**
     * Raised by both the record and the play callbacks; playAFile zeroes it before playback so its
     * assertion measures playback alone.
     */
    private int maxLevel;

    /**
     * onFinish stores the result instead of logging it, which is why a clean recording leaves only
     * "start" in got.
     */
    private final RecordCallback recordCallback = new RecordCallback() {
        public void onStart(RecordParam p) { got.add("start"); }
        public void onFinish(VoiceFileInfo i) { info = i; }
        public void onError(int code, String msg, RecordParam p) { got.add("error " + code); }
        public void onVolume(int level, float avg) { maxLevel = Math.max(maxLevel, level); }
    };
    private final PlayCallback playCallback = new PlayCallback() {
        public void onStart() { got.add("play"); }
        public void onFinish() { got.add("finish"); }
        public void onError(int code, String msg) { got.add("error " + code); }
        public void onVolume(int level, float avg) { maxLevel = Math.max(maxLevel, level); }
    };
    /**
     * onError keeps the attached object in the line, so a test can assert the exact
     * download-failure text.
     */
    private final MessageCallback dispatch = new MessageCallback() {
        public void onStatus(int status, Object o) { got.add("status " + status); }
        public void onError(int code, Object o) { got.add("dispatch " + code + " " + o); }
        public void onMessage(int id, Object o) { }
        public void onSend(boolean ok, int id, Object o) { }
    };

    @Before
    public void setUp() throws Exception {
        // Set before init so the library resolves its addresses for LOCAL_ENV from this config.
        ServerConfigManager.getInstance().setDelegate(config);
        server = FileServer.start(config);
        // Sample n is 8000·sin(2π·110·n/rate) while n < TONE·rate/8000 and zero afterwards; at 8
        // kHz, n = 20 gives sin(1.728) ≈ 0.988, so about 7901.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, samples[0]++) {
                    // TONE * rate stays in int range even at 44100 Hz: 20000 × 44100 =
                    // 882,000,000, below 2^31.
                    buf[off + i] = (short) (samples[0] < TONE * rate / 8000 ? 8000 * Math.sin(2 * Math.PI * 110 * samples[0] / rate) : 0);
                }
                // Pauses 2 ms per read, so samples[0] grows gradually and the waitFor thresholds
                // are crossed while recording is still running.
                try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                // Every read is reported as complete, never short.
                return size;
            }
        });
        QuadaTraLib.getInstance().addMessageCallback(dispatch);
        QuadaTraLib.getInstance().init(RuntimeEnvironment.getApplication(), "appId",
                VoiceParam.create().setEnv(LocalServerConfig.LOCAL_ENV).builder());
        // got.remove returns true only once the line is there, and it removes it, so every test
        // starts with an empty got.
        waitFor(() -> got.remove("status 3"));
        files = QuadaTraLib.getInstance().getVoiceFileService();
    }

    @After
    public void tearDown() {
        QuadaTraLib.getInstance().release();
        QuadaTraLib.getInstance().removeMessageCallback(dispatch);
        server.stop();
    }

    /**
     * Tries up to 1000 times at 10 ms, about 10 s, and returns silently on timeout, so a missed
     * condition surfaces in the assertion that follows.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records the tone and some silence, then stops. */
    private void record(int mode, boolean gender) throws Exception {
        // The ext1 value "x" is read back from the result in
        // recordUploadsRecognisesAndTellsTheGender.
        files.startVoiceRecord(RecordParam.create().setMode(mode).setGenderRecognitionFlag(gender).setExt1("x").builder(), recordCallback);
        // At 8 kHz this is 24000 samples: 2.5 s of tone plus 0.5 s of silence.
        waitFor(() -> samples[0] > TONE + 4000);
        // isRecording must be true before the stop and already false when stopVoiceRecord returns.
        assertTrue(files.isRecording());
        files.stopVoiceRecord();
        assertFalse(files.isRecording());
        // Ends on either a finished recording or the upload error that recordErrors provokes.
        waitFor(() -> info != null || got.contains("error 10014"));
    }

    @Test
    public void recordUploadsRecognisesAndTellsTheGender() throws Exception {
        // This run expects an upload URL, recognised text and a gender; playAFile's mode 1 yields
        // no URL.
        record(3, true);
        byte[] file = Files.readAllBytes(new File(info.getFilePath()).toPath());
        // The recording must begin with the AMR file header "#!AMR\n".
        assertEquals("#!AMR\n", new String(file, 0, 6, "US-ASCII"));
        assertEquals(Arrays.asList("start"), got);
        assertTrue(maxLevel > 60);
        // About 3 s of samples were recorded, so the duration should be just under or over that;
        // 2.9 leaves slack.
        assertTrue(info.getDuration() > 2.9f);
        assertEquals("x", info.getExt1());
        assertEquals(1, info.getGender());
        assertEquals("A2", info.getText());
        // Fetches the uploaded copy from the returned URL and checks that it matches the local
        // file byte for byte.
        try (InputStream in = new URL(info.getUrl()).openStream()) {
            assertArrayEquals(file, in.readAllBytes());
        }
    }

    @Test
    public void recordAt44100HzTellsTheGender() throws Exception {
        // Set before any read, so the source's tone length and phase use 44100 Hz from the first
        // sample.
        rate = 44100;
        // Waits until model.dat exists in the app's files directory before recording with gender
        // recognition on.
        waitFor(() -> new File(RuntimeEnvironment.getApplication().getFilesDir(), "model.dat").exists());
        // The task is built directly, bypassing the service, so its AudioParam can carry 44100 Hz.
        VoiceRecordTask task = new VoiceRecordTask(null, null);
        AudioParam param = new AudioParam();
        param.sampleSizeInHz = rate;
        // 882 frames is 20 ms at 44100 Hz.
        param.framesPerBuffer = 882;
        task.setAudioParam(param);
        task.setFilePath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "v44.amr").getPath());
        task.setRecordParam(RecordParam.create().setMode(1).setGenderRecognitionFlag(true).builder());
        task.setRecordCallback(recordCallback);
        // The flag must be set before the thread starts; clearing it later ends the run loop, and
        // join waits for that.
        task.setRunFlag(true);
        Thread thread = new Thread(task);
        thread.start();
        // 110250 + 4000 = 114250 samples, so the trailing silence here is only about 0.09 s.
        waitFor(() -> samples[0] > TONE * rate / 8000 + 4000);
        task.setRunFlag(false);
        thread.join();
        // The finished result may still arrive through the looper after join returns.
        waitFor(() -> info != null);
        assertEquals(1, info.getGender());
    }

    @Test
    public void recordErrors() throws Exception {
        // A null RecordParam must yield error 10013 at once, before any recording starts.
        files.startVoiceRecord(null, recordCallback);
        // Loopback port 1, where nothing is expected to listen, so the upload fails with error
        // 10014 and onFinish never runs.
        config.uploadUrl = "http://127.0.0.1:1/upload";
        record(2, false);
        assertEquals(Arrays.asList("error 10013", "start", "error 10014"), got);
        assertNull(info);
    }

    @Test
    public void playAFile() throws Exception {
        // Mode 1 records without uploading, as the null URL below asserts.
        record(1, false);
        assertNull(info.getUrl());
        String path = info.getFilePath();
        // Gives the AmrTrack stub the file's path and bytes before the file is played.
        AmrTrack.describe(path, Files.readAllBytes(new File(path).toPath()));
        maxLevel = 0;
        files.startPlayVoice(path, playCallback);
        waitFor(() -> got.contains("finish"));
        assertTrue(maxLevel > 60);
        assertFalse(files.isPlaying());
        // This second playback is stopped at once; isPlaying must change synchronously on both
        // calls.
        files.startPlayVoice(path, playCallback);
        assertTrue(files.isPlaying());
        files.stopPlayVoice();
        assertFalse(files.isPlaying());
        // An empty path and a missing file each end in error 10010.
        files.startPlayVoice("", playCallback);
        files.startPlayVoice(path + ".none", playCallback);
        // Five lines: start, play, finish and the two errors; the stopped playback adds none of
        // its own.
        waitFor(() -> got.size() == 5);
        // The extra wait lets any late callback land, so the exact list below would catch an extra
        // line.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start", "play", "finish", "error 10010", "error 10010"), got);
    }

    @Test
    public void playAUrlDownloadsOnceThenFromTheCache() throws Exception {
        // Mode 2 yields an upload URL, which the playback below uses.
        record(2, false);
        // The expected cache path joins the recording's directory with the URL's last segment: a
        // parent of /c/voice and a URL ending in /files/a.amr give /c/voice/a.amr.
        String local = new File(info.getFilePath()).getParent() + info.getUrl().substring(info.getUrl().lastIndexOf('/'));
        AmrTrack.describe(local, Files.readAllBytes(new File(info.getFilePath()).toPath()));
        files.startPlayVoiceByUrl(info.getUrl(), null, playCallback);
        waitFor(() -> got.contains("finish"));
        assertTrue(new File(local).exists());
        // With the server down, the second playback can only be served from the cached file.
        server.stop();
        files.startPlayVoiceByUrl(info.getUrl(), null, playCallback);
        waitFor(() -> got.size() == 5);
        // server.base() still gives the address after stop; the failing download is reported both
        // through the dispatcher, with its URL, and through the play callback.
        files.startPlayVoiceByUrl(server.base() + "/files/none.amr", null, playCallback);
        waitFor(() -> got.size() == 7);
        assertEquals(Arrays.asList("start", "play", "finish", "play", "finish",
                "dispatch 10011 download fail : " + server.base() + "/files/none.amr", "error 10011"), got);
    }

    @Test
    public void cacheKeepsTheNewestFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice");
        dir.mkdir();
        // v11 gets mtime 1,000,000 ms and v0 12,000,000 ms, so the lower the number, the newer the
        // file.
        for (int i = 0; i < 12; i++) {
            File f = new File(dir, "v" + (11 - i) + ".amr");
            f.createNewFile();
            f.setLastModified(1000000L * (i + 1));
        }
        VoiceFileCache cache = new VoiceFileCache();
        cache.setPath(dir.getPath());
        // Trimming runs in the background, hence the waitFor; it keeps the ten newest and drops
        // v11 and v10.
        cache.trimCache();
        waitFor(() -> dir.list().length == 10);
        assertFalse(new File(dir, "v11.amr").exists() || new File(dir, "v10.amr").exists());
        assertEquals(10, dir.list().length);
        // trimmed again with a newer file: only the oldest goes
        File newest = new File(dir, "v12.amr");
        // Created with the current time, far later than 12,000,000 ms, so v12 is the newest and
        // v9, at 3,000,000 ms, becomes the oldest of the eleven.
        newest.createNewFile();
        cache.trimCache();
        waitFor(() -> !new File(dir, "v9.amr").exists());
        assertEquals(10, dir.list().length);
    }
}
