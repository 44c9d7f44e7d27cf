/*
 * Holds the frames of one context and releases them one at a time for mixing. The order is either
 * arrival order or timestamp order, as the parameters' sort flag selects. add and get both lock
 * the instance, so calls from different threads run one at a time. setParam must come before the
 * first add, which reads the flag. It also sets the delay window and the minimum and maximum
 * counts that get uses to decide between handing out, holding back or discarding frames.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioCacheImpl implements AudioCache<AudioData, AudioData, AudioParam> {
    private AudioParam audioParam;
    private List<AudioData> cacheList;
    private String lastContext;
    private long lastGetTime;

    private volatile long expireTime = 0; // 最大缓存时长
    private volatile int minCount = minCountDefault; // 最小缓存个数
    private volatile int maxCount = 15; // 最多缓存长度

    private static int minCountDefault = 3; // 为是否音频发送阈值值
    private long lastTimeStamp;
    /**
     * With minCount 3 and maxCount 15, these defaults stay in force for sample rates that
     * updateThresholds does not handle.
     */
    private int delayMs = 300;


    @Override
    public void setParam(AudioParam param) {
        audioParam = param;
        updateThresholds();
    }

    @Override
    public void add(AudioData data) {
        synchronized (this) {
            if (cacheList == null) {
                cacheList = new ArrayList<>();
            }
            lastContext = data.getContext();
            if (audioParam.audioBufferSortFlag) {
                addSorted(data);
            } else {
                addUnsorted(data);
            }
        }
    }

    // 按照语音的时间戳的顺序缓存
    private void addSorted(AudioData data) {
        // lastTimeStamp is the timestamp of the frame get last handed out, 0 at first, so only
        // strictly newer frames are kept. For example, after 1000 was handed out, a frame stamped
        // 1000 or 980 takes the else branch.
        if (data.getTimeStamp() > lastTimeStamp) {
            expireTime = System.currentTimeMillis() + delayMs;
            // Above ten times maxCount, for example 100 frames when maxCount is 10, everything
            // held is discarded before adding.
            if (cacheList.size() > maxCount * 10) {
                MLog.i("cache too many data, clear");
                cacheList.clear();
            }
            cacheList.add(data);
            // Sorting ascending keeps the oldest timestamp at index 0, which is what get removes.
            Collections.sort(cacheList, timeStampComparator);
        } else {
            MLog.d("pass user :" + data.getContext() + ",lastGotTimeStamp = " + lastTimeStamp + ", curTimeStamp : " + data.getTimeStamp());
            // A late or repeated frame resets lastTimeStamp to 0 and discards every held frame
            // along with itself, so the next positive timestamp starts a fresh list.
            lastTimeStamp = 0;
            cacheList.clear();
        }
    }

    // 按照本地收到的顺序缓存
    private void addUnsorted(AudioData data) {
        expireTime = System.currentTimeMillis() + delayMs;
        cacheList.add(data);
    }

    @Override
    public AudioData get() {
        synchronized (this) {
            // With fewer than minCount frames, the head is still handed out while the current time
            // is at or before expireTime, that is within delayMs of the last add. After that
            // nothing is returned until the list reaches minCount again.
            if (cacheList == null || (cacheList.size() < minCount && System.currentTimeMillis() > expireTime)) {
                return null;
            }
            // More than maxCount held frames, such as 11 when maxCount is 10, means the whole
            // backlog is dropped rather than drained.
            if (cacheList.size() > maxCount) {
                MLog.d("clear  user :" + lastContext + ", cache size：" + cacheList.size());
                cacheList.clear();
                return null;
            } else if (cacheList.size() > 0) {
                AudioData data = cacheList.remove(0);
                lastTimeStamp = data.getTimeStamp();
                lastGetTime = System.currentTimeMillis();
                return data;
            }
        }
        return null;
    }

    private Comparator timeStampComparator = new Comparator<AudioData>() {
        @Override
        public int compare(AudioData t0, AudioData t1) {
            return Long.valueOf(t0.getTimeStamp()).compareTo(t1.getTimeStamp());
        }
    };

    private void updateThresholds() {
        if (audioParam.audioBufferSortFlag) {
            // Integer division: for SAMPLE_SIZE_IN_HZ_8000, 500 / 5 / 20 gives minCount 5 and
            // maxCount 10. For SAMPLE_SIZE_IN_HZ_16000, 500 / 5 / 10 gives 10 and 20.
            switch (audioParam.sampleSizeInHz) {
                case AudioParam.SAMPLE_SIZE_IN_HZ_8000:
                    delayMs = 500;
                    minCount = (delayMs / 5 / 20);
                    maxCount = (minCount * 2);
                    break;
                case AudioParam.SAMPLE_SIZE_IN_HZ_16000:
                    delayMs = 500;
                    minCount = (delayMs / 5 / 10);
                    maxCount = (minCount * 2);
                    break;
            }
        } else {
            // Unsorted: SAMPLE_SIZE_IN_HZ_8000 gives minCount 5 and maxCount 25.
            // SAMPLE_SIZE_IN_HZ_16000 uses delayMs 200, giving 200 / 5 / 10 = 4 and maxCount 20.
            switch (audioParam.sampleSizeInHz) {
                case AudioParam.SAMPLE_SIZE_IN_HZ_8000:
                    delayMs = 500;
                    minCount = (delayMs / 5 / 20);
                    maxCount = (minCount * 5);
                    break;
                case AudioParam.SAMPLE_SIZE_IN_HZ_16000:
                    delayMs = 200;
                    minCount = (delayMs / 5 / 10);
                    maxCount = (minCount * 5);
                    break;
            }
        }
    }
}
