/*
 * Keeps one AudioCacheImpl per registered context and collects, on each getData call, at most one
 * frame from each for mixing. Frames come from obtain, which reuses frames returned through cache
 * before creating new ones. They enter through addData, which routes them by their context.
 * Parameters set with setParam are handed to caches created afterwards and decide which frame type
 * obtain creates.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioBufferJavaImplNew implements IAudioBuffer<AudioData, List<AudioData>, AudioData, AudioParam> {

    private boolean initialized = false;
    private Map<String, Byte> voiceEncodeTypes = new ConcurrentHashMap<>();

    /**
     * Null until setParam. obtain reads it whenever the pool is empty, so setParam must come
     * before the first such call.
     */
    private AudioParam audioParam;
    private Map<String, AudioCache<AudioData, AudioData, AudioParam>> caches = new ConcurrentHashMap<>();
    private AudioStrorageImpl storage = new AudioStrorageImpl();
    private BlockingQueue<AudioData> pool = new LinkedBlockingQueue<AudioData>();
    private ArrayList<AudioData> mixList = new ArrayList<>();


    @Override
    public void setParam(AudioParam param) {
        // Only stored here; caches already registered keep the parameters, or lack of them, that
        // they were created with.
        audioParam = param;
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
            caches.clear();

        }
    }

    @Override
    public AudioData obtain() {
        AudioData result = pool.poll();
        if (result == null) {
            // -1 selects 16-bit frames, anything else byte frames.
            if (audioParam.bufferCacheAudioFomat == -1) {
                result = new ShortAudioData();
            } else {
                result = new ByteAudioData();
            }
        }
        return result;
    }

    @Override
    public void cache(AudioData aData) {
        // No type check: any frame offered here can be handed out again by obtain, whatever type
        // the current parameters would choose.
        pool.offer(aData);
    }

    @Override
    public void addData(AudioData audioData) {
        if(initialized){
            Object originData = audioData.getData();
            // Recorded before the null-data check, so a frame without data still sets its
            // context's encode type.
            voiceEncodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
            if (originData != null) {
                AudioCache<AudioData, AudioData, AudioParam> cache = caches.get(audioData.getContext());
                if (cache != null) {
                    // Contexts without a cache from addBuffer lose their frames here.
                    cache.add(audioData);
                }
            }
        }
    }

    @Override
    public List<AudioData> getData() {
        // The list is shared across calls; its contents are only valid until the next getData.
        mixList.clear();
        try{
            for (String key : caches.keySet()) {
                AudioCache<AudioData, AudioData, AudioParam> buffer = caches.get(key);
                if (buffer == null) {
                    continue;
                }

                // At most one frame per cache per call; a cache with nothing ready adds nothing.
                AudioData item = buffer.get();
                if (item != null) {
                    mixList.add(item);
                }
            }

            String users = "";
            for (AudioData audioData : mixList) {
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
        if (!caches.containsKey(identifier)) {
            MLog.i("add buffer : " + identifier);
            AudioCache<AudioData, AudioData, AudioParam> buffer = new AudioCacheImpl();
            // the cache reads its parameters on every add, so hand them over when known
            if (audioParam != null) {
                buffer.setParam(audioParam);
            }
            caches.put(identifier, buffer);
        }
    }

    @Override
    public void removeBuffer(String identifier) {
        if (caches.containsKey(identifier)) {
            MLog.i("remove buffer : " + identifier);
            caches.remove(identifier);
        }
    }
}
