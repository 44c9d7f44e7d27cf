/*
 * Holds decoded short frames in arrival order and releases them one per get behind a size-and-time
 * gate. add queues only ShortAudioData and renews a 300 ms window. get drops everything above 15
 * queued frames, then returns the head when at least 3 are queued or the window is open. Nothing
 * in this class changes these default thresholds.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DecodeAudioDataCache implements AudioCache<AudioData, AudioData, AudioParam> {
    private List<AudioData> dataList;
    private String context;

    private int waitDuration = 300;//ms
    private volatile long waitUntil = 0l;

    private static int defaultCount = 3;
    private volatile int minSize = defaultCount;
    private volatile int maxSize = 15;

    /**
     * obtain reuses frames from this pool and allocates a new ShortAudioData when the pool is
     * empty.
     */
    private BlockingQueue<AudioData> pool = new LinkedBlockingQueue<AudioData>();

    @Override
    public void setParam(AudioParam param) {

    }

    @Override
    public void add(AudioData data) {

        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        // Decoded frames join the queue that get hands out; each one extends the wait window.
        if (data instanceof ShortAudioData) {
            synchronized (this) {
                dataList.add(data);
            }
            // The deadline is written outside the lock; the field is volatile, so get reads the
            // newest value.
            waitUntil = System.currentTimeMillis() + waitDuration;
        }

    }

    public AudioData obtain() {
        AudioData data = pool.poll();
        if (data == null) {
            data = new ShortAudioData();
        }
        return data;
    }

    @Override
    public AudioData get() {
        synchronized (this) {
            if (dataList != null) {
                MLog.d("context :" + context + " decodeCache size : " + dataList.size());
                // Over maxSize the backlog is dropped whole.
                if (dataList.size() > maxSize) {
                    dataList.clear();
                }
                // Example: with 2 frames queued and the window closed, null is returned; with 2
                // frames within 300 ms of the last add, the oldest is returned.
                if (dataList.size() >= minSize ||
                        System.currentTimeMillis() <= waitUntil
                        ) {
                    if (dataList.size() > 0) {
                        return dataList.remove(0);
                    }
                }
            }
            return null;
        }
    }

}
