/*
 * Moves byte frames through native jitter buffers, one per context. addBuffer creates a handle and
 * addData writes a frame into it. Each getData call reads at most one frame per handle, queues it
 * for its context, then takes at most one queued frame per context into the returned list. A
 * context's handle must exist before its frames are accepted. Returned frames and their arrays go
 * back into pools before getData returns, so they stay valid only until the next call.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.JitterBuffer;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioCacheData;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one native jitter buffer handle per context. Every put, get, delay update, tick and
 * destroy on a handle goes through lock, and a put or get skips a handle that is no longer its
 * context's. Frames read from a handle wait in a per-context ByteAudioCacheData
 * until getData hands them out.
 */
public class AudioJitterBufferImpl implements IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData, AudioParam> {

    private JitterBuffer jitterBuffer;
    /**
     * Native handle per context; membership in this map decides whether addData and getData act on
     * a context.
     */
    private Map<String, Long> bufferHandles = new ConcurrentHashMap<>();
    /**
     * Every put, read, tick and destroy on a handle synchronizes on this literal; as an interned
     * string it is the same object in every instance of this class.
     */
    private volatile String lock = "lock";
    private boolean initialized = false;
    private Map<String, Byte> voiceEncodeTypes = new ConcurrentHashMap<>();
    private Map<String, Integer> frameLengths = new ConcurrentHashMap<>();
    /**
     * Per-context queues of frames already read from a handle; only release clears them.
     */
    private Map<String, ByteAudioCacheData> outputCaches = new ConcurrentHashMap<>();
    private AudioStrorageImpl storage = new AudioStrorageImpl();
    private int frameSize;
    private volatile int lastLength = 0;
    int pendingCount = 0;
    /**
     * Byte arrays keyed by length, handed out by obtainBytes and refilled by getData through
     * recycleBytes.
     */
    private Map<Integer, ArrayList<byte[]>> bytePools = new HashMap<>();
    /**
     * A single package is reused for every write, so its fields describe only the most recent
     * frame.
     */
    private JitterBuffer.JitterBufferPackage writePackage;
    JitterBuffer.JitterBufferPackage readPackage;


    public AudioJitterBufferImpl(JitterBuffer jitterBuffer) {
        this.jitterBuffer = jitterBuffer;
    }

    @Override
    public void init() {
        try {
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            initialized = false;
        }
    }

    @Override
    public void release() {
        MLog.d("jitter buffer release");
        if (initialized) {
            storage.close();
            //结束jitterBuffer
            synchronized (lock) {
                Iterator<Map.Entry<String, Long>> iterator = bufferHandles.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Long> item = iterator.next();
                    // Each handle is destroyed under lock, so no put or read can be inside a
                    // native call on it at that moment.
                    jitterBuffer.audio_buffer_destroy(item.getValue());
                }
                bufferHandles.clear();
            }
            outputCaches.clear();
        }
    }

    @Override
    public ByteAudioData obtain() {
        // No pooling on the input side: each call allocates, and cache ignores the frames it is
        // given.
        return new ByteAudioData();
    }

    @Override
    public void cache(ByteAudioData bData) {

    }

    /**
     * Frames already moved into this context's output cache stay in outputCaches, and getData
     * keeps polling them. The handle is destroyed under lock, so never while getFrame uses it.
     */
    private void destroyBuffer(String context) {
        synchronized (lock) {
            if(bufferHandles.get(context) != null){
                jitterBuffer.audio_buffer_destroy(bufferHandles.get(context));
                bufferHandles.remove(context);
                voiceEncodeTypes.remove(context);
                frameLengths.remove(context);
            }
        }
    }

    @Override
    public void addData(ByteAudioData audioData) {
        if (initialized) {
            // Frames for contexts without a handle, or arriving before init, are dropped.
            Long handle = bufferHandles.get(audioData.getContext());
            if (handle != null) {
                putData(handle.longValue(), audioData);
            }
        }
    }

    private void putData(long handle, ByteAudioData audioData) {
        if (writePackage == null) {
            writePackage = new JitterBuffer.JitterBufferPackage();
        }
        writePackage.data = audioData.getData();
        writePackage.len = writePackage.data.length;
        lastLength = writePackage.data.length;
        // The cast binds to the sum only: for a 320-byte frame stamped 1000, the native timestamp
        // is (320 + 1000) * 320 = 422400, and span equals the same 320.
        writePackage.timestamp = (int) (audioData.getData().length + audioData.getTimeStamp()) * writePackage.len;
        writePackage.span = writePackage.len;
        voiceEncodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
        frameLengths.put(audioData.getContext(), writePackage.data.length);
        synchronized (lock) {
            // Rechecks under lock that the handle still belongs to this context, so a frame is
            // never written into a handle that was destroyed or replaced after addData looked it
            // up.
            if (Long.valueOf(handle).equals(bufferHandles.get(audioData.getContext()))) {
                jitterBuffer.audio_buffer_put(handle, writePackage);
            }
        }
    }

    /**
     * Reads up to 320 bytes. Only code 0 with a positive length yields a frame, copied into a
     * pooled array of exactly that length. The delay update and the tick run on every call, with
     * or without a frame, unless the context's handle has been destroyed meanwhile.
     */
    private byte[] getFrame(long handle, String context) {
        byte[] result = null;
        if (readPackage == null) {
            readPackage = new JitterBuffer.JitterBufferPackage();
            readPackage.data = new byte[320];//readFrameSize
        }
        // Set back to the full 320 bytes before each read, because after a read it holds that
        // frame's length, which the copy below relies on.
        readPackage.len = readPackage.data.length;
        int code = -1;
        synchronized (lock) {
            if (!Long.valueOf(handle).equals(bufferHandles.get(context))) {
                return null;
            }
            code = jitterBuffer.audio_buffer_get(handle, readPackage, readPackage.len, null);
            if(code == 0){
                if (readPackage.len > 0) {
                    // The pooled array has exactly the frame length, so a 160-byte frame goes into
                    // a 160-byte array even though the read array holds 320.
                    result = obtainBytes(readPackage.len);
                    System.arraycopy(readPackage.data, 0, result, 0, result.length);
                }
            }
            jitterBuffer.audio_buffer_update_delay(handle, null, null);
            jitterBuffer.audio_buffer_tick(handle);
        }
        return result;
    }

    private byte[] obtainBytes(int size) {
        ArrayList<byte[]> pool = bytePools.get(size);
        if (pool == null) {
            pool = new ArrayList<>();
            bytePools.put(size, pool);
        }
        if (pool.size() > 0) {
            return pool.remove(0);
        }
        return new byte[size];
    }

    private void recycleBytes(int size, byte[] bytes) {
        ArrayList<byte[]> pool = bytePools.get(size);
        if (pool == null) {
            pool = new ArrayList<>();
            bytePools.put(size, pool);
        }
        pool.add(bytes);
    }

    private ArrayList<ByteAudioData> outputList = new ArrayList<>();
    private ArrayList<ByteAudioData> recycledList = new ArrayList<>();

    @Override
    public List<ByteAudioData> getData() {
        outputList.clear();
        try {
            // Iteration over the ConcurrentHashMap is weakly consistent, so handles added or
            // removed during this loop may or may not be visited.
            Iterator<Map.Entry<String, Long>> iterator = bufferHandles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> item = iterator.next();
                long handle = item.getValue();
                String context = item.getKey();
                byte[] data = getFrame(handle, context);
                if (data != null) {
                    ByteAudioCacheData cacheData = outputCaches.get(item.getKey());
                    if (cacheData == null) {
                        cacheData = new ByteAudioCacheData();
                        outputCaches.put(item.getKey(), cacheData);
                    }
                    cacheData.put(data);
                }
            }
            // This second pass covers every queued context, including those whose handle was
            // destroyed, and takes at most one frame from each.
            for (String key : outputCaches.keySet()) {
                ByteAudioCacheData list = outputCaches.get(key);
                if (list == null) {
                    continue;
                }
                byte[] bytes = list.poll();
                if (bytes != null) {
                    ByteAudioData result;
                    if (recycledList.size() > 0) {
                        // Wrappers come from recycledList first, which holds every wrapper
                        // returned by earlier calls.
                        result = recycledList.remove(0);
                    } else {
                        result = new ByteAudioData();
                    }
                    result.setData(bytes);
                    result.setContext(key);
                    // The encode type comes from the latest putData for this context; after
                    // destroyBuffer it is no longer in the map.
                    result.setVoiceEncodeType(voiceEncodeTypes.get(key));
                    outputList.add(result);
                }
            }
            String users = "";
            for (ByteAudioData audioData : outputList) {
                recycledList.add(audioData);
                // Arrays go back to the pool for their actual length here, and the next getFrame
                // can hand them out again.
                recycleBytes(audioData.getData().length, audioData.getData());
                users += ": " + audioData.getContext();
            }
            if (!TextUtils.isEmpty(users)) {
                MLog.d("users " + users);
            }
            return outputList;
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("mix data error " + e.getMessage());
        }
        return null;
    }

    @Override
    public void addBuffer(String identifier) {

            if (bufferHandles.get(identifier) == null) {
                // Every handle uses a 320-byte frame, matching the read array in getFrame.
                frameSize = 320;
                MLog.d("initJitterWithId : " + identifier + " ,frameSize : " + frameSize);

                long handle = jitterBuffer.audio_buffer_init(frameSize);
                int[] value = new int[1];
                // Passed to control request 0 as frameSize * 10 = 3200.
                value[0] = (frameSize) * 10;

                jitterBuffer.audio_buffer_ctl(handle, 0, value);

                bufferHandles.put(identifier, handle);
            }

    }

    @Override
    public void removeBuffer(String identifier) {
        destroyBuffer(identifier);
    }

    @Override
    public void setParam(AudioParam param) {
    }
}
