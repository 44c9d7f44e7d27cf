/*
 * Fronts voice recording, playback and remote voice download behind VoiceFileService. Recorded and
 * downloaded files go into a file cache whose directory is chosen once by getVoiceDir and trimmed
 * at construction. Remote playback maps the URL's last path segment to a file in that directory,
 * plays it if present and otherwise downloads it first. Argument and download errors reach
 * callbacks by posting to the main looper.
 */
package com.quadatra.voice.lib.control;

import android.Manifest;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadatra.voice.lib.interfaces.FileCache;
import com.quadatra.voice.lib.audio.VoicePlayServiceImpl;
import com.quadatra.voice.lib.audio.VoiceRecordServiceImpl;
import com.quadatra.voice.lib.common.VoiceFileCache;
import com.quadatra.voice.lib.common.network.HttpService;
import com.quadatra.voice.lib.common.network.HttpServiceImpl;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.interfaces.VoiceFileService;
import com.quadatra.voice.lib.interfaces.VoicePlayService;
import com.quadatra.voice.lib.interfaces.VoiceRecordService;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;

import java.io.File;

public class VoiceManager implements VoiceFileService {
    /** 文件缓存 */
    private FileCache fileCache = new VoiceFileCache();
    /** 下载服务 */
    private HttpService downloader = new HttpServiceImpl();
    /** 录音服务 */
    private VoiceRecordService recordService = new VoiceRecordServiceImpl();
    /** 播放服务 */
    private VoicePlayService playService;
    /** 主线程handler */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 录音存放的目录 */
    private String voicePath;

    /**
     * getVoiceDir first runs here, so the directory is fixed from construction on.
     */
    public VoiceManager(VoiceParam voiceParam) {
        //设置存储路径，回收缓存文件占用的内存空间
        fileCache.setPath(getVoiceDir());
        fileCache.trimCache();

        // 创建播放服务
        playService = new VoicePlayServiceImpl(voiceParam);
    }

    @Override
    public boolean isRecording() {
        return recordService.isRecording();
    }

    @Override
    public void startVoiceRecord(RecordParam recordParam, final RecordCallback callback) {
        // A null param reports 10013 on the main thread and starts nothing; a null callback is
        // skipped.
        if (recordParam == null) {
            // 通知主线程，参数错误
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(10013, "param is null", null);
                    }
                }
            });
            return;
        }
        // Missing id and path default from the current time; at 1234 ms the path would be the
        // voice dir plus /voice1234.amr.
        if (recordParam.getFileId() == null) {
            recordParam.setFileId(String.valueOf(System.currentTimeMillis()));
        }
        if (recordParam.getFilePath() == null) {
            recordParam.setFilePath(getVoiceDir() + "/" + "voice" + String.valueOf(System.currentTimeMillis()) + ".amr");
        }
        // ext1 is made an empty string rather than null before the param reaches the record
        // service.
        if (recordParam.getExt1() == null) {
            recordParam.setExt1("");
        }
        //开始录音
        recordService.startVoiceRecord(recordParam, callback);
        //将录音生成的文件加入缓存
        fileCache.addFile(recordParam.getFilePath());
    }

    /**
     * 优先返回外部存储目录，是存储目录不存在或者无权限，即返回内部存储目录
     * 内部存储目录一直存在，而且在app自身包名下的读取，不需要动态申请权限
     */
    private String getVoiceDir() {
        // Computed once and cached, so later permission or media changes do not move the
        // directory.
        if (voicePath != null) {
            return voicePath;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                PermssionUtils.checkPermision(CommonLib.getInstance().getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MLog.i("had WRITE_EXTERNAL_STORAGE permission");
            // 不需要申请SD卡读写权限
            voicePath = CommonLib.getInstance().getContext().getExternalFilesDir(null).getPath();
        } else {
            MLog.i("had not WRITE_EXTERNAL_STORAGE permission");
            // 不需要动态申请权限，是app内部自身存储空间
            voicePath = CommonLib.getInstance().getContext().getFilesDir().getPath();
        }
        MLog.i("voice path : " + voicePath);
        return voicePath;
    }

    @Override
    public void stopVoiceRecord() {
        recordService.stopVoiceRecord();
    }

    @Override
    public boolean isPlaying() {
        return playService.isPlaying();
    }

    /**
     * Any current playback is stopped before the file check, even if the new file then turns out
     * to be missing.
     */
    @Override
    public void startPlayVoice(String filePath, final PlayCallback callback) {
        // 检查参数
        if (TextUtils.isEmpty(filePath)) {
            notifyError(10010, "filePath is null", callback);
            return;
        }
        // 检查播放状态
        if (playService.isPlaying()) {                 // 正在播放
            playService.stopPlayVoice();                    // 停止当前播放
        }
        // 检查路径是否存在
        File file = new File(filePath);
        // The error is posted, so the callback runs after this method has returned.
        if (!file.exists()) {
            notifyError(10010, "file is not exist", callback);
        } else {
            playService.startPlayVoice(filePath, callback);
        }
    }

    @Override
    public void startPlayVoiceByUrl(final String url, final String fileId, final PlayCallback callback) {
        // 检查参数
        if (TextUtils.isEmpty(url)) {
            notifyError(10010, "url is null", callback);
            return;
        }
        // Without a slash there is no last segment to use as a file name.
        if (!url.contains("/")) {
            notifyError(10010, "url is error 1", callback);
            return;
        }
        // The substring keeps the slash, so a URL ending in /abc.amr gives /abc.amr, appended to
        // the cache path. Files of the same name from different URLs map to one local file.
        String fileName = url.substring(url.lastIndexOf("/"));
        final String localPath = fileCache.getPath() + fileName;
        MLog.i("play voice file : " + localPath);
        File file = new File(localPath);
        // An existing local file is played without comparing it to the URL.
        if (file.exists()) {
            /**
             * 文件存在，则播放
             */
            startPlayVoice(localPath, callback);
        } else {
            /**
             * 文件不存在，则先下载录音再播放
             */
            MLog.i("download voice file : " + localPath);
            // Download failure goes to MessageDispatch and to the play callback as 10011.
            downloader.download(url, localPath, new HttpRequestCallback() {
                @Override
                public void onResult(Object result) {
                    onFileReady((String) result);
                }

                // Caches and plays localPath, not the path passed in.
                public void onFileReady(String path) {
                    fileCache.addFile(localPath);   // 缓存录音文件路径
                    startPlayVoice(localPath, callback);
                }

                @Override
                public void onError(Exception e) {
                    MessageDispatch.getInstance().dispatchError(10011, "download fail : " + url);
                    notifyError(10011, "download fail : " + url, callback);
                }
            });
        }
    }

    @Override
    public void stopPlayVoice() {
        playService.stopPlayVoice();
    }

    /**
     * Posting to the main looper runs every error callback on the same thread, whatever thread
     * raised the error; a null callback is skipped there.
     */
    private void notifyError(final int errorCode, final String errorDesc, final PlayCallback callback) {
        // 通知主线程，播放器状态错误
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(errorCode, errorDesc);
                }
            }
        });
    }
}
