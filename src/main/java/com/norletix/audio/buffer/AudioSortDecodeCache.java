/*
 * Orders encoded frames by timestamp and, when a transform is set, decodes each released frame
 * into fixed-size short frames held in a second queue. add sorts encoded frames into byteList
 * under the lock, and it puts returned short frames into a recycle pool that obtain draws from.
 * Each get releases at most one encoded frame, decodes it and passes it to audioBuffer.cache, then
 * hands out one decoded frame if the decoded queue meets its own size or time gate. Without a
 * transform, get returns the encoded frame itself. The sample rate of the last encoded frame sets
 * the thresholds for both queues.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioSortDecodeCache implements AudioCache<AudioData, AudioData, AudioParam> {
    private List<AudioData> byteList;
    private List<AudioData> shortList;
    private long lastTimeStamp;
    private String context;

    private int waitDuration = 300;//ms
    private volatile long waitUntil = 0l;

    private static int defaultCount = 3;
    private volatile int minSize = defaultCount;
    private volatile int maxSize = 15;

    /**
     * The decoded queue has its own gate: a deadline renewed by each decoded frame, plus its own
     * min and max counts.
     */
    private int decodeWaitDuration = 200;//ms
    private volatile long decodeWaitUntil = 0l;

    private volatile int minDecodedSize = defaultCount;
    private volatile int maxDecodedSize = 15;

    /**
     * Scratch output for transform, sized for five FRAMES_PER_BUFFER chunks and reused by every
     * decode.
     */
    private short[] decodeBuffer;
    /**
     * Short frames given back through add are kept here; obtain takes from this pool before it
     * allocates a new frame.
     */
    private BlockingQueue<AudioData> recyclePool = new LinkedBlockingQueue<AudioData>();

    private Comparator timeComparator = new Comparator<ByteAudioData>() {

        @Override
        public int compare(ByteAudioData o1, ByteAudioData o2) {
            return ((Long) o1.getTimeStamp()).compareTo(o2.getTimeStamp());
        }
    };


    @Override
    public void setParam(AudioParam param) {

    }

    private AudioDataTransform transform;
    private IAudioBuffer audioBuffer;

    public AudioSortDecodeCache(AudioDataTransform transform, IAudioBuffer audioBuffer) {
        this.transform = transform;
        this.audioBuffer = audioBuffer;
    }

    @Override
    public void add(AudioData data) {
        if (byteList == null) {
            byteList = new ArrayList<>();
        }
        if (shortList == null) {
            shortList = new ArrayList<>();
        }

        if (data instanceof ByteAudioData) {
            synchronized (this) {
                context = data.getContext();
                configureBySampleRate(data);
                // A frame not newer than the last one get released is dropped, and it also clears
                // every pending encoded frame.
                if (data.getTimeStamp() > lastTimeStamp) {
                    waitUntil = System.currentTimeMillis() + waitDuration;
                    byteList.add(data);
                    Collections.sort(byteList, timeComparator);
                } else {
                    MLog.d("context :" + data.getContext() + ",lastGotTimeStamp = " + lastTimeStamp + ", curTimeStamp : " + data.getTimeStamp());
                    lastTimeStamp = 0;
                    byteList.clear();
                }
            }
        } else if (data instanceof ShortAudioData) {
            // returned decoded frames are kept for reuse
            recyclePool.offer(data);
        }


    }

    private void decodeToShorts(ByteAudioData data) {
        if (decodeBuffer == null) {
            decodeBuffer = new short[AudioParam.FRAMES_PER_BUFFER * 5];
        }
        // transform returns a count that is split into whole FRAMES_PER_BUFFER chunks by integer
        // division. For example, a count of 2.5 × FRAMES_PER_BUFFER yields 2 frames, and the
        // remainder is not copied.
        int frameNum = transform.transform(data, decodeBuffer);
        short[] frameData = null;
        for (int i = 0; i < frameNum / AudioParam.FRAMES_PER_BUFFER; i++) {
            ShortAudioData audioData = (ShortAudioData) obtain();
            frameData = audioData.getData();
            // A recycled frame keeps its existing array; only a fresh frame gets a new
            // FRAMES_PER_BUFFER array.
            if (frameData == null) {
                frameData = new short[AudioParam.FRAMES_PER_BUFFER];
            }
            System.arraycopy(decodeBuffer, i * frameData.length, frameData, 0, frameData.length);
            audioData.setData(frameData);
            // Each chunk copies the encoded frame's metadata, timestamp included, so all chunks
            // from one encoded frame share a timestamp.
            audioData.setContext(data.getContext());
            audioData.setLevel(data.getLevel());
            audioData.setAgvPower(data.getAgvPower());
            audioData.setNum(data.getNum());
            audioData.setSampleRate(data.getSampleRate());
            audioData.setVoiceEncodeType(data.getVoiceEncodeType());
            audioData.setTimeStamp(data.getTimeStamp());
            shortList.add(audioData);
            // Every chunk renews the decoded-queue window.
            decodeWaitUntil = System.currentTimeMillis() + decodeWaitDuration;
        }
    }


    public AudioData obtain() {
        AudioData data = recyclePool.poll();
        if (data == null) {
            data = new ShortAudioData();
        }
        return data;
    }

    @Override
    public AudioData get() {
        synchronized (this) {
            if (byteList != null) {
                // The decoded queue is read only inside this encoded gate. Once byteList is below
                // minSize and its window has passed, get returns null even if decoded frames
                // remain.
                if (byteList.size() >= minSize ||
                        System.currentTimeMillis() <= waitUntil
                        ) {
                    // An encoded backlog over maxSize is cleared, and the call then falls through
                    // to serve a decoded frame.
                    if (byteList.size() > maxSize) {
                        MLog.i("context :" + context + ", encodeCache size：" + byteList.size());
                        byteList.clear();
                    } else if (byteList.size() > 0) {
                        ByteAudioData byteAudioData = (ByteAudioData) byteList.remove(0);
                        lastTimeStamp = byteAudioData.getTimeStamp();
                        if (transform != null) {
                            decodeToShorts(byteAudioData);
                            // The encoded original is handed to audioBuffer after its decoded
                            // chunks are queued.
                            audioBuffer.cache(byteAudioData);
                        } else {
                            return byteAudioData;
                        }
                    }
                    if (transform != null) {
                        MLog.d("decodeCache size : " + shortList.size());
                        // Over maxDecodedSize the decoded backlog is dropped whole, as the encoded
                        // one is over maxSize.
                        if (shortList.size() > maxDecodedSize) {
                            shortList.clear();
                        }
                        // Example at 16000 Hz: the oldest decoded frame is returned when 20 or
                        // more are queued, or within 200 ms of the last decode. A queue above 100
                        // was already emptied just before this check.
                        if ((shortList.size() >= minDecodedSize || System.currentTimeMillis() <= decodeWaitUntil)
                                && shortList.size() > 0) {
                            AudioData audioData = shortList.remove(0);
                            MLog.d("audioData : " + audioData);
                            return audioData;
                        }
                    }
                }
            }
            return null;
        }
    }


    /**
     * Sets both gates from the sample rate; other rates keep the earlier values (defaults 300 ms,
     * 3 and 15 for the encoded queue, 200 ms, 3 and 15 for the decoded one).
     */
    private void configureBySampleRate(AudioData data) {
        int sampleRate = data.getSampleRate();
        switch (sampleRate) {
            case AudioParam.SAMPLE_SIZE_IN_HZ_8000:
                waitDuration = 500;
                minSize = 5;
                maxSize = 10;

                decodeWaitDuration = 400;
                minDecodedSize = 20;
                maxDecodedSize = 50;
                break;
            case AudioParam.SAMPLE_SIZE_IN_HZ_16000:
                waitDuration = 400;
                minSize = 8;
                maxSize = 20;

                decodeWaitDuration = 200;
                minDecodedSize = 20;
                maxDecodedSize = 100;
                break;
        }
    }

}
