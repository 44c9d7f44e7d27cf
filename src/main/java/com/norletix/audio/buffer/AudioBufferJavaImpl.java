/*
 * Routes frames by context into AudioSortDecodeCache instances and, on each getData call, collects
 * at most one frame from each for mixing. obtain always hands out byte frames, reusing pooled ones
 * first. cache splits frames by type: byte frames return to the pool, while 16-bit frames are
 * added to their context's cache. Each cache is built with a reference to this buffer. Parameters
 * are ignored, so init and addBuffer are the only setup.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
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

public class AudioBufferJavaImpl implements IAudioBuffer<AudioData, List<AudioData>, AudioData, AudioParam> {

    private AudioDataTransform transform;
    private boolean initialized = false;
    private Map<String, Byte> voiceEncodeTypes = new ConcurrentHashMap<>();

    private Map<String, AudioCache<AudioData, AudioData, AudioParam>> caches = new ConcurrentHashMap<>();
    private AudioStrorageImpl storage = new AudioStrorageImpl();
    private BlockingQueue<AudioData> pool = new LinkedBlockingQueue<AudioData>();
    private ArrayList<AudioData> mixList = new ArrayList<>();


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
            // No parameter decides the frame type here; new frames are always byte frames.
            result = new ByteAudioData();
        }
        return result;
    }

    @Override
    public void cache(AudioData aData) {
        // Byte frames go back to the pool for obtain. A 16-bit frame is instead stored in the
        // cache of its context, and is dropped if none is registered. Frames of any other type are
        // ignored.
        if(aData instanceof ByteAudioData){
            pool.offer(aData);
        } else if(aData instanceof ShortAudioData){
            AudioCache<AudioData, AudioData, AudioParam> cache = caches.get(aData.getContext());

            if (cache != null) {
                cache.add(aData);
            }
        }
    }

    @Override
    public void addData(AudioData audioData) {
        if(initialized){
            Object originData = audioData.getData();
            // The encode type is recorded before the null-data check, so frames without data still
            // update it.
            voiceEncodeTypes.put(audioData.getContext(), audioData.getVoiceEncodeType());
            if (originData != null) {
                AudioCache<AudioData, AudioData, AudioParam> cache = caches.get(audioData.getContext());
                if (cache != null) {
                    cache.add(audioData);
                }
            }
        }
    }

    @Override
    public List<AudioData> getData() {
        // The same list instance is returned each time, so callers must finish with it before the
        // next call.
        mixList.clear();
        try{
            for (String key : caches.keySet()) {
                AudioCache<AudioData, AudioData, AudioParam> buffer = caches.get(key);
                if (buffer == null) {
                    continue;
                }

                // At most one frame per registered context and call.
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
        return null;
    }

    @Override
    public void addBuffer(String identifier) {
        if (!caches.containsKey(identifier)) {
            MLog.i("add buffer : " + identifier);
            // Each cache receives the shared transform and this buffer. An identifier that is
            // already registered keeps its existing cache.
            AudioCache<AudioData, AudioData, AudioParam> buffer = new AudioSortDecodeCache(transform, this);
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

    /**
     * Empty: nothing in this buffer reads audio parameters.
     */
    @Override
    public void setParam(AudioParam param) {
    }
}
