/*
 * Drives the audio library under Robolectric shadows: recorder and player threads against shadowed
 * AudioRecord and AudioTrack, the sorted and jitter buffers, the decode caches, file recording and
 * playback, mixing, AMR frame sizes and the music players. Fake sources are installed through
 * static shadow hooks, and waits are bounded polls rather than fixed sleeps. Played time is
 * measured by listening to AudioTrack writes. The record and player fields are stopped after each
 * test so no audio thread outlives it.
 */
package com.norletix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.norletix.audio.base.AudioFilePlayerImpl;
import com.norletix.audio.base.AudioPlayerImpl;
import com.norletix.audio.base.AudioRecordFileImpl;
import com.norletix.audio.base.AudioRecordFileTaskImpl;
import com.norletix.audio.base.AudioRecordImpl;
import com.norletix.audio.buffer.AudioBufferJavaImplNew;
import com.norletix.audio.buffer.AudioJitterBufferImpl;
import com.norletix.audio.buffer.AudioJitterBufferJavaImpl;
import com.norletix.audio.buffer.AudioSortDecodeCache;
import com.norletix.audio.buffer.DecodeAudioDataCache;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.JitterBuffer;
import com.norletix.audio.mix.Mix;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.music.MusicPlayerImpl;
import com.norletix.audio.music.MusicPlayerTaskImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioEngineTest.ShortWriteAudioTrack.class)
public class AudioEngineTest {

    /** The framework shadow takes byte writes only; short writes are handed on to it as bytes. */
    @Implements(AudioTrack.class)
    public static class ShortWriteAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            // Two bytes per sample, low byte first, so sample 0x1234 becomes 0x34 then 0x12.
            byte[] bytes = new byte[size * 2];
            for (int i = 0; i < size; i++) {
                bytes[2 * i] = (byte) data[off + i];
                bytes[2 * i + 1] = (byte) (data[off + i] >> 8);
            }
            // The shadow reports bytes written; halving gives samples, as a short write returns
            // them, so 320 bytes report 160.
            return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
        }
    }

    private AudioRecordImpl record;
    private AudioPlayerImpl player;

    @After
    public void tearDown() {
        // Stops whatever a test left running, even after a failed assertion.
        if (record != null) record.stop();
        if (player != null) player.stop();
    }

    @Test
    public void recorderDeliversCapturedFrames() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Each read fills the buffer with i * 10 and sleeps 10 ms, so frames arrive at a
                // steady pace and sample 159 holds 1590.
                for (int i = 0; i < size; i++) buf[off + i] = (short) (i * 10);
                try { Thread.sleep(10); } catch (InterruptedException ignored) { }
                return size;
            }
        });
        final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<>();
        record = new AudioRecordImpl();
        record.setParam(new AudioParam());
        record.setAudioDataCallback((type, data, level) ->
                frames.add(new Object[]{type, ((short[]) data).clone(), level}));
        record.start();

        Object[] frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        // Type 2 is the PCM frame, with 160 samples under the default param; the level must be
        // positive for nonzero input.
        assertEquals(2, frame[0]);
        short[] pcm = (short[]) frame[1];
        assertEquals(160, pcm.length);
        assertEquals(1590, pcm[159]);
        assertTrue((Integer) frame[2] > 0);
    }

    @Test
    public void playerWritesObtainedPcmIntoAudioTrack() throws Exception {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            // The listener is called from the thread that writes the track, hence the lock on
            // written.
            synchronized (written) { written.write(bytes, 0, bytes.length); }
        });
        final short[] pcm = new short[320];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i - 100);
        // Arrays.asList of a short[] yields a single element, so the queue holds the whole
        // 320-sample array once and poll then returns null.
        final BlockingQueue<short[]> source = new LinkedBlockingQueue<>(Arrays.asList(pcm));
        player = new AudioPlayerImpl();
        player.setParam(new AudioParam());
        player.setAudioDataObtain(source::poll);
        player.start();

        // Waits up to 5 s for all 640 bytes (320 samples times 2).
        for (int i = 0; i < 500 && written.size() < 640; i++) Thread.sleep(10);
        player.stop();
        player = null;
        byte[] bytes;
        synchronized (written) { bytes = written.toByteArray(); }
        assertEquals(640, bytes.length);
        short[] played = new short[320];
        for (int i = 0; i < played.length; i++) {
            // Rebuilds each sample little-endian; the low byte is masked so its sign does not leak
            // into the high byte.
            played[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        assertArrayEquals(pcm, played);
    }

    @Test
    public void sortedCachesKeepOrderAndDropLateAndExcessFrames() {
        AudioParam param = new AudioParam(); // 8000 Hz, sorted: release from 5 frames, at most 10
        // Both implementations must behave the same under one parameter set.
        checkSortedCache(new AudioJitterBufferJavaImpl(), param);
        checkSortedCache(new AudioBufferJavaImplNew(), param);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void checkSortedCache(IAudioBuffer buffer, AudioParam param) {
        buffer.setParam(param);
        buffer.init();
        buffer.addBuffer("u1");
        // Ten frames, the stated maximum, arriving out of order; reads must still release them in
        // ascending order.
        long[] arrival = {4, 1, 9, 2, 10, 3, 7, 5, 8, 6};
        for (long ts : arrival) buffer.addData(frame(ts));
        List<Long> got = new ArrayList<>();
        // Each read must return exactly one frame.
        for (int i = 0; i < 6; i++) got.add(single(buffer).getTimeStamp());
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), got);

        buffer.addData(frame(6)); // not newer than the last frame handed out: the queue is reset
        assertTrue(((List) buffer.getData()).isEmpty());

        for (long ts = 100; ts <= 110; ts++) buffer.addData(frame(ts)); // 11 > 10: dropped whole
        assertTrue(((List) buffer.getData()).isEmpty());
        assertTrue(((List) buffer.getData()).isEmpty());
    }

    /**
     * Fails unless getData returns a list holding exactly one frame, then returns that frame.
     */
    private static AudioData single(IAudioBuffer<?, ?, ?, ?> buffer) {
        List<?> list = (List<?>) buffer.getData();
        assertEquals(1, list.size());
        return (AudioData) list.get(0);
    }

    /**
     * A 32-byte silent frame for user u1, the key passed to addBuffer, at 8000 Hz to match the
     * param.
     */
    private static ByteAudioData frame(long ts) {
        ByteAudioData data = new ByteAudioData(new byte[32], "u1");
        data.setTimeStamp(ts);
        data.setSampleRate(8000);
        return data;
    }

    @Test
    public void resumeWakesOnlyTheResumedPlayer() throws Exception {
        // Two players, each counting reads of its own source.
        AtomicInteger readsA = new AtomicInteger(), readsB = new AtomicInteger();
        AudioPlayerImpl a = startedPlayer(readsA), b = startedPlayer(readsB);
        try {
            // b is paused first, so a wake-up delivered to the earliest waiter would reach b, not
            // a.
            b.pause();
            awaitIdle(readsB); // b waits first
            a.pause();
            awaitIdle(readsA);
            a.resume();
            int before = readsA.get();
            // If resume woke b instead, readsA would stay unchanged for these 2 s and the
            // assertion would fail.
            for (int i = 0; i < 200 && readsA.get() == before; i++) Thread.sleep(10);
            assertTrue(readsA.get() > before);
        } finally {
            a.stop();
            b.stop();
        }
    }

    /** A player whose loop reads (and finds nothing) every 5 ms. */
    private static AudioPlayerImpl startedPlayer(AtomicInteger reads) throws InterruptedException {
        AudioPlayerImpl p = new AudioPlayerImpl();
        p.setParam(new AudioParam());
        // The source counts each read and never supplies data.
        p.setAudioDataObtain(() -> { reads.incrementAndGet(); return null; });
        p.start();
        // Returns once the loop has read at least twice, or after 5 s.
        for (int i = 0; i < 500 && reads.get() < 2; i++) Thread.sleep(10);
        return p;
    }

    /** Returns once the loop has stopped reading, i.e. waits in pause. */
    private static void awaitIdle(AtomicInteger reads) throws InterruptedException {
        int last;
        // A count unchanged across 100 ms means the loop has stopped reading; the check repeats
        // while reads keep coming.
        do { last = reads.get(); Thread.sleep(100); } while (reads.get() != last);
    }

    @Test
    public void jitterBufferDestroysNoHandleInUse() throws Exception {
        final CountDownLatch reading = new CountDownLatch(1);
        // CopyOnWriteArrayList, because the fake is called from both the audio thread and the test
        // thread.
        final List<String> destroyed = new CopyOnWriteArrayList<>(), misused = new CopyOnWriteArrayList<>();
        JitterBuffer jitter = new JitterBuffer() {
            // Records any operation on a handle that was already destroyed.
            private void use(long h, String op) { if (destroyed.contains("" + h)) misused.add(op); }
            // Every buffer gets handle 7.
            public long audio_buffer_init(int step) { return 7; }
            public void audio_buffer_destroy(long h) { destroyed.add("" + h); }
            public void audio_buffer_put(long h, JitterBufferPackage p) { use(h, "put"); }
            public int audio_buffer_get(long h, JitterBufferPackage p, int span, int[] offset) {
                // Signals that a read is in progress, then holds it open for 300 ms so that
                // removeBuffer lands in the middle of it.
                reading.countDown();
                try { Thread.sleep(300); } catch (InterruptedException ignored) { }
                use(h, "get");
                return -1;
            }
            public int audio_buffer_get_pointer_timestamp(long h) { return 0; }
            public void audio_buffer_tick(long h) { use(h, "tick"); }
            public int audio_buffer_ctl(long h, int request, int[] value) { return 0; }
            public int audio_buffer_update_delay(long h, JitterBufferPackage p, int[] offset) { use(h, "delay"); return 0; }
        };
        AudioJitterBufferImpl buffer = new AudioJitterBufferImpl(jitter);
        buffer.init();
        buffer.addBuffer("u1");
        Thread audio = new Thread(buffer::getData);
        audio.start();
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        buffer.removeBuffer("u1"); // from a control thread while the audio thread reads the handle
        // The read that started before removal must finish within 5 s.
        audio.join(5000);
        // A read after removal must not touch the removed handle.
        buffer.getData();
        // Handle 7 is destroyed exactly once, with no put, get, tick or delay on it afterward.
        assertEquals(Arrays.asList("7"), destroyed);
        assertEquals(new ArrayList<String>(), misused);
    }

    @Test
    public void decodeCachesHandOutAddedFramesAndBoundTheirBacklog() {
        DecodeAudioDataCache decoded = new DecodeAudioDataCache();
        ShortAudioData pcm = new ShortAudioData(new short[160]);
        decoded.add(pcm);
        // The plain cache hands back the same object it was given.
        assertSame(pcm, decoded.get());

        // each encoded frame decodes to five chunks while get hands out one
        AudioSortDecodeCache cache = new AudioSortDecodeCache(
                (in, out) -> AudioParam.FRAMES_PER_BUFFER * 5, new AudioJitterBufferJavaImpl());
        // Every add yields five chunks and every get takes one. If all chunks were kept in order,
        // the 200th get would return a chunk of frame 40, so last > 180 requires the cache to drop
        // its backlog.
        long last = 0;
        for (long ts = 1; ts <= 200; ts++) {
            cache.add(frame(ts));
            AudioData got = cache.get();
            if (got != null) last = got.getTimeStamp();
        }
        assertTrue("last chunk handed out is of frame " + last, last > 180);
    }

    @Test
    public void filePlayerStartsAgainWithoutStop() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> // calls in a wrong state throw, as on a device
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // A 1000 ms file with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/voice/a.amr"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioFilePlayerImpl file = new AudioFilePlayerImpl();
        file.setDataSource("/voice/a.amr");
        file.start();
        // A second start with no stop between must not throw under the emulated state checks, and
        // must leave the player working.
        file.start();
        assertTrue(file.isWorking());
        file.stop();
    }

    @Test
    public void fileRecordersEncodeTheRecordedSamples() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Samples are i + 1, so the last of 320 is 320.
                for (int i = 0; i < size; i++) buf[off + i] = (short) (i + 1);
                try { Thread.sleep(5); } catch (InterruptedException ignored) { }
                return size;
            }
        });
        CommonLib.getInstance().setContext(RuntimeEnvironment.getApplication());
        final BlockingQueue<Object> out = new LinkedBlockingQueue<>();

        // 160-sample buffers and no encoder: the recording goes on past the second buffer
        AudioRecordFileTaskImpl task = started(new AudioRecordFileTaskImpl(), 160, out);
        try {
            // Each buffer must arrive within 5 s; if the task stops early, poll returns null and
            // the assertion fails.
            for (int i = 0; i < 5; i++) assertNotNull(out.poll(5, TimeUnit.SECONDS));
        } finally {
            // Clears the run flag even if an assertion failed.
            task.setRunFlag(false);
        }

        // 320-sample buffers: the encoder gets the recorded samples
        final BlockingQueue<short[]> encoded = new LinkedBlockingQueue<>();
        task = started(new AudioRecordFileTaskImpl() {
            {
                // The encoder stub records a copy of each buffer it gets and reports 1.
                audioDataTransform = (pcm, enc) -> encoded.add(pcm.clone()) ? 1 : 0;
            }

            @Override
            protected int resample(short[] input, short[] output) {
                // Identity resample: the output equals the input, so the encoder sees the recorded
                // samples unchanged.
                System.arraycopy(input, 0, output, 0, input.length);
                return input.length;
            }
        }, 320, new LinkedBlockingQueue<>());
        try {
            // Sample 319 holds 319 + 1.
            assertEquals(320, encoded.poll(5, TimeUnit.SECONDS)[319]);
        } finally {
            task.setRunFlag(false);
        }

        // an encoder and no storage: the encoded frame reaches the caller whole
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        // Kept in record so that tearDown stops it.
        record = new AudioRecordFileImpl();
        record.setParam(new AudioParam());
        // The transform reports 10 encoded bytes per frame.
        record.setAudioDataTransform((pcm, enc) -> 10);
        // Type 4 carries the encoded frame.
        record.setAudioDataCallback((type, data, level) -> { if (type == 4) frames.add((byte[]) data); });
        record.start();
        assertEquals(10, frames.poll(5, TimeUnit.SECONDS).length);
    }

    /** Starts the task on its own thread; its PCM buffers (type 2) go to {@code pcm}. */
    private static AudioRecordFileTaskImpl started(AudioRecordFileTaskImpl task, int samples,
                                                   final BlockingQueue<Object> pcm) throws Exception {
        AudioParam param = new AudioParam();
        // Buffer size in samples per read.
        param.framesPerBuffer = samples;
        task.setAudioParam(param);
        // A fresh temporary file for each task, so recordings never share a path.
        task.setFilePath(File.createTempFile("rec", ".pcm").getPath());
        task.setAudioDataCallback((type, data, level) -> { if (type == 2) pcm.add(data); });
        // Runs the task as a Runnable on its own thread; the test thread only polls.
        new Thread(task).start();
        return task;
    }

    @Test
    public void mixClipsToSixteenBits() {
        ArrayList<short[]> frames = new ArrayList<>();
        frames.add(new short[]{30000, -30000, 100});
        frames.add(new short[]{10000, -10000, 200});
        // 30000 + 10000 clips to 32767, -40000 clips to -32768, and 100 + 200 stays 300.
        assertArrayEquals(new short[]{32767, -32768, 300}, Mix.mixAudio(frames, 3, new short[3]));
    }

    @Test
    public void amrFrameLengthFromTocByte() {
        // ToC: frame type in bits 3-6; lengths include the ToC byte
        assertEquals(32, Pcm2AmrRateLevel.getEncodeAudioLen(new byte[]{0, 0x3C}, 1)); // NB 12.2k
        // 0x04 has mode 0 in bits 3-6.
        assertEquals(13, Pcm2AmrRateLevel.getEncodeAudioLen(new byte[]{0x04}, 0));    // NB 4.75k
        // 0x44 gives 8; only 6 of the 7 bytes are returned as the frame.
        assertEquals(6, Pcm2AmrRateLevel.getEncodeAudio(new byte[]{0x44, 1, 2, 3, 4, 5, 9}, 0).length); // NB SID
        // 0x24 gives mode 4 of the wideband table.
        assertEquals(41, Pcm2AmrRateLevel.getEncodeAudioAmrwbLen(new byte[]{0x24}, 0)); // WB 15.85k
        assertEquals(61, Pcm2AmrRateLevel.getAmrwbBytesPerFrame(8));
        // mode << 3 puts modes 0-7 in the ToC field, so the table lookup and the ToC parse must
        // agree.
        for (int mode = 0; mode < 8; mode++) {
            assertEquals(Pcm2AmrRateLevel.getBytesPerFrame(mode),
                    Pcm2AmrRateLevel.getEncodeAudioLen(new byte[]{(byte) (mode << 3)}, 0));
        }
    }

    /** A decoder that now and then has no free input buffer within the wait, as a device's may. */
    @Implements(MediaCodec.class)
    public static class BusyMediaCodec extends ShadowMediaCodec {
        private int calls;

        @Implementation
        protected int native_dequeueInputBuffer(long timeoutUs) {
            // Every second call reports no free input buffer, so a player must try again rather
            // than lose that chunk of samples.
            return ++calls % 2 == 0 ? MediaCodec.INFO_TRY_AGAIN_LATER : super.native_dequeueInputBuffer(timeoutUs);
        }
    }

    /**
     * Shared by the music-player tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * An array so the AudioTrack listener lambda can add to it.
     */
    private final double[] playedMs = {0};

    /**
     * A file with one track whose samples are 16-bit PCM (a tone), so the shadow's default codec
     * "decodes" them as they are. Also counts the milliseconds that the AudioTracks play.
     */
    private String track(String mime, int rate, int channels, int millis) throws Exception {
        CommonLib.getInstance().setContext(app);
        File file = File.createTempFile("track", ".m4a", app.getFilesDir());
        // Bytes = rate * channels * 2 * millis / 1000, so 16000 Hz stereo for 1000 ms gives 64000.
        byte[] pcm = new byte[rate * channels * 2 * millis / 1000];
        for (int i = 0; i < pcm.length / 2; i++) {
            // i / channels gives both channels of a frame the same sample of a 440 Hz tone at
            // amplitude 8000.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate));
            // Little-endian, the layout of 16-bit PCM.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        MediaFormat format = MediaFormat.createAudioFormat(mime, rate, channels);
        // Duration in microseconds, which getDuration later returns as 1000000 for 1000 ms.
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x14, 0x10}));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
        ShadowAudioTrack.addAudioDataListener((t, bytes, f) -> {
            // bytes / (2 * channels * rate) seconds, so 64000 bytes at 16000 Hz stereo add 1000
            // ms.
            synchronized (playedMs) { playedMs[0] += bytes.length * 1000.0 / (2 * f.getChannelCount() * f.getSampleRate()); }
        });
        return file.getPath();
    }

    private MusicPlayerTaskImpl task(String path) {
        MusicPlayerTaskImpl task = new MusicPlayerTaskImpl();
        task.setAudioParam(new AudioParam());
        task.setDataSource(path);
        // Status codes in arrival order.
        task.setStatusListener((status, info) -> statuses.add(status));
        return task;
    }

    private static Thread run(MusicPlayerTaskImpl task) {
        task.start();
        Thread thread = new Thread(task);
        thread.start();
        return thread;
    }

    /** Plays path through MusicPlayerImpl to its end and returns the player. */
    private static MusicPlayerImpl playToEnd(String path) throws Exception {
        MusicPlayerImpl player = new MusicPlayerImpl();
        player.setDataSource(path);
        player.start();
        // Waits up to 5 s for playback to end; if it is still playing, the test fails.
        for (int i = 0; i < 500 && player.isPlay(); i++) Thread.sleep(10);
        assertFalse(player.isPlay());
        return player;
    }

    /** Starts task paused and returns its thread once it waits. */
    private static Thread pausedRun(MusicPlayerTaskImpl task) throws Exception {
        // Paused before its thread starts, so the thread is expected to wait rather than play.
        task.pause();
        Thread thread = run(task);
        awaitWaiting(thread);
        return thread;
    }

    private static MusicPlayerImpl pausedPlayer(String path) throws Exception {
        final Thread[] thread = {null};
        MusicPlayerImpl player = new MusicPlayerImpl();
        player.setDataSource(path);
        // Status 0 captures the thread the player reports from, which is the thread that should
        // then wait.
        player.setListener((status, info) -> { if (status == 0) thread[0] = Thread.currentThread(); });
        player.pause();
        player.start();
        for (int i = 0; i < 500 && thread[0] == null; i++) Thread.sleep(10);
        awaitWaiting(thread[0]);
        return player;
    }

    private static void awaitWaiting(Thread thread) throws Exception {
        // Polls the thread state for up to 5 s.
        for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
        assertEquals(Thread.State.WAITING, thread.getState());
    }

    @Test
    public void aacPlaysWholeAtItsOwnSpeed() throws Exception {
        String path = track(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 2, 1000);
        MusicPlayerTaskImpl task = task(path);
        // Runs the task to completion, bounded by 10 s.
        run(task).join(10000);
        // Runs anything posted to the main looper before the statuses are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Status 0 then 1, with nothing else between them.
        assertEquals(Arrays.asList(0, 1), statuses);
        assertEquals(1000000, task.getDuration());
        // Played time within 1 ms of the file's length: the whole file, at its own rate.
        assertEquals(1000, playedMs[0], 1);

        // Reset so the second player is measured alone.
        playedMs[0] = 0;
        assertEquals(1000000, playToEnd(path).getDuration());
        assertEquals(1000, playedMs[0], 1);
    }

    @Test
    @Config(shadows = BusyMediaCodec.class)
    public void aBusyDecoderStillPlaysTheWholeFile() throws Exception {
        // 500 ms mono at 8000 Hz, which is 8000 bytes of samples.
        String path = track(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1, 500);
        run(task(path)).join(10000);
        // The full 500 ms plays even though half of the input-buffer requests failed.
        assertEquals(500, playedMs[0], 1);

        playedMs[0] = 0;
        playToEnd(path);
        assertEquals(500, playedMs[0], 1);
    }

    @Test
    public void pausedPlayersWakeOnlyOnTheirOwnResumeOrStop() throws Exception {
        String path = track(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1, 500);
        MusicPlayerTaskImpl a = task(path), b = task(path);
        // Both tasks park while paused; c and d are players parked the same way.
        Thread ta = pausedRun(a), tb = pausedRun(b);
        MusicPlayerImpl c = pausedPlayer(path), d = pausedPlayer(path);

        // b, resumed alone, must play to its end and exit within 5 s.
        b.resume();
        tb.join(5000);
        assertFalse(tb.isAlive());
        // Stopping a while it is paused must wake its thread and end it.
        a.stop();
        ta.join(5000);
        assertFalse(ta.isAlive());
        // Stops from another thread; if either stop blocked on a parked player, this thread would
        // stay alive past 5 s.
        Thread stop = new Thread(() -> { d.stop(); c.stop(); });
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void playbackOverA2dpEndsTheScoItStarted() throws Exception {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With A2DP on, the headset-plug broadcast below must turn SCO on.
        audioManager.setBluetoothA2dpOn(true);
        MusicPlayerTaskImpl task = task(track(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1, 500));
        Thread thread = pausedRun(task);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        // Delivers the broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isBluetoothScoOn());
        task.resume();
        thread.join(5000);
        assertFalse(thread.isAlive());
        // Once playback ends, the SCO connection the task started must be off again.
        assertFalse(audioManager.isBluetoothScoOn());
    }
}
