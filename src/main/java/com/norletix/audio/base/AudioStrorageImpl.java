/*
 * Writes raw audio bytes to a single file that is recreated on each open. open does nothing unless
 * enable(true) came first, and setFilePath must be called before open. Writes do nothing until a
 * stream exists. Byte arrays go through the stream and ByteBuffers through its channel, which
 * share one file position. Failures are reported through the error callback with codes 0 to 2, but
 * only when a callback is set and the current thread is not interrupted.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.IAudioStrorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class AudioStrorageImpl implements IAudioStrorage {
    private String filePath;
    protected AudioErrorCallback errorCallback;

    private FileOutputStream outputStream;
    private FileChannel fileChannel;

    private File file;
    private boolean enabled = false;

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void open() {
        if (!enabled) {
            return;
        }
        // File's constructor throws NullPointerException on a null path, and that is not caught
        // here.
        file = new File(filePath);
        // Deleting first discards any previous recording at this path, so each recording starts
        // from an empty file.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                MLog.e("createNewFile问题异常 ", e);
                errorCallback.onError(0, "create audio file error");
            }
            return;
        }
        try {
            outputStream = new FileOutputStream(file);
            // The channel shares the stream's file position, so mixing both write methods appends
            // in call order.
            fileChannel = outputStream.getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                MLog.e("FileOutputStream问题异常 ", e);
                errorCallback.onError(1, "create audio file outstream error");
            }
        }
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
                // Cleared only after a successful close, so a failed close can be retried. The
                // channel closed with the stream, so later buffer writes are dropped too.
                outputStream = null;
                fileChannel = null;
                MLog.i("保存录音文件：" + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                    MLog.e("close异常 ", e);
                    errorCallback.onError(2, "close outstream error");
                }
            }
        }
    }

    @Override
    public void write(byte[] data) {
        // The data is dropped silently when no stream is open, the data is null or the thread is
        // interrupted.
        if (outputStream != null && data != null && !Thread.currentThread().isInterrupted()) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write closes the file, so later calls become no-ops once the close
                // succeeds. A failing close also reports error 2, so the callback may receive code
                // 2 twice.
                close();
                if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                    MLog.e("write error ", e);
                    errorCallback.onError(2, "write data error");
                }
            }
        }
    }

    @Override
    public void write(ByteBuffer buffer) {
        if (fileChannel != null) {
            try {
                // A write returns 0 once the buffer has no bytes left, which ends the loop. An
                // interrupt stops it early and leaves the rest of the buffer unwritten.
                while (fileChannel.write(buffer) != 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                close();
                if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                    MLog.e("write error ", e);
                    errorCallback.onError(2, "write data error");
                }
            }
        }
    }

    @Override
    public void setAudioErrorCallback(AudioErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }
}
