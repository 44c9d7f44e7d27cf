/*
 * Keeps one AudioSortCache per registered context for byte frames and returns, on each getData
 * call, at most one frame from each. Frames come from obtain, which reuses frames given back
 * through cache. They enter through addData, which routes them by context, and are dropped when
 * their context has no cache. Parameters are ignored, so init and addBuffer are the only setup.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioJitterBufferJavaImpl implements IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData, AudioParam> {

    private boolean initialized = false;
    private Map<String, Byte> voiceEncodeTypes = new ConcurrentHashMap<>();

    private Map<String, AudioCache<ByteAudioData, ByteAudioData, AudioParam>> caches = new ConcurrentHashMap<>();
    private AudioStrorageImpl storage = new AudioStrorageImpl();
    /**
     * Frames given back through cache; obtain takes from here before allocating a new
     * ByteAudioData.
     */
    private BlockingQueue<ByteAudioData> pool = new LinkedBlockingQueue<ByteAudioData>();
    private ArrayList<ByteAudioData> mixList = new ArrayList<>();

    @Override
    public void setParam(AudioParam param) {
    }

    @Override
    public void init() {
        try {
            initialized = true;
        } catch (Exception e){
            e.printStackTrace();
            initialized = false;
        }
    }

    @Override
    public void release() {
        MLog.d("jitter buffer release");
        if(initialized) {
            storage.close();
            // Clears registered caches but not the frame pool.
            caches.clear();

        }
    }

    @Override
    public ByteAudioData obtain() {
        ByteAudioData result = pool.poll();
        if (result == null) {
            result = new ByteAudioData();
        }
        return result;
    }

    @Override
    public void cache(ByteAudioData aData) {
        pool.offer(aData);
    }

    @Override
    public void addData(ByteAudioData audioData) {
        if(initialized){
            byte[] originData = audioData.getData();
            // The encode type is recorded even when the frame's array is null or its context has
            // no cache.
            voiceEncodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
            if (originData != null) {
                AudioCache<ByteAudioData, ByteAudioData, AudioParam> cache = caches.get(audioData.getContext());
                if (cache != null) {
                    cache.add(audioData);
                }
            }
        }
    }

    @Override
    public List<ByteAudioData> getData() {
        // Reused on every call; a returned list is valid only until the next getData clears it.
        mixList.clear();
        try{
            for (String key : caches.keySet()) {
                AudioCache<ByteAudioData, ByteAudioData, AudioParam> buffer = caches.get(key);
                if (buffer == null) {
                    continue;
                }

                // AudioSortCache decides whether it yields a frame on a given call; this loop
                // takes at most one per context.
                ByteAudioData item = buffer.get();
                if (item != null) {
                    mixList.add(item);
                }
            }
            String users = "";
            for (ByteAudioData audioData : mixList) {
                users += ": " + audioData.getContext();
            }
            TextUtils.isEmpty(users);
            return mixList;
        } catch (Exception e){
            e.printStackTrace();
            MLog.e("mix data error " + e.getMessage());
        }
        // Returned only when an exception interrupts collection.
        return null;
    }

    @Override
    public void addBuffer(String identifier) {
        // A repeated identifier keeps its existing cache and the frames it holds.
        if (!caches.containsKey(identifier)) {
            MLog.i("add buffer : " + identifier);
            AudioCache<ByteAudioData, ByteAudioData, AudioParam> buffer = new AudioSortCache();
            caches.put(identifier, buffer);
        }
    }

    @Override
    public void removeBuffer(String identifier) {
        // Frames still held by the removed cache are no longer reachable from getData.
        if (caches.containsKey(identifier)) {
            MLog.i("remove buffer : " + identifier);
            caches.remove(identifier);
        }
    }
}
