/*
 * Runs one VoiceRecordTask at a time on a single-thread executor. The constructor queues a copy of
 * model.dat from the assets into the app's files directory. Because tasks run in submission order,
 * that copy finishes before any recording task starts. startVoiceRecord stops the current task and
 * then submits a new one built with the record parameters, the callback, recparam and a shared
 * HttpService. Stopping clears the task's run flag and then cancels its Future.
 */
package com.quadatra.voice.lib.audio;

import com.quadatra.voice.lib.common.network.HttpService;
import com.quadatra.voice.lib.common.network.HttpServiceImpl;
import com.quadatra.voice.lib.http.model.Recparam;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.interfaces.VoiceRecordService;
import com.quadatra.voice.lib.model.RecordParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.FileUtil;
import com.lib.commonlib.utils.MLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class VoiceRecordServiceImpl implements VoiceRecordService {

    private Future<?> recordFuture;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Weak, so a finished task can be collected. isRecording then reports false.
     */
    private WeakReference<VoiceRecordTask> recordTaskRef;
    private HttpService httpService = new HttpServiceImpl();
    /**
     * Read each time a task is created, so a change only reaches tasks started afterwards.
     */
    private volatile Recparam recparam;

    public VoiceRecordServiceImpl() {
        copyModelAsync();
    }

    private void copyModelAsync() {
        // This is the same executor that runs recording tasks, so a task started right after
        // construction waits for the copy.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                copyModelFile();
            }
        });
    }

    private void copyModelFile() {
        MLog.i("copy model.dat");
        String modelPath =
                CommonLib.getInstance().getContext().getFilesDir().getPath() + "/model.dat";
        FileUtil.copyFilesFassets(CommonLib.getInstance().getContext(), "model.dat", modelPath);
    }


    @Override
    public boolean isRecording() {
        boolean result = false;
        if (recordFuture != null && recordTaskRef != null && recordTaskRef.get() != null) {
            VoiceRecordTask recordTask = recordTaskRef.get();
            if (recordTask != null) {
                // Reports whatever the task's isRecording returns. It is false when no task is
                // running or the task has been collected.
                result = recordTask.isRecording();
            }
        }
        return result;
    }

    @Override
    public void startVoiceRecord(RecordParam param, RecordCallback recordCallback) {
        // Stops any earlier recording first, so at most one task is tracked.
        stopVoiceRecord();
        startRecordTask(param, recordCallback);
    }

    private void startRecordTask(RecordParam param, RecordCallback recordCallback) {
        VoiceRecordTask voiceRecordUploadTask = new VoiceRecordTask(recparam, httpService);
        voiceRecordUploadTask.setFilePath(param.getFilePath());
        voiceRecordUploadTask.setRecordParam(param);
        voiceRecordUploadTask.setRecordCallback(recordCallback);
        // This is the flag that stopVoiceRecord clears to end the task.
        voiceRecordUploadTask.setRunFlag(true);
        MLog.i("startVoiceRecordAction");
        recordTaskRef = new WeakReference<VoiceRecordTask>(voiceRecordUploadTask);
        // Stored after the reference, so isRecording sees both only once submission has happened.
        recordFuture = executor.submit(voiceRecordUploadTask);
    }

    @Override
    public void stopVoiceRecord() {
        if (recordTaskRef != null) {

            MLog.i("VoiceRecordUploadTask stop");

            VoiceRecordTask recordTask = recordTaskRef.get();
            if (recordTask != null) {
                MLog.i("voiceRecordUploadTask setRunFlag false  ");
                // The run flag is cleared before the Future is cancelled, so the task is told to
                // stop even if it does not react to the interrupt.
                recordTask.setRunFlag(false);
            }

            recordTaskRef = null;
        }

        if (recordFuture != null) {
            MLog.i("VoiceRecordUploadTask future cancel");
            // A task still queued behind the model copy is removed before it ever runs.
            recordFuture.cancel(true);
            recordFuture = null;

        }
    }
}
