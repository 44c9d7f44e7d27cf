/*
 * Downloads a remote file into the app's files directory, then runs the parent file recognition on
 * the saved copy. execute calls download on the calling thread and gets the outcome through an
 * HttpRequestCallback. On success it stores the local path in filePath and then calls the parent
 * execute. On failure it reports error code 1006 through recognitionCallback. onStop deletes the
 * file at filePath after the parent stop has run.
 */
package com.quadatra.speech.recognition.task;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.FileUtil;
import com.lib.commonlib.utils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetFileRecognitionTask extends FileRecognitionTask {
    protected String url;

    public NetFileRecognitionTask(String url) {
        this.url = url;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the local copy that download wrote to filePath.
        FileUtil.delete(filePath);
    }

    @Override
    protected void execute() {
        download(new HttpRequestCallback<String>() {
            @Override
            public void onResult(String result) {
                MLog.i("down success :" + result);
                // filePath must be set before delegating, because the parent execute and onStop
                // both work from it.
                filePath = result;
                NetFileRecognitionTask.super.execute();
            }

            @Override
            public void onError(Exception e) {
                MLog.e("error ", e);
                // This overload comes from the base class and posts the error to the main thread,
                // unlike the private one below.
                callbackError(1006, "downfail error ：" + e.getMessage(), recognitionCallback);
            }
        });
    }

    private void download(HttpRequestCallback<String> callback) {
        // The file name keeps its leading slash, because substring starts at the slash itself: a
        // URL ending in "/b.wav" gives "/b.wav", which appends straight onto the files directory
        // path.
        int lastIndex = url.lastIndexOf("/");
        String fileName = url.substring(lastIndex);
        String savePath = CommonLib.getInstance().getContext().getFilesDir().getPath() + fileName;
        URL fileUrl;
        HttpURLConnection urlConnection = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileUrl = new URL(url);
            urlConnection = (HttpURLConnection) fileUrl.openConnection();
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            // Any status other than 200 is reported as an error, with the code in the message, and
            // nothing is written.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                fileOutputStream = new FileOutputStream(new File(savePath));
                int len;
                byte[] buffer = new byte[1024];
                // Copies the body in chunks of up to 1024 bytes until read returns -1 at the end
                // of the stream.
                while ((len = in.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
                fileOutputStream.flush();
                // This callback runs before the finally block, so recognition starts while the
                // stream is still open. FileOutputStream has no buffer of its own, so the bytes
                // are already in the file.
                callbackResult(savePath, callback);
            } else {
                callbackError(new Exception("response code : " + urlConnection.getResponseCode()), callback);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callbackError(e, callback);
        } catch (IOException e) {
            e.printStackTrace();
            callbackError(e, callback);
        } finally {
            // Runs on success, error and exception alike, after whichever callback has already
            // fired.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Calls the callback directly on the current thread and does nothing when it is null.
     */
    private <T> void callbackResult(T result, HttpRequestCallback<T> callback) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private void callbackError(Exception e, HttpRequestCallback callback) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
