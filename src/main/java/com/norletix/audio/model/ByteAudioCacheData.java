/*
 * Per-stream FIFO of encoded byte[] frames, capped at 100, with the same read rule as the PCM
 * AudioCacheData but deeper limits. poll returns null when fewer than 6 frames are queued and more
 * than 600 ms have passed since the last put. When the queue is full, the oldest frames are
 * dropped first.
 */
package com.norletix.audio.model;

import com.lib.commonlib.utils.MLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 每个音频流对应一个ByteAudioCacheData，缓存该流的编码音频数据
 */
public class ByteAudioCacheData {
    private BlockingQueue<byte[]> audioDataQueue;
    private AtomicBoolean canMixFlag;

    private String dataId;

    private static int CAN_RETURN_DATA_NUM = 6; // 可以返回数据的缓存数据数量
    private static int TIME_OUT = 600; // 单位ms

    private volatile long addDataTime;
    private volatile long mTimeout = 0;
    private volatile int canReturnDataNum = CAN_RETURN_DATA_NUM;

    private volatile long dataCount = 1; // 添加数据的次数
    private int mCount = 0;
    private int mCountTmp = 0;

    public ByteAudioCacheData(){
        audioDataQueue = new LinkedBlockingQueue<byte[]>(100);
        canMixFlag = new AtomicBoolean(false);
    }

    /**
     * 增加数据
     */
    public void put(byte[] data){
        addDataTime = System.currentTimeMillis();
        // When 100 frames are queued, offer drops the new frame while the deadline is still
        // renewed.
        audioDataQueue.offer(data);
        dataCount +=1;
        // Each put pushes the deadline 600 ms past the latest arrival.
        mTimeout = System.currentTimeMillis() + TIME_OUT;
    }

    /**
     * 返回缓存数据；缓存不足且已超时时返回空
     */
    public byte[] poll(){
        // 1、队列为空，dataCount 为0，返回空
        // 2、队列一直有数据，返回数据
        if(audioDataQueue.size() < canReturnDataNum && System.currentTimeMillis() > mTimeout){
            return null;
        }
        // A full queue (capacity 100) is trimmed to the newest canReturnDataNum frames.
        if(audioDataQueue.remainingCapacity() == 0){
            MLog.d(""+audioDataQueue.size());
            // n is fixed before the loop: with 100 queued, 94 removals leave 6, and the poll below
            // takes the oldest of them.
            for (int i = 0, n = audioDataQueue.size() - canReturnDataNum; i < n; i++) {
                audioDataQueue.remove();

            }
        }

        byte[] tmp = audioDataQueue.poll();
        if (tmp != null) {
            return tmp;
        }

        // An empty queue after the gate resets dataCount and returns null.
        dataCount = 0;
        return null;
    }

    /**
     * 预留函数
     */
    public byte[] get(){
        audioDataQueue.size();
        // get skips the size and time gate: after the same full-queue trim it returns the head, or
        // null when empty.
        if(audioDataQueue.remainingCapacity() == 0){

            MLog.d(""+audioDataQueue.size());

            for (int i = 0, n = audioDataQueue.size() - canReturnDataNum; i < n; i++) {
                audioDataQueue.remove();

            }
        }
        return audioDataQueue.poll();
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void clear() {
        // Only the frames are removed; the deadline and counters are kept.
        audioDataQueue.clear();
    }
}
