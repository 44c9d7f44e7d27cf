/*
 * Holds per-user mic info keyed by user id and wipes it every 5 seconds while cleanup runs, with
 * every access synchronized on the instance. The map exists only after startCleanup; before that,
 * puts are dropped, gets return null and queries are empty. startCleanup schedules a repeating
 * clear on a handler of the CommonLib back looper, and stopCleanup cancels it and clears once.
 */
package com.quadatra.voice.lib.control;

import android.os.Handler;

import com.quadatra.voice.lib.model.MicInfo;
import com.quadatra.voice.lib.model.msg.MicQueryListRes;
import com.lib.commonlib.CommonLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MicInfoCache {
    private Map<String, MicInfo> micInfos;
    private Handler handler;
    /**
     * Reposts itself after each run, so it repeats until its callbacks are removed.
     */
    private Runnable cleanupTask;

    /**
     * Returns a new list, so later cache changes do not alter it. The map is created only by
     * startCleanup; before that the list is empty.
     */
    public synchronized MicQueryListRes buildQueryRes(){
        MicQueryListRes queryListRes = new MicQueryListRes();
        List<MicInfo> micInfoList = new ArrayList<>();
        if (micInfos != null) {
            for (Map.Entry<String, MicInfo> entry : micInfos.entrySet()) {
                micInfoList.add(entry.getValue());
            }
        }
        queryListRes.setMicInfoList(micInfoList);
        return queryListRes;
    }

    public synchronized void startCleanup(){
        if (micInfos == null) {
            micInfos = new HashMap<>();
        }
        // A task of an earlier start is taken off its handler, so stopCleanup ends all clearing.
        if (cleanupTask != null) {
            handler.removeCallbacks(cleanupTask);
        }

        handler = new Handler(CommonLib.getInstance().getBackLooper());
        cleanupTask = new Runnable() {
            @Override
            public void run() {
                clearAll();
                // Reads the handler field, so it reposts on whichever handler startCleanup set
                // last.
                handler.postDelayed(cleanupTask,5000);
            }
        };
        handler.postDelayed(cleanupTask,5000);
    }

    public synchronized void stopCleanup(){
        if (cleanupTask != null) {
            handler.removeCallbacks(cleanupTask);
            // Clears only if a task was ever started; the map stays allocated, so puts keep
            // working after a stop.
            clearAll();
        }
    }

    private synchronized void clearAll(){
        if (micInfos != null) {
            micInfos.clear();
        }
    }

    public synchronized MicInfo getMicInfo(String userId){
        if (micInfos != null) {
            return micInfos.get(userId);
        }
        return null;
    }

    public synchronized void putMicInfo(MicInfo micInfo){
        if (micInfos != null) {
            micInfos.put(micInfo.getUserId(),micInfo);
        }
    }

    public synchronized void removeMicInfo(String userId){
        if (micInfos != null && micInfos.containsKey(userId)) {
            micInfos.remove(userId);
        }
    }
}
