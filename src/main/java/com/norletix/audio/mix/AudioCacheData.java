/*
 * Per-stream FIFO of PCM frames, capped at 100, that holds back reads while a stream starts. poll
 * returns null until minCount frames are queued or pollDeadline has passed.
 */
package com.norletix.audio.mix;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioCacheData {
    private BlockingQueue<short[]> audioQueue;
    private AtomicBoolean canMixFlag;
    private static int timeoutMs = 200;
    private static int defaultMinCount = 10;
    private int minCount = defaultMinCount;
    private long lastPutTime;
    private long dataCount = 1;
    private long pollDeadline = 0;
    private int readCount = 0;
    public AudioCacheData(){
        audioQueue = new LinkedBlockingQueue<short[]>(100);
        canMixFlag = new AtomicBoolean(false);
    }

    /**
     * 添加数据
     */
    public void put(short[] data){
        lastPutTime = System.currentTimeMillis();
        // offer drops the frame without error when 100 are already queued.
        audioQueue.offer(data);
        dataCount +=1;
        if(dataCount < minCount){
            // dataCount starts at 1, so the first 8 puts each push the deadline 200 ms ahead.
            pollDeadline = System.currentTimeMillis()+timeoutMs;
        }
    }

    public short[] poll(){
        // 1、队列为空，dataCount 为0，返回空
        // 2、队列一直有数据，返回数据
        if(audioQueue.size() < minCount && System.currentTimeMillis() < pollDeadline){
            return null;
        }
        // Setting the deadline to now ends the wait, so later polls take frames as soon as any are
        // queued.
        pollDeadline = System.currentTimeMillis();
        short[] tmp = audioQueue.poll();
        if (tmp != null) {
            return tmp;
        }

        // Draining the queue resets the count, so the next 9 puts re-arm the startup wait.
        dataCount = 0;

        return null;
    }

}
