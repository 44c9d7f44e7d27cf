/*
 * Runs CodecManager with SmartCodecJni loaded under the name "smartvoice" and checks AMR and Opus
 * round trips, voice activity detection and echo cancellation. It also checks that the JNI
 * recorder and players read and write the PCM files named by system properties. All signals are
 * 440 Hz tones from tone(), judged by their mean energy. Every test runs between init() in setUp
 * and release() in tearDown on the shared singleton.
 */
package com.smart.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norletix.audio.base.AudioPlayerJniImpl2;
import com.norletix.audio.base.AudioPlayerJniImpl5;
import com.norletix.audio.base.AudioRecordJniImpl2;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.interfaces.IAudioPlayer;
import com.norletix.audio.model.AudioParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The libsmartvoice stand-in (stubs/smartvoice) through CodecManager and SmartCodecJni, as the voice services set them up. */
@RunWith(RobolectricTestRunner.class)
public class SmartVoiceNativeTest {

    private final CodecManager codec = CodecManager.getInstance();

    @Before
    public void setUp() {
        // The library name and JNI object must be set before init() runs, which this order keeps.
        codec.setJniSoName("smartvoice");
        codec.setCodecJni(new SmartCodecJni());
        codec.init();
    }

    @After
    public void tearDown() {
        codec.release();
    }

    /** 440 Hz at 8 kHz, from sample {@code from} on. */
    private static short[] tone(int n, int from, double amplitude) {
        short[] s = new short[n];
        // The offset keeps consecutive frames on one continuous sine: a frame with from = 160
        // picks up exactly where the frame from 0 ended. An amplitude of 8000 is about a quarter
        // of the 16-bit range.
        for (int i = 0; i < n; i++) s[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * (from + i) / 8000));
        return s;
    }

    private static double energy(short[] s) {
        double e = 0;
        // Mean square: for a sine of amplitude A this is about A²/2, so 8000 gives about 3.2e7.
        for (short x : s) e += x * (double) x;
        return e / s.length;
    }

    private void assertRoundTrip(String key, int format) {
        codec.openEncodeHandler(key, format, 0, 0);
        codec.openDecodeHandler(key, format);
        byte[] out = new byte[160];
        short[] pcm = new short[160];
        for (int f = 0; f < 5; f++) {
            int n = codec.encode(key, tone(160, f * 160, 8000), out, 0);
            // For AMR the expected size comes from the encoded frame's own header byte. For Opus
            // the test expects the encoder's first output byte to equal the returned length.
            int expected = format == CodecParam.AUDIO_FORMAT_AMR ? Pcm2AmrRateLevel.getEncodeAudioLen(out, 0) : out[0];
            assertEquals(expected, n);
            // The copy trims the buffer to the n encoded bytes, so the decoder sees exactly one
            // frame. Each frame must yield 160 samples, which is 20 ms at 8 kHz.
            assertEquals(160, codec.decode(key, Arrays.copyOf(out, n), pcm));
        }
        // Only the last decoded frame is measured, after four earlier frames have passed through
        // the same handlers. The 0.5 to 2 window accepts lossy coding but not silence or clipping.
        double ratio = energy(pcm) / energy(tone(160, 0, 8000));
        assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
    }

    @Test
    public void amrNbFrameRoundTrips() {
        assertRoundTrip("amr", CodecParam.AUDIO_FORMAT_AMR);
    }

    @Test
    public void opusChunkRoundTrips() {
        assertRoundTrip("opus", CodecParam.AUDIO_FORMAT_OPUS);
    }

    @Test
    public void vadTellsToneFromSilence() {
        // 160 zero samples must read as no voice, and the same length of tone as voice.
        assertEquals(0, codec.vadActiveVoiceRun(new short[160], 8000));
        assertEquals(1, codec.vadActiveVoiceRun(tone(160, 0, 8000), 8000));
    }

    @Test
    public void echoCancellationRemovesThePlayedSignal() {
        short[] mic = null;
        for (int f = 0; f < 30; f++) {
            // The played frame at amplitude 8000 goes in before each mic frame of the same phase
            // at 4000, so the mic holds only a scaled copy of the played signal. After 30 frames
            // (0.6 s) the output must be below 1% of the mic energy, a drop of more than 20 dB.
            codec.setRenderData(tone(160, f * 160, 8000));
            mic = codec.echoCancellation(tone(160, f * 160, 4000));
        }
        assertTrue(energy(mic) < energy(tone(160, 0, 4000)) / 100);
    }

    @Test
    public void jniRecorderDeliversThePcmSource() throws Exception {
        short[] source = tone(320, 0, 8000);
        // 320 samples take 640 bytes, written in native byte order, and the file path is handed
        // over through the smartvoice.record.file property.
        ByteBuffer bytes = ByteBuffer.allocate(640).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(source);
        File file = File.createTempFile("mic", ".pcm");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes.array());
        System.setProperty("smartvoice.record.file", file.getPath());

        AudioParam param = new AudioParam();
        param.framesPerBuffer = 160;
        BlockingQueue<short[]> frames = new LinkedBlockingQueue<>();
        AudioRecordJniImpl2 record = new AudioRecordJniImpl2();
        record.setParam(param);
        // The clone keeps each queued frame as it was delivered, even if the recorder reuses its
        // array.
        record.setAudioDataCallback((type, data, level) -> frames.add(((short[]) data).clone()));
        record.start();
        try {
            assertArrayEquals(Arrays.copyOf(source, 160), frames.poll(2, TimeUnit.SECONDS));
            assertArrayEquals(Arrays.copyOfRange(source, 160, 320), frames.poll(2, TimeUnit.SECONDS));
            // The third frame repeats the first, so the recorder is expected to loop back to the
            // file's start after its 320 samples.
            assertArrayEquals(Arrays.copyOf(source, 160), frames.poll(2, TimeUnit.SECONDS));
        } finally {
            record.stop();
            // The property is cleared so that later tests do not read this file.
            System.clearProperty("smartvoice.record.file");
        }
    }

    @Test
    public void jniPlayersPlayObtainedFramesAndStop() throws Exception {
        assertPlaysAndStops(new AudioPlayerJniImpl2(), 10);
        assertPlaysAndStops(new AudioPlayerJniImpl5(), 60); // it plays once more than 50 frames are queued
    }

    private void assertPlaysAndStops(IAudioPlayer<short[]> player, int frames) throws Exception {
        File file = File.createTempFile("play", ".pcm");
        file.deleteOnExit();
        System.setProperty("smartvoice.play.file", file.getPath());
        final short[] tone = tone(160, 0, 8000);
        final AtomicInteger left = new AtomicInteger(frames);
        AudioParam param = new AudioParam();
        param.framesPerBuffer = 160;
        player.setParam(param);
        // The callback hands out the same tone `frames` times and then null, which ends the
        // supply.
        player.setAudioDataObtain(() -> left.getAndDecrement() > 0 ? tone : null);
        player.start();
        try {
            // Waits up to 500 × 10 ms = 5 s until the file holds frames × 320 bytes: 160 samples ×
            // 2 bytes per frame, so 10 frames give 3200 bytes.
            for (int i = 0; i < 500 && file.length() < frames * 320L; i++) Thread.sleep(10);
            Thread.sleep(100); // and the player waits for more
        } finally {
            // stop() runs on its own thread with a 5 s limit, so a stop that blocks fails the test
            // with a TimeoutException instead of hanging it.
            FutureTask<Void> stop = new FutureTask<>(player::stop, null);
            new Thread(stop).start();
            stop.get(5, TimeUnit.SECONDS);
            System.clearProperty("smartvoice.play.file");
        }
        // The exact length means nothing was written after the callback returned null.
        assertEquals(frames * 320L, file.length());
    }
}
