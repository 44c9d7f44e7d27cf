/*
 * Mixes several live PCM streams keyed by a context string. addData files each frame into that
 * context's AudioCacheData, creating it on first use. getMixData polls one frame from every cache
 * and sums the frames returned into one frame of audioParam.framesPerBuffer samples. Caches still
 * buffering contribute nothing, and if none yields a frame the result is null.
 */
package com.norletix.audio.mix;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MixHandler {

    private Map<String, AudioCacheData> cacheMap = new ConcurrentHashMap<>();
    private AudioParam audioParam;
    /**
     * Reused and cleared on each getMixData call, so the arrays it holds matter only during that
     * call.
     */
    ArrayList<short[]> pollResults = new ArrayList<>();
    public MixHandler(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void addData(ShortAudioData audioData){

        try {
            if(cacheMap.get(audioData.getContext()) == null){
                AudioCacheData cacheData = new AudioCacheData();
                cacheData.put(audioData.getData());
                // The first frame is stored before the new cache is registered, so it is already
                // queued when getMixData first sees the context.
                cacheMap.put(audioData.getContext(), cacheData);
            }else{
                cacheMap.get(audioData.getContext()).put(audioData.getData());
            }
        } catch (Exception e) {
            MLog.e("error " + e);
            e.printStackTrace();
        }
    }

    public short[] getMixData() {
        pollResults.clear();
        short[] result = null;
        try{
            AudioCacheData cacheData;

            for (String key : cacheMap.keySet()) {
                cacheData = cacheMap.get(key);
                if (cacheData != null) {
                    short[] tmp = cacheData.poll();
                    if (tmp != null) {
                        pollResults.add(tmp);
                    }

                }
            }
            if (pollResults.size() > 0) {
                // Every polled frame needs at least framesPerBuffer samples; otherwise the
                // exception is logged and null is returned.
                result = Mix.mixAudio(pollResults, audioParam.framesPerBuffer);
            }
        }catch(Exception e){
            e.printStackTrace();
            MLog.e(""+e);
        }
        return result;
    }


    public void removeData(String context){
        MLog.i(""+context);
        // Frames still queued for that context are discarded with its cache.
        cacheMap.remove(context);
    }

    public void removeAllData(){
        cacheMap.clear();
    }

}
