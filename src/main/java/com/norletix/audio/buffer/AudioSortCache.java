/*
 * Keeps incoming encoded audio frames ordered by timestamp and hands them out one at a time from
 * the oldest. add inserts a frame and re-sorts the list, and get removes the head; both lock on
 * the instance. get records the timestamp it hands out, and add uses that value to reject any
 * frame that is not newer. The sample rate of each added frame retunes the size and time
 * thresholds.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioSortCache implements AudioCache<ByteAudioData, ByteAudioData, AudioParam> {
    private List<ByteAudioData> dataList;
    /**
     * Timestamp of the frame most recently returned by get. It is 0 at start and after a reset, so
     * any frame with a timestamp above 0 is then accepted.
     */
    private long lastTimeStamp;
    private String context;

    private int waitDuration = 300;//ms
    /**
     * Deadline in ms during which get serves frames even below minSize; each accepted add pushes
     * it waitDuration ahead.
     */
    private volatile long waitUntil = 0l;

    private static int defaultCount = 3;
    private volatile int minSize = defaultCount;
    private volatile int maxSize = 15;





    private long lastGetTime;
    private Comparator timeComparator = new Comparator<ByteAudioData>(){

        @Override
        public int compare(ByteAudioData o1, ByteAudioData o2) {
            return ((Long)o1.getTimeStamp()).compareTo(o2.getTimeStamp());
        }
    };



    @Override
    public void setParam(AudioParam param) {

    }

    @Override
    public void add(ByteAudioData data) {
        synchronized (this) {
            if(dataList == null){
                dataList = new ArrayList<>();
            }
            context = data.getContext();
            configureBySampleRate(data);
            if (data.getTimeStamp() > lastTimeStamp) {
                waitUntil = System.currentTimeMillis() + waitDuration;
                // Hard cap on growth: at 8000 Hz maxSize is 10, so the list is emptied once it
                // holds more than 100 frames, before this one is added.
                if(dataList.size() > maxSize * 10) {
                    MLog.i("cache too many data, clear");
                    dataList.clear();
                }
                dataList.add(data);
                // Re-sorting on every insert keeps index 0 as the oldest frame, which is the one
                // get removes.
                Collections.sort(dataList,timeComparator);
            } else {
                // out-of-order or repeated timestamp: reset the cache
                MLog.d("pass user :"+ data.getContext()+",lastGotTimeStamp = "+ lastTimeStamp + ", curTimeStamp : "+data.getTimeStamp());

                lastTimeStamp = 0;
                dataList.clear();
            }
        }


    }

    @Override
    public ByteAudioData get() {
        synchronized (this) {
            // Frames are served once minSize are queued, or below that while the window from the
            // last add is open, so a short burst still drains.
            if (dataList != null &&
                    (dataList.size() >= minSize || System.currentTimeMillis() <= waitUntil)
                    ) {
                // A backlog over maxSize is dropped whole, and this call returns null instead of a
                // frame.
                if (dataList.size() > maxSize) {
                    MLog.d("clear  user :"+context+", cache size：" + dataList.size());
                    dataList.clear();
                } else if (dataList.size() > 0) {
                    ByteAudioData byteAudioData = dataList.remove(0);
                    lastTimeStamp = byteAudioData.getTimeStamp();
                    lastGetTime = System.currentTimeMillis();
                    return byteAudioData;
                }
            }
            return null;
        }

    }


    /**
     * Rates other than these two keep the previous or default values (300 ms, 3, 15). At 8000 Hz
     * minSize = 500/5/20 = 5 and maxSize = 10; at 16000 Hz minSize = 500/5/10 = 10 and maxSize =
     * 20.
     */
    private void configureBySampleRate(ByteAudioData data){
        int sampleRate = data.getSampleRate();
        switch (sampleRate) {
            case AudioParam.SAMPLE_SIZE_IN_HZ_8000:
                waitDuration = 500;
                minSize = (waitDuration / 5 / 20);
                maxSize = minSize * 2;
                break;
            case AudioParam.SAMPLE_SIZE_IN_HZ_16000:
                waitDuration = 500;
                minSize = (waitDuration / 5 / 10);
                maxSize = minSize * 2;
                break;
        }
    }

}
