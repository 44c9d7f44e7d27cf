/*
 * Talks to the voice server over HTTP: upload posts one piece of a voice file to a URL built from
 * shared settings, recognizeSpeech posts a key=value body that names a file URL, and download
 * writes a URL's response body into a local file. Server URLs come from ServerConfigManager and
 * the app and account ids from AppConfig2, so both must be set before a call. Each outcome reaches
 * the caller through notifyResult or notifyError, which invoke the callback directly inside the
 * OkHttp Callback and skip a null callback.
 */
package com.quadatra.voice.lib.common.network;

import android.os.Handler;
import android.os.Looper;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.http.model.SpeechRecognitionResp;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.quadatra.voice.lib.http.model.UploadResp;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.http.OkHttpClientImpl;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class HttpServiceImpl implements HttpService {

    private OkHttpClientImpl client = new OkHttpClientImpl();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private byte[] buffer = new byte[640];
    private ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 10);

    @Override
    public void upload(TransmitPiece transmitPiece, byte[] head, final HttpRequestCallback<UploadResp> callback) {
        byte[] uploadData;
        // head goes before the piece. A 6-byte prefix and a 320-byte piece give 326 bytes, and
        // that combined length is sent as len.
        if (transmitPiece.getTotal() == 0) { // 第一包需要将前缀拼上
            // head must be non-null for the first piece (total 0), since its length is read; later
            // pieces ignore it.
            uploadData = new byte[transmitPiece.getPiece().length + head.length];
            System.arraycopy(head, 0, uploadData, 0, head.length);
            System.arraycopy(transmitPiece.getPiece(), 0, uploadData, head.length, transmitPiece.getPiece().length);
        } else {
            uploadData = transmitPiece.getPiece();
        }
        MLog.d("uploadData len : " + uploadData.length);
        // The piece's index (getTotal) and its discern and end flags go into the query string, and
        // len is the length actually sent.
        String url = buildUploadUrl(transmitPiece.getIsDiscern(), transmitPiece.getIsEnd(), transmitPiece.getFileId(),
                transmitPiece.getTotal(), uploadData.length);
        client.execute(url, uploadData, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // body().string() reads the whole response body as text, which is then parsed
                    // into UploadResp.
                    String json = response.body().string();
                    UploadResp resp = DataJsonTranslation.jsonToObject(json, UploadResp.class);
                    notifyResult(resp, callback);
                } else {
                    // A non-success status reports an exception naming the file id and leaves the
                    // body unread.
                    notifyError(new Exception("upload fail " + transmitPiece.getFileId()), callback);
                }
            }
        });
    }

    @Override
    public void recognizeSpeech(String fileUrl, final HttpRequestCallback<SpeechRecognitionResp> callback) {
        String body = buildRecognizeBody(fileUrl);
        // The key=value body is posted with content type application/octet-stream.
        client.execute(ServerConfigManager.getInstance().getSpeechUrl(), body, "application/octet-stream",
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        notifyError(e, callback);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Handled as in upload: a successful body is parsed as JSON into
                        // SpeechRecognitionResp, and any other status reports a generic error.
                        if (response.isSuccessful()) {
                            String json = response.body().string();
                            SpeechRecognitionResp resp = DataJsonTranslation.jsonToObject(json,
                                    SpeechRecognitionResp.class);
                            notifyResult(resp, callback);
                        } else {
                            notifyError(new Exception("speechRecognition fail "), callback);
                        }
                    }
                });
    }

    /**
     * Values are appended without URL encoding. dataIndex is the piece's total and dataSize is
     * total + 1, so total 3 gives dataIndex=3&dataSize=4; format is always amr and expires is
     * always empty.
     */
    private String buildUploadUrl(int needDiscern, int isEnd, String fileId, int total, int len) {
        StringBuilder builder = new StringBuilder();
        builder.append(ServerConfigManager.getInstance().getUploadUrl());
        builder.append("?");
        builder.append("appId=");
        builder.append(AppConfig2.getInstance().getAppId());
        builder.append("&yunvaId=");
        // 哈希值字符串超过 11 位时只取前 10 位
        String accountHashStr = String.valueOf(AppConfig2.getInstance().getAccountId().hashCode());
        if (accountHashStr.length() > 11) {
            builder.append(accountHashStr.substring(0, 10));
        } else {
            builder.append(AppConfig2.getInstance().getAccountId().hashCode());
        }
        builder.append("&format=");
        builder.append("amr");
        builder.append("&expires=");
        builder.append("");
        builder.append("&needDiscern=");
        builder.append(needDiscern);
        builder.append("&fileId=");
        builder.append(fileId);
        builder.append("&dataIndex=");
        builder.append(total);
        builder.append("&dataSize=");
        builder.append(total + 1);
        builder.append("&finishFlag=");
        builder.append(isEnd);
        builder.append("&len=");
        builder.append(len);
        return builder.toString();
    }

    /**
     * The fixed fields describe 8000 Hz mono amr audio in zh. yunvaId is the account id's hashCode
     * as in buildUploadUrl, and fileUrl is appended as given.
     */
    public String buildRecognizeBody(String fileUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append("appId=");
        builder.append(AppConfig2.getInstance().getAppId());
        builder.append("&yunvaId=");
        builder.append(AppConfig2.getInstance().getAccountId().hashCode());
        builder.append("&format=");
        builder.append("amr");
        builder.append("&rate=");
        builder.append(8000);
        builder.append("&channel=");
        builder.append(1);
        builder.append("&url=");
        builder.append(fileUrl);
        builder.append("&lan=");
        builder.append("zh");
        builder.append("&textType=");
        builder.append(0);
        builder.append("&len=");
        builder.append(0);
        builder.append("&extName=");
        builder.append("amr");
        builder.append("&cuid=");
        // cuid is a new random UUID with its dashes removed, a 32-character hex string that
        // differs on every call.
        builder.append(UUID.randomUUID().toString().replace("-", ""));
        return builder.toString();
    }

    @Override
    public void download(final String fileUrl, final String fileName, final HttpRequestCallback<String> callback) {
        // Sent with enqueue, no body and content type application/octet-stream.
        client.enqueue(fileUrl, null, "application/octet-stream", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    FileOutputStream fos = null;
                    try {
                        // fileName is a file path; FileOutputStream creates the file or overwrites
                        // an existing one.
                        fos = new FileOutputStream(fileName);
                        InputStream is = response.body().byteStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // Copies the body 1 KB at a time until read returns -1 at the end of the
                        // stream.
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        // This runs before the finally block flushes and closes fos, so the
                        // callback gets the path while the stream is still open.
                        notifyResult(fileName, callback);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        notifyError(e, callback);
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyError(e, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyError(e, callback);
                    } finally {
                        try {
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        } catch (IOException e) {
                            // A failure to flush or close is only printed, because the callback
                            // has already been called.
                            e.printStackTrace();
                        }
                    }

                } else {
                    // The error names the requested URL, and no file is created.
                    notifyError(new Exception("downloadFile fail ： " + fileUrl), callback);
                }
            }
        });
    }

    private <T> void notifyResult(final T result, final HttpRequestCallback<T> callback) {
        if (callback != null) {
            callback.onResult(result);
        }

    }

    private void notifyError(final Exception e, final HttpRequestCallback callback) {
        if (callback != null) {
            callback.onError(e);
        }

    }

}
