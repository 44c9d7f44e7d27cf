/*
 * Plays an audio file on its own thread, decoding with MediaExtractor and MediaCodec and writing
 * 16-bit mono PCM to an AudioTrack. start() spawns the thread, which opens the decoder and track,
 * runs decode() until end of stream or until playFlag drops, and then releases both in a finally
 * block. Callers steer the running loop only through shared fields: the volatile playFlag,
 * pauseFlag with the pause monitor, and seekPostion, which the loop compares with its cached copy
 * on each pass. playListener is called on whichever thread raises the event, while
 * playStatusListener and playProgressCallback are posted to the main looper.
 */
package com.norletix.audio.music;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 音频播放类
 */
public class MusicPlayerImpl implements MusicPlayer {

    /**
     * Each dequeue waits at most 1000 us (1 ms), so the loop comes back often enough to notice
     * stop, seek and pause even when the codec has nothing ready.
     */
    private static final int TIMEOUT_US = 1000;

    private MediaExtractor mMediaExtractor;
    private MediaCodec mDecoder;
    private AudioTrack mAudioTrack;
    private ByteBuffer[] mInputByteBuffers;
    private ByteBuffer[] mOutputByteBuffers;
    private MediaCodec.BufferInfo mBufferInfo;

    /**
     * Reused across frames while the decoded length stays the same; after a stereo fold it refers
     * to the pcmDataChannel array instead.
     */
    private short[] pcmData;//缓存

    private short[] pcmDataChannel;//给单双声道转换用的
    //解码字节
    private byte[] decodeBytePcm;

    /**
     * -1 means no file has been opened yet; initAudioTrack creates no track until initDecoder has
     * set a real rate.
     */
    private int mSampleRate = -1;
    private int pcmLen;

    private AudioData audioData;

    private String filePath;

    /**
     * Written inside start() and stop(), both synchronized on this; stop() joins it and then
     * clears it.
     */
    private volatile Thread playThread;

    /**
     * Set by the caller's thread and read by the play thread on every pass, hence volatile;
     * clearing it ends the decode loop.
     */
    private volatile boolean playFlag = false;

    //音频数据回调
    private MusicDataCallback musicDataCallback;
    //主线程回调
    private PlayStatusListener playStatusListener;

    /**
     * This player's own monitor for the pause wait, woken by resume() (also through stop()).
     */
    private final Object pause = new Object();

    private int mBufferSizeInBytes;
    //暂停标识
    private boolean pauseFlag = false;

    /**
     * Bound to the main looper, so the posted status and progress callbacks run there rather than
     * on the play thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * All three are in microseconds, taken from the track format and from sample presentation
     * times.
     */
    private long duration = 0;
    private long playedDuration = 0;
    private long remainDuration = 0;
    //单位us
    private long seekPostion = 0;
    /**
     * The loop seeks only when this differs from seekPostion, then copies seekPostion here so each
     * request is applied once.
     */
    private long seekPostionCache = 0;
    /**
     * When false, decoded PCM goes to musicDataCallback and is written to the track silenced.
     */
    private boolean internalPlayFlag = true;
    private float volume = 1.0f;

    /**
     * Unlike playStatusListener, this one is called directly on the thread that raises the event
     * (play thread, or the caller of pause, resume or stop).
     */
    private PlayStatusListener playListener;
    private PlayProgressCallback playProgressCallback;
    private int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * Only track 0 is used. For AAC the container format is replaced by one from makeADTSData
     * (kept when makeADTSData has no index for its rate). Every type plays mono, since decode
     * folds stereo output to one channel. The played and remaining counters are reset on every
     * open.
     */
    private void initDecoder() throws IOException {
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(filePath);
        int trackCount = mMediaExtractor.getTrackCount();
        if (trackCount > 0) {
            MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(0);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                mMediaExtractor.selectTrack(0);
                mDecoder = MediaCodec.createDecoderByType(mime);
                if (mime.equals("audio/mp4a-latm")) {
                    ByteBuffer byteBuffer = mediaFormat.getByteBuffer("csd-0");
                    for (int i = 0; i < byteBuffer.capacity(); ++i) {
                        MLog.e("TAG", "csd : " + byteBuffer.array()[i]);
                    }
                    mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // Rebuilds the AAC format with object type 2 and the track's own rate and
                    // channel count.
                    MediaFormat adtsFormat = makeADTSData(2, mSampleRate, channelCount);
                    mediaFormat = adtsFormat != null ? adtsFormat : mediaFormat;
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                } else {
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                }
                // Read again from whichever format was chosen, so the AudioTrack matches what the
                // decoder is configured with.
                mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                try {
                    // From the track's own format, since a rebuilt AAC format has none. KEY_DURATION
                    // may still be absent; the exception is only logged and duration keeps its
                    // previous value.
                    duration = mMediaExtractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
                } catch (Exception e) {
                    MLog.e("error get duration", e);
                }
            }
            mDecoder.configure(mediaFormat, null, null, 0);
        }
        // Reset on every open, so a restarted file reports progress from zero until the first
        // sample is queued.
        playedDuration = 0;
        remainDuration = duration;
        MLog.i("numTracks : " + trackCount + " duration : " + duration + " playedDuration : " + playedDuration + " remainDuration: " + remainDuration);
        mDecoder.start();
    }

    /**
     * Builds a two-byte csd-0 config for a raw AAC decoder, or returns null when sampleRate is not
     * in the table. Example: type 2, 44100 Hz, 2 channels gives index 4, so byte 0 is
     * (2<<3)|(4>>1) = 18 and byte 1 is ((4<<7)&0x80)|(2<<3) = 16.
     */
    private MediaFormat makeADTSData(int audioObjectType, int sampleRate, int channelCount) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        int[] kSamplingFreq = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };
        int i;
        int samplingFreqIndex = -1;

        // There is no break, but the table entries are distinct, so at most one index matches.
        for (i = 0; i < kSamplingFreq.length; ++i) {
            if (kSamplingFreq[i] == sampleRate) {
                MLog.i("kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
                samplingFreqIndex = i;
            }
        }

        // The caller falls back to the container's format when this returns null.
        if (samplingFreqIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // Byte 0 holds the object type in its top five bits and the top three bits of the four-bit
        // rate index below them.
        csd.put((byte) ((audioObjectType << 3) | (samplingFreqIndex >> 1)));

        csd.position(1);
        // Byte 1 holds the lowest index bit in bit 7 and the channel count shifted into bits 6 to
        // 3.
        csd.put((byte) (((samplingFreqIndex << 7) & 0x80) | (channelCount << 3)));
        // Sets limit 2 and position 0, so the codec reads both bytes.
        csd.flip();
        mediaFormat.setByteBuffer("csd-0", csd); // add csd-0

        for (i = 0; i < csd.capacity(); ++i) {
            MLog.e( "csd : " + csd.array()[i]);
        }

        return mediaFormat;
    }

    /**
     * stop() can throw IllegalStateException when the codec is not running; that is logged and
     * release still runs. Nulling both fields makes a second call do nothing.
     */
    private void releaseMediaCodec(){
        if(mDecoder != null){
            try {
                MLog.i("releaseMediaCodec");
                mDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error,",e);
            }
            mDecoder.release();
            mDecoder = null;
        }
        if(mMediaExtractor != null){
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    @Override
    public void setDataSource(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void start() {
        // Shares the lock with stop(), so a new thread cannot be spawned while stop() is joining
        // the old one.
        synchronized (this){
            if (playFlag) {
                MLog.i(filePath + " : is play");
                return;
            }

            playFlag = true;
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MLog.i("Music thread start");
                    // playListener hears START on the play thread at once, while
                    // playStatusListener gets it later on the main thread.
                    if(playListener != null){
                        playListener.onStatus(PlayStatusListener.STATUS_START, "start play :" + filePath);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(playStatusListener != null){
                                playStatusListener.onStatus(PlayStatusListener.STATUS_START, "start play :" + filePath);
                            }
                        }
                    });
                    // Any exception while opening or decoding, such as a missing file, is reported
                    // as STATUS_PLAY_ERROR.
                    try {
                        initDecoder();
                        initAudioTrack();
                        decode();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MLog.e("music file not found : ", e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(playStatusListener != null){
                                    playStatusListener.onStatus(PlayStatusListener.STATUS_PLAY_ERROR, filePath + " : music file not found");
                                }
                            }
                        });
                    }finally {
                        MLog.i("music palyer impl finally");
                        // Runs on success and on error alike, so the codec, extractor and track
                        // are freed before the thread ends.
                        releaseMediaCodec();
                        releaseAudioTrack();
                    }
                    // Still true only when the loop ended by itself (end of stream or error);
                    // stop() clears it first, so no FINISH is posted for a stopped play.
                    if(playFlag){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(playStatusListener != null){
                                    playStatusListener.onStatus(PlayStatusListener.STATUS_FINISH, filePath + " : music play finish");
                                }
                            }
                        });
                    }
                    // Cleared here so that a later start() is allowed to spawn a new thread.
                    playFlag = false;
                    MLog.i("Music thread finish");
                }
            });
            playThread.setName("Music thread");
            playThread.start();
        }
    }

    /**
     * Runs one pass per iteration: apply any pending seek, feed one compressed sample if an input
     * buffer is free, then drain one output buffer to the track. The pass ends by checking for end
     * of stream and blocking while paused.
     */
    public void decode() {
        mInputByteBuffers = mDecoder.getInputBuffers();
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();

        // Posts the initial 0 / duration progress before any sample is read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(playProgressCallback !=null){
                    playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                }
            }
        });

        MLog.i( "decode loop start");
        while (playFlag) {
            //主线程中seek了
            if(seekPostionCache != seekPostion){
                seekPostionCache = seekPostion;
                MLog.d("seek to :" + seekPostion);
                // Moves to a sync sample near the requested time; flushing the track drops PCM
                // already queued from the old position.
                mMediaExtractor.seekTo(seekPostion, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if(playListener !=null){
                    playListener.onStatus(PlayStatusListener.STATUS_PLAY_SEEK, "play seek");
                }
                if(mAudioTrack != null){
                    mAudioTrack.flush();
                }
            }
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            // A negative index, with no input buffer free within the timeout: this pass only
            // drains output.
            if (inIndex < 0) {
                MLog.d("inIndex : " + inIndex);
            } else {
                ByteBuffer buffer = mInputByteBuffers[inIndex];
                int sampleSize = mMediaExtractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples, so an empty buffer
                // flagged END_OF_STREAM is queued.
                if (sampleSize < 0) {
                    MLog.i( "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long presentationTimeUs = mMediaExtractor.getSampleTime();
                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                    // Progress follows the sample just queued, not what is audible, so it runs
                    // ahead by the codec and track buffering. Example: duration 10,000,000 and
                    // sample time 4,000,000 give a remaining 6,000,000.
                    playedDuration = presentationTimeUs;
                    remainDuration = duration - playedDuration;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(playProgressCallback != null){
                                playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                            }
                        }
                    });
                    mMediaExtractor.advance();

                }
            }

            int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    MLog.i( "INFO_OUTPUT_BUFFERS_CHANGED");
                    // The old array is stale after this event; later indices must be looked up in
                    // the new one.
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MLog.i( "New format " + mDecoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:

                    ByteBuffer outBuf = mOutputByteBuffers[outIndex];
                    // Reallocated only when the output size changes, so frames of equal size reuse
                    // one array.
                    if (decodeBytePcm == null || decodeBytePcm.length != mBufferInfo.size){
                        decodeBytePcm = new byte[mBufferInfo.size];
                    }
                    outBuf.get(decodeBytePcm);
                    outBuf.clear();
                    MediaFormat mediaFormat = mDecoder.getOutputFormat();
                    // Two bytes per 16-bit sample: 4096 bytes become 2048 shorts, and a stereo
                    // frame then folds to 1024.
                    if (pcmData == null || pcmData.length != decodeBytePcm.length / 2){
                        pcmData = new short[decodeBytePcm.length / 2];
                    }
                    AudioDataUtils.toShortBigArray(decodeBytePcm, pcmData);
                    // Reads the channel count from the current output format; only exactly 2
                    // channels are folded to one.
                    if (mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
                        if (pcmDataChannel == null || pcmDataChannel != null && pcmDataChannel.length != pcmData.length / 2) {
                            pcmDataChannel = new short[pcmData.length / 2];
                        }
                        AudioDataUtils.twoChannelToOne(pcmData, pcmDataChannel);
                        pcmData = pcmDataChannel;
                    }
                    // One AudioData instance is reused for every frame.
                    if (audioData == null){
                        audioData = new ShortAudioData();
                    }
                    audioData.setData(pcmData);
                    audioData.setContext("");
                    audioData.setLevel(AudioDataUtils.computeLevel(pcmData));
                    audioData.setAgvPower(audioData.getLevel() / 10f);
                    audioData.setChannel(1);
                    audioData.setSampleRate(mSampleRate);
                    //自己播放的不需要回调
                    if(!internalPlayFlag){
                        if(pcmData.length > 0){
                            callbackAudioData(6, audioData);
                        }
                    }
                    if (mAudioTrack != null) {
                        //非自己播放的时候静音播放
                        if(!internalPlayFlag){
                            AudioDataUtils.adjustVolume(pcmData, pcmData, 0f);
                        }
                        // In stream mode write blocks until the samples are queued, which paces
                        // the loop to playback speed.
                        mAudioTrack.write(pcmData, 0, pcmData.length);
                    }
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    break;
            }

            // All decoded frames have been rendered, we can stop playing now
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MLog.i( "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
            //暂停
            // The flag is checked under the monitor, so resume's notify can't fall before the wait.
            synchronized (pause) {
                // Checked under the monitor, so a notify from resume() cannot land between the
                // check and the wait.
                if (pauseFlag) {
                    try {
                        MLog.i( "pause play music");
                        pause.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        MLog.i( "decode loop finish");
    }

    private void callbackAudioData(int type, Object data) {
        if(musicDataCallback  != null){
            musicDataCallback.onData(type, data);
        }
    }

    /**
     * Creates the track only once and only after a rate is known; the buffer is twice the minimum
     * size, and play() is called at once so written samples are heard.
     */
    public void initAudioTrack() {
        if (mAudioTrack == null && mSampleRate != -1){
            mBufferSizeInBytes = AudioTrack.getMinBufferSize(mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT) * 2;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
    }

    private void releaseAudioTrack() {
        if(mAudioTrack != null){
            // Flushing before stop() discards queued samples instead of letting them play out.
            mAudioTrack.flush();
            try{
                mAudioTrack.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
                MLog.e("error", e);
            }catch (Exception  e){
                e.printStackTrace();
                MLog.e("error", e);
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    @Override
    public void stop() {

        // Clears playFlag, calls resume() to wake a paused loop (so playListener also hears
        // RESUME), then joins. The caller blocks until the thread has released the codec and the
        // track.
        synchronized (this){
            MLog.i("music play stop");
            playFlag = false;
            resume();
            if(playThread != null) {
                try {
                    playThread.join();
                    MLog.i("music play stop finish");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playThread = null;
                if(playListener != null){
                    playListener.onStatus(PlayStatusListener.STATUS_FINISH, filePath + " : music play finish");
                }
            }
        }
    }

    @Override
    public boolean isPlay() {
        return playFlag;
    }

    @Override
    public boolean isPause() {
        return pauseFlag;
    }

    @Override
    public void pause() {
        // Only raises the flag; the play thread blocks at the end of its current pass.
        pauseFlag = true;
        if(playListener != null){
            playListener.onStatus(PlayStatusListener.STATUS_PLAY_PAUSE, "pause play music");
        }
    }

    @Override
    public void resume() {
        // A notify with no thread waiting has no effect, so calling this while not paused is
        // harmless.
        pauseFlag = false;
        if(playListener != null){
            playListener.onStatus(PlayStatusListener.STATUS_PLAY_RESUME, "pause play music");
        }
        synchronized (pause) {
            // Only this player's play thread waits on this monitor.
            pause.notify();
        }
    }

    @Override
    public void setStatusListener(PlayStatusListener listener) {
        this.playStatusListener = listener;
    }

    /**
     * Kept apart from setStatusListener: this listener is called directly, not through the
     * main-thread handler.
     */
    public void setListener(PlayStatusListener playListener) {
        this.playListener = playListener;
    }

    @Override
    public void reset() {
    }

    public void setMusicDataCallback(MusicDataCallback musicDataCallback){
        this.musicDataCallback = musicDataCallback;
    }

    /**
     * 播放从这么多开始，单位微秒us
     * @param positon
     */
    @Override
    public  void seekTo(long positon){
        // Clamped to the range 0 to duration, then applied by the loop on its next pass. Example:
        // with duration 10,000,000, -5 gives 0 and 12,000,000 gives 10,000,000; before any file is
        // opened, duration is 0, so every seek becomes 0.
        positon = positon < 0 ? 0 : positon;
        seekPostion = positon > duration ? duration : positon;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /**
     * 已经播放的时长，单位微秒us
     * @return
     */
    @Override
    public long getPlayedDuration() {
        return playedDuration;
    }

    /**
     * 剩余的播放时长，单位微秒us
     * @return
     */
    @Override
    public long getRemainDuration() {
        return remainDuration;
    }
    @Override
    public void setPlayProgressCallback(PlayProgressCallback playProgressCallback){
        this.playProgressCallback = playProgressCallback;
    }

    /**
     * Read on every decoded frame, so a change takes effect on the next frame.
     */
    public void setInternalPlayFlag(boolean internalPlayFlag) {
        this.internalPlayFlag = internalPlayFlag;
    }
}
