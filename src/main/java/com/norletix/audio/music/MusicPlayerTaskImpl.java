/*
 * Plays an audio file by reading its first track with MediaExtractor, decoding it with MediaCodec,
 * folding stereo output to one channel and streaming 16-bit PCM into an AudioTrack. execute checks
 * the path, then runs initDecoder, initAudioTrack and decode in that order, and releases the
 * codec, extractor and track in a finally block. Status and progress reports are posted to a
 * main-looper handler, while decoded audio data is handed out on the decoding thread. onStart
 * registers a receiver whose callback re-routes audio when headset or Bluetooth state changes, and
 * onStop unregisters it and restores the audio mode saved by the first routing.
 */
package com.norletix.audio.music;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.AudioStatusReceiver;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MusicPlayerTaskImpl extends MusicPlayerTask {

    /**
     * Wait in microseconds for each dequeueInputBuffer and dequeueOutputBuffer call, so one loop
     * pass blocks for only a few milliseconds before playFlag, the seek position and pause are
     * checked again.
     */
    private static final int TIMEOUT_US = 1000;

    private MediaExtractor mMediaExtractor;
    private MediaCodec mDecoder;
    private MediaCodec.BufferInfo mBufferInfo;

    private ByteBuffer[] mInputByteBuffers;
    private ByteBuffer[] mOutputByteBuffers;
    private AudioTrack mAudioTrack;
    /**
     * -1 means no track format has been read yet; initAudioTrack returns without creating a track
     * while it holds this value.
     */
    private int mSampleRate = -1;
    /**
     * Both branches of initDecoder set this to mono, matching the one-channel PCM that decode
     * writes.
     */
    private int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO; //声道数
    /**
     * Twice AudioTrack's minimum buffer size, computed in initAudioTrack.
     */
    private int mBufferSizeInBytes;

    /**
     * Scratch arrays reused across output buffers; decode reallocates one only when the decoded
     * size no longer matches its length.
     */
    private byte[] decodeBytePcm;
    private short[] pcmData;
    private short[] pcmDataChannel;
    private int pcmLen;

    /**
     * initAudioTrack reads audioParam.streamType, so this must be set before execute runs; a null
     * here surfaces as an exception caught in execute.
     */
    private AudioParam audioParam;
    /**
     * Created from the first decoded buffer and then reused; each later buffer updates its level,
     * power, channel and rate before it is passed out.
     */
    private AudioData audioData;
    private AudioStatusReceiver audioStatusReceiver;
    private int previousAudioMode;
    // The mode before this play's first routing is saved; later routing keeps it
    private boolean audioModeSaved;
    // This play turned Bluetooth SCO on, so revertMode turns it off again
    private boolean scoStarted;

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    /**
     * Bound to the main looper so progress and status callbacks run on the UI thread rather than
     * on the decoding thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Saves the current mode before the first change so that onStop can restore it through
     * revertMode. With A2DP on, audio goes over SCO in communication mode. Otherwise the mode is
     * normal and the speaker is on only when no wired headset is plugged in.
     */
    protected synchronized void proWiredHeadSet() {
        AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        if (!audioModeSaved) {
            previousAudioMode = mAudioManager.getMode();
            audioModeSaved = true;
        }
        MLog.i("previous audio mode : " + previousAudioMode);

        if (mAudioManager.isBluetoothA2dpOn()) {
            MLog.i("music play, bluetooth is connected");
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The |= keeps the flag set across repeated routings, and it turns true only when SCO
            // was off before this call, so revertMode does not stop an SCO link this play found
            // already running.
            scoStarted |= !mAudioManager.isBluetoothScoOn();
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // With a wired headset plugged in the speakerphone is turned off so sound stays in the
            // headset; without one the speaker is used.
            mAudioManager.setSpeakerphoneOn(!mAudioManager.isWiredHeadsetOn());
        }
        MLog.i("cur audio mode :" + mAudioManager.getMode());
        if (mAudioManager.isWiredHeadsetOn()) {
            MLog.i("耳机插拔状态： 插入");
        } else {
            MLog.i("耳机插拔状态： 拔出");
        }
    }

    /**
     * Ends the SCO that this play turned on. If proWiredHeadSet never ran, this restores mode 0,
     * which is AudioManager.MODE_NORMAL.
     */
    private void revertMode() {
        AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        if (scoStarted) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
            scoStarted = false;
        }
        // The mode is restored only after SCO is torn down; clearing audioModeSaved lets the next
        // play save a fresh mode.
        mAudioManager.setMode(previousAudioMode);
        audioModeSaved = false;
    }

    /**
     * Runs on each receiver event while registered: a Bluetooth connection routes audio to SCO in
     * call mode with the speaker off, a volume change is ignored, and every other status reruns
     * the full routing in proWiredHeadSet, which keeps the first saved mode.
     */
    private AudioStatusReceiver.StatusCallback statusCallback = new AudioStatusReceiver.StatusCallback() {
        @Override
        public void onStatus(int status) {
            MLog.i("wired head set status : " + status);
            if (status == AudioStatusReceiver.STATUS_BLUETOOTH_CONNECTED) {
                AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);

                MLog.i("music play, status 3 bluetooth is connected");
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                scoStarted |= !mAudioManager.isBluetoothScoOn();
                mAudioManager.setBluetoothScoOn(true);  //打开SCO
                mAudioManager.startBluetoothSco();  //蓝牙SCO连接建立
                mAudioManager.setSpeakerphoneOn(false);
            } else {
                if (status != AudioStatusReceiver.STATUS_VOLUME_CHANGED) {
                    proWiredHeadSet();
                }
            }
        }
    };

    /**
     * The receiver is created once and reused by later starts; each start sets its callback and
     * registers it.
     */
    @Override
    protected void onStart() {
        if (audioStatusReceiver == null) {
            audioStatusReceiver = new AudioStatusReceiver();
        }
        audioStatusReceiver.setStatusCallback(statusCallback);
        audioStatusReceiver.register(CommonLib.getInstance().getContext());
    }

    @Override
    protected void onStop() {
        // Unregistering before revertMode keeps the callback from routing audio again after the
        // mode has been restored.
        if (audioStatusReceiver != null) {
            audioStatusReceiver.unRegister();
        }
        revertMode();
    }

    @Override
    protected void execute() {
        MLog.i("Music thread start");
        // This check sits before the try, so on an empty path nothing is released and neither the
        // FINISH report nor the playFlag reset below is reached.
        if (TextUtils.isEmpty(filePath)) {
            MLog.i("music file path is empty");
            callbackStatus(PlayStatusListener.STATUS_PLAY_ERROR, filePath + " : music file path is empty");
            return;
        }
        try {
            if (!new File(filePath).exists()) {
                MLog.i(filePath + " : music file not found");
                playFlag = false;
                callbackStatus(PlayStatusListener.STATUS_PLAY_ERROR, filePath + " : music file not found");
                return;
            } else {
                // playListener is told on this thread right away, while callbackStatus posts the
                // same start report to playStatusListener on the main thread.
                if (playListener != null) {
                    playListener.onStatus(PlayStatusListener.STATUS_START, "start play :" + filePath);
                }
                callbackStatus(PlayStatusListener.STATUS_START, "start play :" + filePath);
                // The order matters: initAudioTrack needs mSampleRate from initDecoder, and decode
                // needs both the started codec and the playing track.
                initDecoder();
                initAudioTrack();
                decode();
            }
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("music file not found : " + e);
            playFlag = false;
            callbackStatus(PlayStatusListener.STATUS_PLAY_ERROR, filePath + " : music file not found");
        } finally {
            MLog.i("music palyer impl finally");
            releaseMediaCodec();
            releaseAudioTrack();
        }
        // FINISH is reported only if playFlag is still set after the loop. The missing-file branch
        // and an error clear it first.
        if (playFlag) {
            callbackStatus(PlayStatusListener.STATUS_FINISH, filePath + " : music play finish");
        }
        playFlag = false;
        MLog.i("Music thread finish");
    }

    /**
     * Looks only at track 0, selects it when its MIME type starts with audio, configures and
     * starts a decoder for that type, and resets the played and remaining times from the track
     * duration.
     */
    private void initDecoder() throws IOException {
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(filePath);
        int numTracks = mMediaExtractor.getTrackCount();
        if (numTracks > 0) {
            //选择通道
            int audioIndex = 0;
            MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(audioIndex);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                mMediaExtractor.selectTrack(audioIndex);
                mDecoder = MediaCodec.createDecoderByType(mime);
                // For AAC the format is rebuilt from its sample rate and channel count with a new
                // csd-0; a rate that makeADTSData has no index for keeps the track's own format.
                // Every type plays mono, since decode folds stereo output to one channel.
                if (mime.equals("audio/mp4a-latm")) {
                    ByteBuffer csd = mediaFormat.getByteBuffer("csd-0");
                    for (int i = 0; i < csd.capacity(); ++i) {
                        MLog.e("TAG", "csd : " + csd.array()[i]);
                    }
                    // The track's own sample rate and channel count are what makeADTSData builds
                    // the new csd-0 from.
                    mSampleRate = mediaFormat.getInteger(mediaFormat.KEY_SAMPLE_RATE);
                    int profile = 2;  //AAC LC
                    int chanCfg = mediaFormat.getInteger(mediaFormat.KEY_CHANNEL_COUNT);
                    MediaFormat adtsFormat = makeADTSData(profile, mSampleRate, chanCfg);
                    mediaFormat = adtsFormat != null ? adtsFormat : mediaFormat;
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                } else {
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                }
                // For a rebuilt AAC format this is the same rate that went into it; for other
                // types this is where the rate is first read.
                mSampleRate = mediaFormat.getInteger(mediaFormat.KEY_SAMPLE_RATE);
                // From the track's own format, since a rebuilt AAC format has no duration.
                duration = mMediaExtractor.getTrackFormat(audioIndex).getLong(MediaFormat.KEY_DURATION);
            }
            // No Surface and no crypto are given, so decoded output comes back in ByteBuffers;
            // flags 0 configures a decoder rather than an encoder.
            mDecoder.configure(mediaFormat, null, null, 0);
        }
        playedDuration = 0;
        remainDuration = duration;
        MLog.i("numTracks : " + numTracks + " duration : " + duration
                + " playedDuration : " + playedDuration + " remainDuration: " + remainDuration);
        // start must follow configure; only then do the dequeue calls in decode return buffers.
        mDecoder.start();
    }

    /**
     * Builds a two-byte AAC AudioSpecificConfig for csd-0: five bits of object type, four bits of
     * sampling-frequency index and four bits of channel configuration. Returns null when the rate
     * is not in kSamplingFreq.
     */
    private MediaFormat makeADTSData(int profile, int mSampleRate, int mChannel) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannel);
        int[] kSamplingFreq = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };
        int iSampleFreq = -1; //这里是采样频率所对应的下标
        // The index is the position of the exact rate in kSamplingFreq, for example 44100 gives 4
        // and 22050 gives 7; a rate such as 44000 matches nothing and leaves -1.
        for (int i = 0; i < kSamplingFreq.length; i++) {
            if (kSamplingFreq[i] == mSampleRate) {
                MLog.i("kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
                iSampleFreq = i;
            }
        }
        if (iSampleFreq == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // Worked through for profile 2, rate 44100 (index 4) and 2 channels: the first byte is
        // (2<<3)|(4>>1) = 16|2 = 18, and the second is ((4<<7)&0x80)|(2<<3) = 0|16 = 16.
        csd.put((byte) ((profile << 3) | (iSampleFreq >> 1)));
        csd.position(1);
        csd.put((byte) (((iSampleFreq << 7) & 0x80) | (mChannel << 3)));
        // flip sets the limit to 2 and the position to 0, so the codec reads both bytes from the
        // start.
        csd.flip();
        mediaFormat.setByteBuffer("csd-0", csd);

        for (int k = 0; k < csd.capacity(); ++k) {
            MLog.e("csd : " + csd.array()[k]);
        }
        return mediaFormat;
    }

    /**
     * Each pass queues at most one input sample and then handles at most one output buffer. The
     * loop ends on end of stream at the output, on playFlag being cleared or on interruption.
     */
    public void decode() {
        // These arrays are indexed by the buffer indices that dequeueInputBuffer and
        // dequeueOutputBuffer return.
        mInputByteBuffers = mDecoder.getInputBuffers();
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();
        // Sends one progress report before any sample is queued, with playedDuration 0 and the
        // whole duration remaining.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playProgressCallback != null) {
                    playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                }
            }
        });
        MLog.i("decode loop start");
        while (playFlag && !Thread.currentThread().isInterrupted()) {
            // A new seekPostion is applied once: the cache is updated, the extractor jumps to the
            // nearest sync sample, and PCM already queued in the track is dropped so audio from
            // before the jump does not play on.
            if (seekPostionCache != seekPostion) {
                seekPostionCache = seekPostion;
                MLog.d("seek to :" + seekPostion);
                mMediaExtractor.seekTo(seekPostion, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (mAudioTrack != null) {
                    mAudioTrack.flush();
                }
            }
            //填充解码数据
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer buffer = mInputByteBuffers[inIndex];
                int sampleSize = mMediaExtractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no samples left; an empty buffer flagged
                // END_OF_STREAM lets the decoder report the end at its output.
                if (sampleSize < 0) {
                    MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long presentationTimeUs = mMediaExtractor.getSampleTime();
                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                    // Progress follows the time of the sample queued for decoding, not of the
                    // sound heard; for example a 180,000,000 us track with a sample at 60,000,000
                    // us gives 120,000,000 us remaining.
                    playedDuration = presentationTimeUs;
                    remainDuration = duration - playedDuration;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playProgressCallback != null) {
                                playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                            }
                        }
                    });
                    // Advancing only after queuing means the next pass reads the following sample.
                    mMediaExtractor.advance();
                }
            } else {
                // No free input buffer within TIMEOUT_US: this pass only drains output.
                MLog.d("inIndex : " + inIndex);
            }
            //填充解码完成数据并进行播放
            int outputBufferIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            switch (outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MLog.i("New format " + mDecoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
                    // After this signal the old array no longer matches the codec's buffers, so it
                    // is fetched again before any later index is used.
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                default:
                    ByteBuffer outBuffer = mOutputByteBuffers[outputBufferIndex];
                    if (decodeBytePcm == null || decodeBytePcm.length != mBufferInfo.size) {
                        decodeBytePcm = new byte[mBufferInfo.size];
                    }
                    outBuffer.get(decodeBytePcm); //缓冲区中的数据并写入到decodeBytePcm中
                    outBuffer.clear();                 //数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
                    MediaFormat mediaFormat = mDecoder.getOutputFormat();
                    // Output is treated as 16-bit samples, two bytes per short, so a 4096-byte
                    // buffer gives 2048 shorts.
                    if (pcmData == null || pcmData.length != decodeBytePcm.length / 2) {
                        pcmData = new short[decodeBytePcm.length / 2];
                    }
                    AudioDataUtils.toShortBigArray(decodeBytePcm, pcmData);
                    // Stereo output is folded to one channel, halving the count, so 2048
                    // interleaved shorts become 1024.
                    if (mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
                        if (pcmDataChannel == null || (pcmDataChannel != null && pcmDataChannel.length != pcmData.length / 2)) {
                            pcmDataChannel = new short[pcmData.length / 2];
                        }
                        AudioDataUtils.twoChannelToOne(pcmData, pcmDataChannel);
                        pcmData = pcmDataChannel;
                    }
                    if (mAudioTrack != null) {
                        // In streaming mode this write blocks until the samples are queued, which
                        // paces the loop to playback speed.
                        mAudioTrack.write(pcmData, 0, pcmData.length);
                    }
                    if (audioData == null) {
                        audioData = new ShortAudioData(pcmData, "");
                    }
                    audioData.setLevel(AudioDataUtils.computeLevel(pcmData));
                    // Power is the level divided by ten, so a level of 50 gives 5.0.
                    audioData.setAgvPower(audioData.getLevel() / 10.0F);
                    audioData.setChannel(1);
                    audioData.setSampleRate(mSampleRate);
                    // Delivered on the decoding thread, not through handler; the type value 6 is
                    // passed on unchanged.
                    callbackAudioData(6, audioData);
                    // The buffer goes back to the codec without rendering, and only after its
                    // bytes have been copied out.
                    mDecoder.releaseOutputBuffer(outputBufferIndex, false);
                    break;
            }
            // All decoded frames have been rendered, we can stop playing now
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MLog.i("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
            pauseAction();
        }
        MLog.i("decode loop finish");
    }

    /**
     * An IllegalStateException from stop is logged so that release still runs, and both fields are
     * set to null so a repeated call does nothing.
     */
    private void releaseMediaCodec() {
        if (mDecoder != null) {
            try {
                MLog.i("releaseMediaCodec");
                mDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error,", e);
            }
            mDecoder.release();
            mDecoder = null;
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    public void initAudioTrack() {
        // With no track and no sample rate this returns without a track; decode then still reports
        // audio data but writes no sound.
        if (mAudioTrack != null || mSampleRate == -1) {
            return;
        }
        // For example, a minimum of 3528 bytes gives a 7056-byte buffer.
        mBufferSizeInBytes = 2 * AudioTrack.getMinBufferSize(mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(audioParam.streamType, mSampleRate, channelConfigPlay,
                AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes, AudioTrack.MODE_STREAM);
        // The track is already playing before decode starts, so the first write is heard at once.
        mAudioTrack.play();
    }

    /**
     * Exceptions from stop are logged and swallowed so release still runs and the field is
     * cleared.
     */
    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error", e);
            } catch (Exception e) {
                e.printStackTrace();
                MLog.e("error", e);
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    private void callbackAudioData(int type, Object data) {
        // Called on the decoding thread; nothing is sent while no callback is set.
        if (musicDataCallback != null) {
            musicDataCallback.onData(type, data);
        }
    }

    private void callbackStatus(final int status, final String statusInfo) {
        // status and statusInfo are final so the Runnable can capture them; posted reports reach
        // the listener in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playStatusListener != null) {
                    playStatusListener.onStatus(status, statusInfo);
                }
            }
        });
    }
}
