/*
 * Runs one shared audio session that records, encodes and sends local voice, and decodes, mixes
 * and plays remote voice. setAudioParam must come before init, which builds or reuses the player,
 * recorder, buffer and headset receiver; release stops and clears them. On the record side, the
 * recorder's status callback opens or closes the encoder. Each PCM frame is echo-cancelled when
 * needed, encoded, and gathered until codeNum frames form one timestamped packet for the data
 * callback. On the play side, addData queues packets per context while playing; the player pulls
 * through playbackDataObtain, which decodes each enabled context, applies per-user gain, reports
 * levels and mixes the frames.
 */
package com.quadatra.voice.lib.audio2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.AudioStatusReceiver;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioPlayerImpl;
import com.norletix.audio.base.AudioRecordImpl;
import com.norletix.audio.base.AudioRecordJniImpl2;
import com.norletix.audio.buffer.AudioJitterBufferJavaImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.IAudioPlayer;
import com.norletix.audio.interfaces.IAudioRecord;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;
import com.norletix.audio.mix.Mix;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.utils.AudioDataUtils;
import com.norletix.audio.utils.AudioManagerUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoiceAudioManager {

    /**
     * Lazily created singleton. It is volatile so that the double-checked lock in getInstance
     * publishes a fully built object to other threads.
     */
    private volatile static VoiceAudioManager instance;
    private AudioParam audioParam;
    private IAudioRecord audioRecord;
    private IAudioPlayer audioPlayer;
    private IAudioBuffer audioBuffer;
    private AudioStatusReceiver statusReceiver;
    /**
     * Gates both directions: addData drops packets and obtainData returns null while this is
     * false. It also decides whether software echo cancellation runs on recorded frames.
     */
    private volatile boolean playing = false;
    /**
     * Enable flag per context. In obtainData a missing entry counts as enabled. Every playback
     * pass closes the decoder and removes the buffer of each entry that is false.
     */
    private Map<String, Boolean> bufferEnabledMap;
    private AudioDataCallback dataCallback;
    private VolumeCallback volumeCallback;
    private String userId;

    /**
     * Static scratch array for one decoded codec frame, shared by both decoders. A frame is copied
     * out of it only when a decode fills it exactly.
     */
    private static short[] sharedDecodeBuffer;
    private short[] mixedBuffer;
    /**
     * Holds all samples decoded from one packet. It is sized framesPerBuffer*codeNum on the first
     * playback pass and not resized after that.
     */
    private short[] decodedBuffer;
    /**
     * Frames decoded in the current playback pass; these are the inputs to the mix.
     */
    private ArrayList<short[]> activeFrames;
    /**
     * Recycled frame arrays. A pooled array is reused only when its length matches the next
     * decoded packet.
     */
    private ArrayList<short[]> framePool;
    /**
     * Output of one encode call, sized framesPerBuffer bytes.
     */
    private byte[] encodedBuffer;
    /**
     * Gathers codeNum encoded frames into one packet. It is fixed at 1024 bytes, so the encoded
     * bytes of codeNum frames must fit in it, or put throws BufferOverflowException.
     */
    private ByteBuffer encodeBuffer;
    private long timeStampCounter;

    /**
     * Set only to 0 or 1 by the volume-change event. obtainData applies it only when it is 0,
     * which mutes the whole mix.
     */
    private volatile float userVolume = 1.0f;
    /**
     * Gain per remote user, clamped to 0..1 by setUserVolume and applied to that user's frames
     * before mixing.
     */
    private Map<String, Float> userVolumeMap;
    private VolumeSizeCallback volumeSizeCallback;
    /**
     * Runs on the background looper and delays the Bluetooth switch. It is null before init and
     * after release, so no switch is posted then.
     */
    private Handler handler;

    private VoiceAudioManager() {

    }

    public static VoiceAudioManager getInstance() {
        if (instance == null) {
            synchronized (VoiceAudioManager.class) {
                if (instance == null) {
                    instance = new VoiceAudioManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must be called before init, which throws NullPointerException without it. The same object is
     * later read for rates, formats, stream type and frame sizes.
     */
    public VoiceAudioManager setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
        return this;
    }

    public IAudioRecord getAudioRecord() {
        return audioRecord;
    }

    public IAudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public IAudioBuffer getAudioBuffer() {
        return audioBuffer;
    }

    /**
     * A buffer set here before init is kept by init and used in place of the default jitter
     * buffer.
     */
    public VoiceAudioManager setAudioBuffer(IAudioBuffer audioBuffer) {
        this.audioBuffer = audioBuffer;
        return this;
    }

    public VoiceAudioManager setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public VoiceAudioManager setVolumeCallback(VolumeCallback volumeCallback) {

        this.volumeCallback = volumeCallback;
        return this;
    }


    /**
     * Components created earlier are reused, so a second init only rebinds them to the current
     * AudioParam and callbacks. The maps also survive, while the Handler is recreated each time.
     */
    public void init() {
        if(audioParam == null) {
            throw new NullPointerException("audioParam == null ,please set first");
        }

        if (audioPlayer == null) {
            if (audioParam.getJniPlayRecordFlag()) {
                audioPlayer = new AudioPlayerImpl();//JNI标志下也使用java版播放器
            }else {
                audioPlayer = new AudioPlayerImpl();
            }
        }
        audioPlayer.setParam(audioParam);
        audioPlayer.setAudioDataObtain(playbackDataObtain);
        audioPlayer.setAudioStatusCallback(playStatusCallback);
        audioPlayer.setAudioDataCallback(renderCallback);

        if (audioRecord == null) {
            // The JNI recorder is used only when the flag is set and the API level is above
            // KitKat; otherwise the Java recorder is used.
            if (audioParam.getJniPlayRecordFlag()&&Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT) {
                audioRecord = new AudioRecordJniImpl2();
            }else {
               audioRecord = new AudioRecordImpl();
            }
        }
        audioRecord.setParam(audioParam);
        audioRecord.setAudioStatusCallback(recordStatusCallback);
        audioRecord.setAudioDataCallback(recordDataCallback);

        if (audioBuffer == null) {
            audioBuffer = new AudioJitterBufferJavaImpl();
        }
        audioBuffer.setParam(audioParam);
        // setParam comes first so that init sizes the buffer from this AudioParam.
        audioBuffer.init();

        if (statusReceiver == null) {
            statusReceiver = new AudioStatusReceiver();
        }
        statusReceiver.setStatusCallback(headsetStatusCallback);
        // Headset, Bluetooth and volume events then arrive in headsetStatusCallback.
        statusReceiver.register(CommonLib.getInstance().getContext());

        if (bufferEnabledMap == null) {
            bufferEnabledMap = new ConcurrentHashMap<>();
        }

        if (userVolumeMap==  null) {
            userVolumeMap = new ConcurrentHashMap<>();
        }

        // Encoded packet timestamps restart at 1 after each init (a receiver's sorted cache takes
        // only timestamps above its last one, 0 at first).
        timeStampCounter = 1;

        handler = new Handler(CommonLib.getInstance().getBackLooper());
    }

    /**
     * stopPlay runs first, so obtainData returns null while the rest is torn down. The maps are
     * cleared but kept non-null, and removing the handler's messages cancels any pending Bluetooth
     * switch.
     */
    public void release() {
        stopPlay();
        if(audioRecord != null) {
            audioRecord.stop();
        }
        if(audioBuffer != null) {
            audioBuffer.release();
        }
        if(statusReceiver != null) {
            statusReceiver.unRegister();
        }
        if(bufferEnabledMap != null) {
            bufferEnabledMap.clear();
        }

        if(userVolumeMap!=null) {
            userVolumeMap.clear();
        }

        if(handler!= null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Does nothing before init because the map is still null. Afterwards it marks the context
     * enabled and adds its buffer.
     */
    public void enableBuffer(String context) {

        if(bufferEnabledMap != null) {
            bufferEnabledMap.put(context,true);
            if(audioBuffer != null) {
                audioBuffer.addBuffer(context);
            }
        }
    }

    /**
     * A false flag, unlike a removed one, makes later addData calls drop this context. Each
     * playback pass also closes its decoder and removes its buffer again.
     */
    public void disableBuffer(String context) {


        if(bufferEnabledMap != null) {
            bufferEnabledMap.put(context,false);
        }
        if(audioBuffer != null) {
            audioBuffer.removeBuffer(context);
        }
    }

    /**
     * 开始播放数据流
     */
    public void startPlay() {
        MLog.d("startPlay");
        // Set before the player starts, because obtainData returns null while this is false.
        playing = true;
        if (audioParam!=null&&audioParam.getJniPlayRecordFlag()) {
            CodecManager.getInstance().enableEcho(true);// 只有在使用jni采集和播放才能开启回音消除
        }
        if (audioPlayer!=null) {
            audioPlayer.start();
        }
    }

    public void stopPlay() {
        MLog.d("stopPlay");
        playing = false;
        if (audioParam!=null&&audioParam.getJniPlayRecordFlag()) {
            CodecManager.getInstance().enableEcho(false);// 只有在使用jni采集和播放才能开启回音消除
        }
        if (audioPlayer!=null) {
            audioPlayer.stop();
        }
    }

    public boolean isPlaying() {
        MLog.i("playFlag  : " + playing);
        return playing;
    }

    //清空所有缓存的启用状态
    public void clearBuffers() {
        if(bufferEnabledMap != null) {
            bufferEnabledMap.clear();
        }
    }


    /**
     * Drops the packet before init or when not playing. The first packet of an unseen context
     * enables it and adds its buffer. A context set false by disableBuffer keeps its flag, so its
     * packets are dropped.
     */
    public void addData(ByteAudioData data) {


        if (bufferEnabledMap==null) {
            return;
        }

        if (!playing) {
            return;
        }
        if (bufferEnabledMap.get(data.getContext())==null) {
            enableBuffer(data.getContext());
        }


        if (audioBuffer!=null&&bufferEnabledMap.get(data.getContext()) != null && bufferEnabledMap.get(data.getContext())) {
            audioBuffer.addData(data);
        }


    }

    public void setAudioDataCallback(AudioDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }


    private AudioDataObtain<short[]> playbackDataObtain = new AudioDataObtain<short[]>() {

        @Override
        public short[] getData() {
            return obtainData();
        }

        // Decodes each packet from the buffer into its own frame, applies per-user gain, records
        // and reports the level, then mixes all frames. It returns null before init, when not
        // playing, or when no packet yields samples.
        public short[] obtainData() {

            short[] audioData = null;
            int sizeInShorts = 0;

            if (audioBuffer==null||audioParam==null) {
                return null;
            }

            if(activeFrames==null) {
                activeFrames = new ArrayList<>();
            }
            activeFrames.clear();

            if(framePool == null) {
                framePool = new ArrayList<>();
            }
            if(decodedBuffer == null) {
                decodedBuffer = new short[audioParam.framesPerBuffer*audioParam.codeNum];
            }

            List<ByteAudioData> byteAudioDataList = (List<ByteAudioData>)audioBuffer.getData();

            if (!playing) {
                return null;
            }
            for(ByteAudioData data:byteAudioDataList) {

                    Boolean enable = bufferEnabledMap.get(data.getContext());
                    //如果返回为空则当成可用处理
                    if(enable != null && !enable) {
                        continue;
                    }
                    switch (data.getVoiceEncodeType()) {
                        case AudioParam.AUDIO_FORMAT_OPUS:
                            sizeInShorts = opusDecodeTransform.transform(data, decodedBuffer);
                            break;
                        case AudioParam.AUDIO_FORMAT_AMR:
                            sizeInShorts = amrDecodeTransform.transform(data, decodedBuffer);
                            break;
                    }

                    // An empty or failed decode skips the packet, so it gets no frame, level,
                    // cache call or volume callback.
                    if(sizeInShorts <=0 ) {
                        continue;
                    }

                    short[] frameBuffer = null;
                    //从缓存池中获取#sizeInShorts个短整型元素
                    if(framePool.size() >0 ) {
                        // Frames are taken from the front of the pool.
                        frameBuffer = framePool.remove(0);
                    }
                    // A pooled array of another packet's length is replaced by one of this length.
                    if(frameBuffer == null || frameBuffer.length != sizeInShorts) {
                        frameBuffer = new short[sizeInShorts];
                    }
                    //拷贝解码后的#sizeInShorts个短整型数据到#frameBuffer中
                    System.arraycopy(decodedBuffer, 0, frameBuffer, 0, sizeInShorts);
                    activeFrames.add(frameBuffer);

                    // Gain is applied before the level is computed, so the reported level reflects
                    // the user's volume setting.
                    applyUserVolume(data.getContext(),frameBuffer);
                    //计算每一帧音量等级
                    data.setLevel(AudioDataUtils.computeLevel(frameBuffer));

                    // The packet is handed back to the buffer after its level has been set.
                    audioBuffer.cache(data);
                    if(volumeCallback != null) {
                        volumeCallback.onVolumeLevel(data.getContext(), data.getLevel());
                    }
            }
            //当前不管是否播放成功,将所有解码缓冲区对象回收,不能漏掉
            int mixLength = Integer.MAX_VALUE;
            for(short[] each : activeFrames) {
                framePool.add(each);
                mixLength = Math.min(mixLength, each.length);
            }

            // Runs on every pass, so a disabled context has its decoder closed and buffer removed
            // again each time.
            releaseDisabledDecoders();

            if(activeFrames.size() > 0) {
                // The mix length is that of the shortest frame of this pass, so no frame is read
                // past its end. The buffer is reallocated only when that length changes.
                if(mixedBuffer == null || mixedBuffer.length != mixLength) {
                    mixedBuffer = new short[mixLength];
                }
                mixedBuffer = Mix.mixAudio(activeFrames, mixedBuffer.length, mixedBuffer);

                // userVolume only takes the values 0 and 1, so only the muted case needs scaling.
                if(userVolume == 0) {
                    AudioDataUtils.adjustVolume(mixedBuffer, mixedBuffer, userVolume);
                }

                // audioData is whatever Mix.mixAudio returned; it is also kept in mixedBuffer for
                // the next pass.
                audioData = mixedBuffer;
            }

            return audioData;
        }

    };

    /**
     * Status 0 from the player applies updateAudioMode and status 1 restores MODE_NORMAL; other
     * values are ignored.
     */
    private AudioStatusCallback playStatusCallback = new AudioStatusCallback() {

        @Override
        public void onStatus(int status, String desc, String extra) {
            switch (status) {
                case 0:
                    updateAudioMode();
                    break;
                case 1:
                    revertAudioMode();
                    break;
            }

        }
    };


    /**
     * Frames the player reports with type 2 are handed to CodecManager.setRenderData as short
     * arrays; other types are ignored.
     */
    private AudioDataCallback renderCallback = new AudioDataCallback() {

        @Override
        public void onData(int dataType, Object data, int volumeSize) {

            if (dataType==2) {
                short[] res = (short[])data;
                CodecManager.getInstance().setRenderData(res);
            }
        }
    };


    /**
     * Key of the single encoder session, used to open, encode with and close it.
     */
    private String recordId = "realTimeRecordId";

    /**
     * Opens the encoder for recordId on status 0 and closes it on status 1.
     */
    private AudioStatusCallback recordStatusCallback = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String desc, String extra) {
            switch (status) {
                case 0:
                    // Format 1 opens codec 0 at 8000 Hz and codec 4 at 16000 Hz. Format 0 opens
                    // codec 1 at any rate. This mapping matches the one in decodeAmr.
                    switch (audioParam.audioCodeFormat) {
                        case AudioParam.AUDIO_FORMAT_AMR:
                            //AMRNB 8KHZ
                            if (audioParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_8000) {
                                CodecManager.getInstance().openEncodeHandler(recordId, CodecParam.AUDIO_FORMAT_AMR, 0, 0);
                            } else if (audioParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
                                CodecManager.getInstance().openEncodeHandler(recordId, CodecParam.AUDIO_FORMAT_AMR_WB, 0, 0);
                            }
                            break;
                        case AudioParam.AUDIO_FORMAT_OPUS:
                            CodecManager.getInstance().openEncodeHandler(recordId, CodecParam.AUDIO_FORMAT_OPUS, 0, 0);
                            break;
                    }
                    break;
                case 1:
                    CodecManager.getInstance().closeEncodeHandler(recordId);
                    break;
            }
        }
    };

    /**
     * Number of encoded frames gathered in encodeBuffer since the last packet; it returns to 0
     * when codeNum is reached.
     */
    private int encodeFrameCount =0;

    /**
     * One object is reused for every outgoing packet, so the data callback receives the same
     * instance each time with its fields overwritten.
     */
    private ByteAudioData encodedAudioData = new ByteAudioData();

    /**
     * One byte array per packet length. A packet's data array is reused by a later packet of the
     * same length.
     */
    private Map<Integer,byte[]> encodeBufferPool = new HashMap<>();

    /**
     * Handles each recorded frame of type 2: cancels echo when needed, encodes it, and appends the
     * bytes. Every codeNum successful encodes it emits one packet. For example, with codeNum 5 and
     * 32 bytes per encode, every fifth frame emits a 160-byte packet.
     */
    private AudioDataCallback recordDataCallback = new AudioDataCallback() {

        @Override
        public void onData(int type, Object data, int volumeSize) {

            // Rebuilt whenever framesPerBuffer changes, so one encode always has framesPerBuffer
            // bytes of room.
            if(encodedBuffer == null || encodedBuffer.length != audioParam.framesPerBuffer) {
                encodedBuffer = new byte[audioParam.framesPerBuffer];
            }

            if (encodeBuffer==null) {
                encodeBuffer = ByteBuffer.allocate(1024);
            }

            if (type==2) {
                short[] res = (short[]) data;

                // Software echo cancellation runs only without a wired headset, off the JNI path,
                // and while playback is active.
                if (!wiredHeadsetPlugged && !audioParam.getJniPlayRecordFlag() && playing) {
                    res =  CodecManager.getInstance().echoCancellation(res);
                }
                // A result of 0 or less drops the frame without counting it toward codeNum.
                int count = CodecManager.getInstance().encode(recordId, res, encodedBuffer, 0);

                if (count>0) {
                    encodeFrameCount ++;
                    encodeBuffer.put(encodedBuffer,0,count);

                    //对数据进行拼接，凑满codeNum帧后回调
                    if (encodeFrameCount ==audioParam.codeNum) {
                        ((Buffer) encodeBuffer).flip();
                        // After flip, remaining() is the number of gathered bytes; 160 bytes fetch
                        // or create the pooled 160-byte array.
                        byte[] encodedData  = encodeBufferPool.get(encodeBuffer.remaining());
                        if (encodedData==null) {
                            encodedData = new byte[encodeBuffer.remaining()];
                            encodeBufferPool.put(encodeBuffer.remaining(),encodedData);
                        }
                        encodeBuffer.get(encodedData);

                        encodedAudioData.setSampleRate(audioParam.sampleSizeInHz);
                        encodedAudioData.setData(encodedData);
                        encodedAudioData.setVoiceEncodeType(audioParam.audioCodeFormat);
                        // Post-increment: the first packet after init carries 1, and each packet
                        // after it carries one more.
                        encodedAudioData.setTimeStamp(timeStampCounter++);
                        encodedAudioData.setLevel(volumeSize);
                        // For example, a level of 70 gives 7.0.
                        encodedAudioData.setAgvPower(volumeSize/10.0f);

                        if (dataCallback!=null) {
                            // Type 4 marks an encoded packet.
                            dataCallback.onData(4, encodedAudioData, volumeSize);
                        }
                        if(volumeCallback != null && userId != null) {
                            // The local level is reported under userId only when setUserId has
                            // been called.
                            volumeCallback.onVolumeLevel(userId, volumeSize);
                        }
                        // Both are reset so the next packet starts empty.
                        encodeFrameCount = 0;
                        ((Buffer) encodeBuffer).clear();

                    }

                }

            }

        }
    };

    /**
     * Byte arrays keyed by chunk length, shared by both decoders; a chunk is copied into the array
     * of its exact length.
     */
    private Map<Integer,byte[]> decodeBufferPool = new HashMap<>();

    /*
     * AMR(8K/16K采样)的解码方式
     * */
    private AudioDataTransform<ByteAudioData, short[]> amrDecodeTransform = new AudioDataTransform<ByteAudioData, short[]>() {
        @Override
        public int transform(ByteAudioData in, short[] out) {
            return decodeAmr(in,out);
        }

        //解码数据
        int decodeAmr(ByteAudioData data, short[] buffer) {
            int index = 0;
            int count = 0;
            int encodeLen;
            int len = 0;
            byte[] headPayload;
            // 1.取合适的BUFFER BASE
            if (sharedDecodeBuffer == null || sharedDecodeBuffer.length != audioParam.framesPerBuffer) {
                sharedDecodeBuffer = new short[audioParam.framesPerBuffer];
            }
            byte[] encodedData = data.getData();
            String context = data.getContext();
            if (encodedData == null || encodedData.length == 0) {
                return count;
            }

            //AMR 8KHz采样
            if (audioParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_8000) {
                // Called for every packet. Neither decoder is opened when the rate is neither 8000
                // nor 16000.
                CodecManager.getInstance().openDecodeHandler(context, CodecParam.AUDIO_FORMAT_AMR);
            } else if (audioParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
                CodecManager.getInstance().openDecodeHandler(context, CodecParam.AUDIO_FORMAT_AMR_WB);
            }

            do {
                if (audioParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000){
                    encodeLen = Pcm2AmrRateLevel.getEncodeAudioAmrwbLen(encodedData, index);
                }else {
                    encodeLen = Pcm2AmrRateLevel.getEncodeAudioLen(encodedData, index);
                }
                // Stops at a zero or negative length, or at a frame that would run past the packet
                // end, keeping the samples already written.
                if (encodeLen <= 0 || encodeLen > encodedData.length - index) {
                    return count;
                }
                headPayload = decodeBufferPool.get(encodeLen);
                if (headPayload==null) {
                    headPayload = new byte[encodeLen];
                    decodeBufferPool.put(encodeLen,headPayload);
                }
                // 2.一个音频块数据
                System.arraycopy(encodedData, index, headPayload, 0, headPayload.length);
                // 3.一个音频块数据解码
                len = CodecManager.getInstance().decode(context, headPayload, sharedDecodeBuffer);
                // Checked after decoding, so a frame decoded once the output is full is dropped.
                if (count==buffer.length) {
                    return count;
                }
                // Only frames that exactly fill the scratch array are copied; shorter results are
                // skipped but index still advances.
                if (sharedDecodeBuffer != null && len == sharedDecodeBuffer.length) {
                    // 扬声器噪音门
                    CodecManager.getInstance().vadActiveVoiceRun(sharedDecodeBuffer, audioParam.sampleSizeInHz);
                    // The output is never written past its end.
                    if (len > buffer.length - count) {
                        return count;
                    }
                    System.arraycopy(sharedDecodeBuffer, 0, buffer, count, len);
                    count += len;
                }
                index += headPayload.length;
            } while (index < encodedData.length);
            return count;
        };
    };

    /*
     * 每块以长度字节开头的数据的解码方式
     * */

    private AudioDataTransform<ByteAudioData, short[]> opusDecodeTransform = new AudioDataTransform<ByteAudioData, short[]>(){
        @Override
        public int transform(ByteAudioData in, short[] out) {
            return decodeOpus(in,out);
        }

        // Each chunk begins with a byte holding the chunk's length, which counts that byte too.
        // The whole chunk, including the length byte, goes to the decoder, and index then moves by
        // that length. The result is the number of samples written.
        int decodeOpus(ByteAudioData data, short[] buffer) {
            int index = 0;
            int count = 0;
            int len = 0;
            byte[] headPayload;
            // 1.取合适的BUFFER BASE
            if (sharedDecodeBuffer == null) {
                // Allocated only when null and never resized here. Its size is whatever
                // decodeAmr last set.
                sharedDecodeBuffer = new short[audioParam.framesPerBuffer];
            }
            byte[] encodedData = data.getData();
            String context = data.getContext();
            // The decoder is opened before the empty check, unlike in decodeAmr.
            CodecManager.getInstance().openDecodeHandler(context, CodecParam.AUDIO_FORMAT_OPUS);
            if (encodedData == null || encodedData.length == 0) {
                return count;
            }

            do {
                //2.取音频块长度
                int chunkLen = encodedData[index];
                if (chunkLen==0) {
                    // A zero length byte ends the packet. The whole output array is zeroed and the
                    // count so far is returned.
                    Arrays.fill(buffer,(short)0);
                    return count;
                }
                if (chunkLen < 0 || chunkLen > encodedData.length - index) {
                    return count;
                }
                headPayload = decodeBufferPool.get(chunkLen);
                if (headPayload==null) {
                    headPayload = new byte[chunkLen];
                    decodeBufferPool.put(chunkLen,headPayload);
                }

                // 3.一个音频块数据
                System.arraycopy(encodedData, index, headPayload, 0, headPayload.length);
                // 4.一个音频块数据解码
                len = CodecManager.getInstance().decode(context, headPayload, sharedDecodeBuffer);

                if (sharedDecodeBuffer != null && len == sharedDecodeBuffer.length) {
                    // 扬声器噪音门
                    // 5.做VAD
                    int act = CodecManager.getInstance().vadActiveVoiceRun(sharedDecodeBuffer, audioParam.sampleSizeInHz);
                    // 6.非语音帧置零
                    if (act == 1) {
                    } else {
                        Arrays.fill(sharedDecodeBuffer, (short)0);
                    }
                    if (len > buffer.length - count) {
                        return count;
                    }
                    System.arraycopy(sharedDecodeBuffer, 0, buffer, count, len);
                    count += len;
                }
                index += chunkLen;
            } while (index < encodedData.length);
            return count;
        }

    };

    /**
     * Returns 0 for any input and writes nothing to out.
     */
    private AudioDataTransform<byte[], short[]> noopTransform = new AudioDataTransform<byte[],short[]>(){

        @Override
        public int transform(byte[] in, short[] out) {
            return transformNoop(in,out);
        }

        int transformNoop(byte[] in, short[] out) {
            return 0;
        }

    };

    /**
     * Set by updateAudioMode and read by the record callback to decide on software echo
     * cancellation.
     */
    protected volatile boolean wiredHeadsetPlugged = false;

    /**
     * Disabled entries stay in the map with false, so each call closes their decoders and removes
     * their buffers again.
     */
    private void releaseDisabledDecoders() {
        for(Map.Entry<String , Boolean> entry : bufferEnabledMap.entrySet()) {
            if(!entry.getValue()) {
                CodecManager.getInstance().closeDecodeHandler(entry.getKey());
                audioBuffer.removeBuffer(entry.getKey());
            }
        }
    }

    /**
     * 耳机和蓝牙接入状态
     */
    private AudioStatusReceiver.StatusCallback headsetStatusCallback = new AudioStatusReceiver.StatusCallback() {
        @Override
        public void onStatus(int status) {
            MLog.i("wired head set status : "+status);
            AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext()
                    .getSystemService(Context.AUDIO_SERVICE);

            if (status==AudioStatusReceiver.STATUS_BLUETOOTH_CONNECTED) {//bluetooth connection

                if (handler!=null) {
                    // Skipped when handler is null, that is before init or after release.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext()
                                    .getSystemService(Context.AUDIO_SERVICE);
                            MLog.i("voice manager, status 3 bluetooth is connected ,cur audio mode : "
                                    +mAudioManager.getMode());
                            // Uses MODE_IN_COMMUNICATION for the music stream and MODE_IN_CALL
                            // otherwise.
                            if(audioParam.streamType == AudioManager.STREAM_MUSIC) {
                                AudioManagerUtils.changeToBluetooth(mAudioManager, AudioManager.MODE_IN_COMMUNICATION);
                            } else {
                                AudioManagerUtils.changeToBluetooth(mAudioManager, AudioManager.MODE_IN_CALL);
                            }

                            MLog.i("voice manager, status 3 bluetooth is connected , 2 cur audio mode  : "
                                    +mAudioManager.getMode());
                        }
                    },1000);
                }

            }else if (status==AudioStatusReceiver.STATUS_BLUETOOTH_DISCONNECTED) {
                if (handler!=null) {
                    // Removes every pending post on the handler, including a Bluetooth switch that
                    // has not run yet.
                    handler.removeCallbacksAndMessages(null);
                }
                updateAudioMode();
            }else if(status == AudioStatusReceiver.STATUS_VOLUME_CHANGED) {
                if(audioParam.streamType == AudioManager.STREAM_VOICE_CALL) {
                    int currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    MLog.i("currVolume : "+currVolume);
                    // For example, a call volume of 1 or 0 sets userVolume to 0 and mutes the mix,
                    // while 2 restores 1.
                    if(currVolume <= 1) {
                        userVolume = 0;
                    }else {
                        userVolume = 1;
                    }
                }
            }else {
                updateAudioMode();
            }
        }
    };

    /**
     * Chooses mode and route from the A2DP state and the stream type, then sets echo cancellation
     * and wiredHeadsetPlugged from the wired-headset state. Echo is enabled here whenever no wired
     * headset is plugged, whatever startPlay chose.
     */
    private void updateAudioMode() {
        MLog.i("--------------setMode-------------");
        AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext()
                .getSystemService(Context.AUDIO_SERVICE);

        if (mAudioManager.isBluetoothA2dpOn()) {
            MLog.i("voice manager, bluetooth is connected");
            if(audioParam.streamType == AudioManager.STREAM_MUSIC) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            // SCO is started and turned on only in the A2DP branch.
            mAudioManager.startBluetoothSco();  //使用蓝牙sco链路
            mAudioManager.setBluetoothScoOn(true);
        }else {
            MLog.i("voice manager, bluetooth is not  connected,  WiredHeadsetOn : "
                    +mAudioManager.isWiredHeadsetOn());
            if (audioParam.streamType == AudioManager.STREAM_MUSIC) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }else {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            // The speaker is on only when no wired headset is plugged.
            mAudioManager.setSpeakerphoneOn(!mAudioManager.isWiredHeadsetOn());
        }

        MLog.i("cur audio mode :"+mAudioManager.getMode());

        // Runs whether or not Bluetooth is connected.
        if (mAudioManager.isWiredHeadsetOn()) {// 插入了耳机
            MLog.i("耳机插拔状态： 插入");
            wiredHeadsetPlugged = true;
            CodecManager.getInstance().enableEcho(false);// 在耳机插入时关闭回音消除
        } else {// 拔出了耳机
            MLog.i("耳机插拔状态： 拔出");
            wiredHeadsetPlugged = false;
            CodecManager.getInstance().enableEcho(true);// 在没有耳机插入是开启回音消除
        }
    }

    /**
     * Only the mode is reset; SCO and speakerphone stay as updateAudioMode left them.
     */
    private void revertAudioMode() {
        MLog.i("--------------revertMode-------------");
        AudioManager mAudioManager = (AudioManager) CommonLib.getInstance().getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Scales the frame in place only when the user has an entry. Empty ids, and calls before init,
     * leave the frame unchanged.
     */
    private void applyUserVolume(String who,short[] frame) {
        if(TextUtils.isEmpty(who) || userVolumeMap == null) {
            return;
        }

        if(userVolumeMap.containsKey(who)) {
            AudioDataUtils.adjustVolume(frame, frame, userVolumeMap.get(who));
        }
    }



    /**
     * 设置指定用户的播放音量，取值范围0~1
     */
    public void setUserVolume(String who, float value) {

        if(TextUtils.isEmpty(who)) {
            MLog.i("adjustUserVolume userId : "+who);
            return;
        }
        float cur = value;
        if(value > 1) {
            cur = 1;
        }else if(value < 0) {
            cur = 0;
        }

        if(userVolumeMap != null) {
            userVolumeMap.put(who, cur);
        }

        // Shares this lock with setVolumeSizeCallback, so the callback cannot be replaced while it
        // is being called.
        synchronized (this) {
            if(volumeSizeCallback != null) {
                volumeSizeCallback.onVolumeLevel(who, cur);
            }
        }
    }

    public void setVolumeSizeCallback(VolumeSizeCallback callback) {
        synchronized (this) {
            volumeSizeCallback = callback;
        }
    }

}
