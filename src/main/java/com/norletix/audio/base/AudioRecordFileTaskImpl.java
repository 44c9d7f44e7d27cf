/*
 * Captures PCM through the parent task and gathers it into 320-sample frames. Each full frame goes
 * through resample and the data transform, and the encoded bytes are written to an
 * AudioStrorageImpl and also reported as type 4. onStart swaps in internal data and status
 * callbacks; the caller's callbacks, set through the overridden setters, are kept in separate
 * fields and called after the internal handling. The start status opens storage, adds an AMR
 * header when the path ends in .amr, and creates a playing AudioTrack; the finish status closes
 * storage and releases the track.
 */
package com.norletix.audio.base;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 封装了录音的回调，storage是直接写的，不需要额外的线程
 * <p>
 * 最好实现重采样
 */
public class AudioRecordFileTaskImpl extends AudioRecordTaskImpl {

    private byte[] transformOutput = new byte[1024];

    private AudioDataCallback dataCallback;
    private AudioStatusCallback statusCallback;
    private ByteBuffer byteBuffer;
    private int trackBufferSize;
    /**
     * resampleBuffer is the fixed 1024-sample target for resample; resampledBuffer holds exactly
     * the resampled length that the transform is given.
     */
    private short[] resampleBuffer;
    private short[] resampledBuffer;
    private AudioTrack audioTrack;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private short[] frameBuffer;
    protected volatile String filePath;
    /**
     * Number of samples already copied into frameBuffer for the frame being built.
     */
    private int writePos = 0;

    /**
     * Rate used to pick the AMR header and to open the AudioTrack; -1 means no AudioTrack is
     * created.
     */
    protected int audioSaveFileSampleSizeInHz = AudioParam.SAMPLE_SIZE_IN_HZ_8000;

    public AudioRecordFileTaskImpl() {

        audioStrorage = new AudioStrorageImpl();
        frameBuffer = new short[320];
        resampleBuffer = new short[1024];

    }

    /**
     * The parent's setters are called through super because this class overrides them to store the
     * caller's callbacks instead; storage reports errors to the same error callback as the
     * recorder.
     */
    @Override
    protected void onStart() {
        // 使用自己的数据回调方法
        super.setAudioDataCallback(internalDataCallback);
        // 使用自己的状态回调
        super.setAudioStatusCallback(internalStatusCallback);
        if (audioStrorage != null) {
            audioStrorage.setAudioErrorCallback(audioErrorCallback);
        }
        frameBuffer = new short[320];
        super.onStart();


    }

    /**
     * 重采样
     */
    protected int resample(short[] input, short[] output) {
        // Returns 0 here, which is below the 80-sample minimum checked in the data callback.
        // Frames are encoded only when a subclass overrides this to fill output and return the
        // sample count.
        return 0;
    }

    //数据以及处理
    private AudioDataCallback internalDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object data, int level) {
            if (byteBuffer == null) {
                byteBuffer = ByteBuffer.allocate(1024);
            }
            ((Buffer) byteBuffer).clear();

            if (2 == type) {
                final short[] shortData = (short[]) data;

                // Buffers are copied into the frame while they fit (160 + 160, or one 320); a
                // buffer that would overrun it is dropped.
                if (writePos + shortData.length <= frameBuffer.length) {
                    System.arraycopy(shortData, 0, frameBuffer, writePos, shortData.length);
                    writePos += shortData.length;
                }

                // Runs once the frame is full, for example after two 160-sample buffers; writePos
                // goes back to 0 so the next buffer starts a new frame.
                if (audioDataTransform != null && writePos == frameBuffer.length) {
                    writePos = 0;
                    //进行重采样
                    final int resampledSize = resample(frameBuffer, resampleBuffer);
                    // Frames that resample to fewer than 80 samples are dropped without encoding.
                    if (resampledSize > 0 && resampledSize >= 80) {
                        // The array is reused while the resampled length stays the same and
                        // reallocated when it changes, so transform always sees exactly
                        // resampledSize samples.
                        if (resampledBuffer == null || (resampledBuffer != null && resampledBuffer.length != resampledSize)) {

                            resampledBuffer = new short[resampledSize];

                        }
                        System.arraycopy(resampleBuffer, 0, resampledBuffer, 0, resampledBuffer.length);

                        int outLen = audioDataTransform.transform(resampledBuffer, transformOutput);
                        if (outLen > 0) {
                            byte[] saveDatas = new byte[outLen];
                            System.arraycopy(transformOutput, 0, saveDatas, 0, saveDatas.length);

                            if (audioSaveFileSampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_8000) {
                                writeAndNotify(saveDatas, saveDatas.length, level);
                            } else {
                                writeAndNotify(saveDatas, saveDatas.length, level);
                            }

                        }
                    }
                }

            }
            // The caller receives the raw PCM buffer after any encoded frame it produced has been
            // reported as type 4.
            if (dataCallback != null) {
                dataCallback.onData(type, data, level);
            }
        }

        // Writes one encoded frame to storage and reports it to the caller's data callback as type
        // 4.
        void writeAndNotify(byte[] encodeData, int length, int level) {
            if (audioStrorage != null) {
                audioStrorage.write(encodeData);
            }
            if (dataCallback != null) {
                dataCallback.onData(4, encodeData, level);
            }
        }

    };

    //状态监听
    private AudioStatusCallback internalStatusCallback = new AudioStatusCallback() {

        @Override
        public void onStatus(int status, String statusInfo, String filePath) {
            MLog.i("AudioRecordFileTaskImpl onStatus :" + status + " statusInfo : " + statusInfo);
            switch (status) {
                case 0://开始，准备启动
                    if (audioStrorage != null) {
                        audioStrorage.enable(true);
                        audioStrorage.setFilePath(getFilePath());
                        audioStrorage.open();
                        final String fileName = getFilePath();
                        if (fileName != null && fileName.endsWith(".amr")) {
                            switch (audioSaveFileSampleSizeInHz) {
                                case AudioParam.SAMPLE_SIZE_IN_HZ_8000:
                                    audioStrorage.write(AudioConstants.AMR_HEAD);
                                    break;
                                case AudioParam.SAMPLE_SIZE_IN_HZ_16000:
                                    audioStrorage.write(AudioConstants.AMR_HEAD_WB);
                                    break;
                            }
                        }
                    }
                    // The track is created after storage is opened; initAudioTrack does nothing if
                    // a track already exists.
                    initAudioTrack();
                    break;
                case 1:
                    if (audioStrorage != null) {
                        audioStrorage.close();
                    }
                    releaseAudioTrack();
                    break;
                case 2:
                    if (audioErrorCallback != null) {

                    } else {
                    }
                    break;
            }

            // The caller's status callback gets every status after the internal handling,
            // including codes not handled above.
            if (statusCallback != null) {
                statusCallback.onStatus(status, statusInfo, filePath);
            }

        }

    };

    @Override
    protected void onStop() {
        super.onStop();
    }


    public void setFilePath(String name) {
        filePath = name;

    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setAudioStatusCallback(AudioStatusCallback statusCallback) {
        this.statusCallback = statusCallback;

    }

    @Override
    public void setAudioDataCallback(AudioDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    /**
     * 准备播放pcm数据
     */
    public void initAudioTrack() {

        if (audioTrack == null) {
            if (audioSaveFileSampleSizeInHz != -1) {

                //播放
                trackBufferSize = AudioTrack.getMinBufferSize(audioSaveFileSampleSizeInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                // Doubles the minimum size the platform reports; for example, a minimum of 640
                // bytes gives a 1280-byte buffer.
                trackBufferSize = trackBufferSize * 2;
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, audioSaveFileSampleSizeInHz,
                        channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                        trackBufferSize, AudioTrack.MODE_STREAM);

                audioTrack.play();
            }

        }


    }

    private void releaseAudioTrack() {
        //释放AudioTrack资源
        if (audioTrack != null) {
            audioTrack.flush();
            // stop is wrapped because AudioTrack throws IllegalStateException when the track was
            // not properly initialized. Release and clearing the field still run, so a later
            // initAudioTrack can create a new track.
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error", e);
            } catch (Exception e) {
                e.printStackTrace();
                MLog.e("error", e);
            }

            audioTrack.release();
            audioTrack = null;
        }
    }

}
