/*
 * Streams audio to a speech recognition service over two HTTP connections that share one request
 * id. One POST uploads length-prefixed protobuf requests, and a background thread reads
 * length-prefixed protobuf responses from the other. The first sendDataAndEndPack call creates the
 * id, opens the upload connection and starts the reader. Each call then writes an optional
 * parameter pack and an audio pack, and for the last piece a last pack, after which it closes. The
 * reader turns result and error responses into AsrResult callbacks, and both threads may close and
 * clear the shared outputStream.
 */
package com.quadatra.voice.lib.common.baiduAsrV2;

import com.quadatra.voice.lib.common.baidu.AsrResult;
import com.quadatra.voice.lib.common.baidu.Config;
import com.quadatra.voice.lib.common.baidu.Result;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * Streaming speech recognition client: uploads audio on one connection and reads results on another.
 */
public class BaiduAsrV2Impl {

    /**
     * Serves as both the connect and the read timeout of the result connection. A gap of more than
     * 10 seconds between result bytes ends the read with an IOException.
     */
    static private final long HTTP_TIME_OUT_DEF = 10000L;
    /**
     * Passed to setEarlyReturn in each parameter pack.
     */
    static private final boolean IS_EARLY_RETURN = false;

    private boolean useHttp2 = true;
    /**
     * volatile because the uploading caller and the reader thread can both reach these fields.
     */
    private volatile HttpURLConnection asrConnection;
    /**
     * Null until the first sendDataAndEndPack call. The id that call creates names both the upload
     * URL and the download URL.
     */
    private String requestId = null;
    private String url;
    private volatile DataOutputStream outputStream;
    private DataInputStream dataInputStream;
    static private final String CUID = "your_own_cuid";

    /**
     * Sends the cancel pack, which has the server end the result stream that fetchRecognitionResult
     * reads on its own connection, then closes the upload connection.
     */
    public void cancerAsr() {
        // Reads the shared field once, so a concurrent clear by the reader thread cannot null it
        // between the check and the writes.
        DataOutputStream out = outputStream;
        if(out != null){
            byte[] b = getCancerPackData();
            try {
                // Each request is framed as its length from Util.intToBytes followed by the
                // serialized protobuf.
                out.write(Util.intToBytes(b.length));
                out.write(b);
                out.flush();
            } catch (IOException e) {
                MLog.e("IOException error : ",e);
            }
        }
        closeConnection();
    }

    private StreamApi.ApiParam getParam(Config config) {
        StreamApi.ApiParam.Builder builder = StreamApi.ApiParam.newBuilder();
        builder.setAppid(String.valueOf(config.getAppid())); // apply appid and related information from  baidu speech platform
        builder.setApikey(config.getApikey());
        builder.setCuid(config.getCuid());
        builder.setTaskId(config.getTaskId());
        builder.setFormat(config.getFormat());

        // Fixed at 16000 rather than taken from config.getSampleRate(). Config's secretkey is not
        // put into the parameter pack.
        builder.setSampleRate(16000);

        builder.setEarlyReturn(IS_EARLY_RETURN);
        return builder.build();
    }

    private byte[] getStartPackData(Config config) {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_PARAM);
        builder.setParam(getParam(config));
        StreamApi.APIRequest request = builder.build();
        return request.toByteArray();
    }

    /**
     * A LAST request marks the end of the audio and carries an empty ApiCancel message.
     */
    private byte[] getLastPackData() {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_LAST);
        builder.setCancel(StreamApi.ApiCancel.newBuilder().build());
        StreamApi.APIRequest request = builder.build();
        return request.toByteArray();
    }

    private byte[] getCancerPackData() {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_CANCEL);
        builder.setCancel(StreamApi.ApiCancel.newBuilder().build());
        StreamApi.APIRequest request = builder.build();
        return request.toByteArray();
    }

    public void sendDataAndEndPack(final TransmitPiece piece,final String url,final Config config,final HttpRequestCallback<AsrResult> httpRequestCallback) {
        if(requestId == null){
            // Two 36-character UUID strings give a 72-character id.
            requestId = UUID.randomUUID().toString() + UUID.randomUUID().toString();
            // url and requestId are set before openConnection and before the reader thread starts,
            // because getUrl reads both to build the up and down URLs.
            this.url = url;
            openConnection();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchRecognitionResult(httpRequestCallback);
                }
            }).start();
        }
        {
            // The reader thread may close and clear outputStream at any time, so this call
            // writes to the stream it finds here.
            DataOutputStream out = outputStream;
            // A piece whose getTotal() is 0 is treated as the first, so the parameter pack goes
            // out before its audio.
            if(piece.getTotal()==0){
                MLog.i("sendStartPack");
                // out is null if openConnection failed or the reader thread has closed it. The
                // frame is then dropped and the failure is only logged.
                if(out != null){
                    byte[] b = getStartPackData(config);
                    try {
                        out.write(Util.intToBytes(b.length));
                        out.write(b);
                        out.flush();
                    } catch (IOException e) {
                        MLog.e("IOException error : ",e);
                    }
                }
            }
            if(out != null){
                byte[] b = getAudioData(piece);
                try {
                    out.write(Util.intToBytes(b.length));
                    out.write(b);
                    out.flush();
                } catch (IOException e) {
                    MLog.e("IOException error : ",e);
                }
            }
            if(piece.getIsEnd()==TransmitPiece.END_PIECE){
                MLog.i("sendLastPack");
                // With no upload stream there is nothing to end; the connection is only released.
                if(out != null){
                    byte[] b = getLastPackData();
                    try {
                        out.write(Util.intToBytes(b.length));
                        out.write(b);
                        out.flush();
                    } catch (IOException e) {
                        MLog.e("IOException error : ",e);
                    }
                    try {
                        // getResponseCode ends the chunked upload body and blocks until the server
                        // answers. Only the first read, at most 2048 bytes, is logged; the rest of
                        // the body is not read.
                        int responseCode = asrConnection.getResponseCode();
                        if(responseCode == 200){
                            dataInputStream = new DataInputStream(asrConnection.getInputStream());
                            byte[] temp = new byte[2048];
                            int len = dataInputStream.read(temp);
                            MLog.i("len  : " + len);
                            if (len > 0) {
                                MLog.i("res info : " + new String(temp,0,len));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not the last pack was sent, and releases the input stream, the
                // upload stream and the connection.
                closeConnection();
            }
        }
    }

    /**
     * Copies the whole piece array into the request and sets len to its length, so a 640-byte
     * piece gives len 640.
     */
    private byte[] getAudioData(TransmitPiece piece){
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();

        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_DATA);
        StreamApi.ApiData.Builder b = StreamApi.ApiData.newBuilder();
        b.setLen(piece.getPiece().length);
        b.setPostData(ByteString.copyFrom(piece.getPiece(), 0, piece.getPiece().length));
        builder.setData(b.build());


        StreamApi.APIRequest request = builder.build();
        return request.toByteArray();
    }

    /**
     * The caller's url (the service base, ending in "/open_asr/") followed by "up" or "down".
     * requestId is appended unencoded; UUID text is hex digits and hyphens.
     */
    private String getUrl(boolean isUpload){
        StringBuilder stringBuilder = new StringBuilder();
        // With isUpload true this yields url + "up?id=" + requestId; the result side uses "down".
        stringBuilder.append(url).append(isUpload ? "up" : "down");
        stringBuilder.append("?id=").append(requestId);
        return stringBuilder.toString();
    }

    /**
     * Copies id, err_no as a string and err_msg from every response. A word list is attached only
     * to a RES response with at least one word, so an error response yields an AsrResult on which
     * setResult is never called.
     */
    private AsrResult from(StreamApi.APIResponse response) {
        AsrResult asrResult = new AsrResult();
        asrResult.setId(response.getId());

        asrResult.setErr_no(String.valueOf(response.getErrNo()));
        asrResult.setErr_msg(response.getErrMsg());
        if (response.getType() == StreamApi.APIRespType.API_RESP_TYPE_RES) {
            StreamApi.ASRResult resp_result = response.getResult();
            if (resp_result.getWordCount() > 0) {
                Result res = new Result();
                String[] wordArr = new String[resp_result.getWordCount()];
                for (int i = 0; i < resp_result.getWordCount(); i++) {
                    wordArr[i] = resp_result.getWord(i);
                }
                res.setWord(wordArr);
                asrResult.setResult(res);
            }
        }
        return asrResult;
    }

    /**
     * Opening the output stream makes the connection. On any failure the exception is only logged
     * and outputStream keeps its previous value, which the later writes check for null.
     */
    private void openConnection(){
        try {
            String path = getUrl(true);
            URL url = new URL(path);
            asrConnection = (HttpURLConnection) url.openConnection();

            asrConnection.setConnectTimeout(10 * 1000); // 10s
            // 6 * 10000 ms is 60 seconds, so the upload response wait in sendDataAndEndPack can
            // block for up to a minute.
            asrConnection.setReadTimeout(6 * 10000);
            asrConnection.setRequestMethod("POST");
            // Chunk length 0 selects the default chunk size, so frames can stream out before the
            // total body length is known.
            asrConnection.setChunkedStreamingMode(0);
            asrConnection.setDoOutput(true);
            asrConnection.setDoInput(true);
            asrConnection.setUseCaches(false);
            asrConnection.setInstanceFollowRedirects(true);
            asrConnection.setRequestProperty("Content-Type", "application/octet-stream");
            outputStream = new DataOutputStream(asrConnection.getOutputStream());
        } catch (ProtocolException e) {
            MLog.e("ProtocolException error : ",e);
        } catch (MalformedURLException e) {
            MLog.e("MalformedURLException error : ",e);
        } catch (IOException e) {
            MLog.e("IOException error : ",e);
        }
    }

    /**
     * Closes and nulls the input stream, the upload stream and the connection, in that order. Each
     * step is skipped when its field is already null, so a second call does nothing.
     */
    private void closeConnection(){
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataInputStream = null;
        }
        DataOutputStream out = outputStream;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (asrConnection != null) {
            asrConnection.disconnect();
            asrConnection = null;
        }
    }

    /**
     * Runs on the thread started by the first sendDataAndEndPack call and lasts until the result
     * stream ends or fails. Each failure path reports a single onError. A RuntimeException from
     * ByteParser lands in the Exception handler, and a protobuf parse error lands in the
     * IOException handler.
     */
    private void fetchRecognitionResult(HttpRequestCallback<AsrResult> callback) {
        HttpURLConnection connection = null;
        DataInputStream in = null;

        try {
            String path = getUrl(false);
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout((int) HTTP_TIME_OUT_DEF); // 10s
            connection.setReadTimeout((int) HTTP_TIME_OUT_DEF);//10s
            connection.setRequestMethod("POST");
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/text");
            // No body is written on this connection. getResponseCode sends the request and blocks,
            // within the timeouts, for the status line.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new DataInputStream(connection.getInputStream());
                byte[] temp = new byte[2048];
                int len;
                // One parser per connection holds a pack that is split across reads, so the
                // 2048-byte buffer does not limit pack size.
                ByteParser parser = new ByteParser();
                do {
                    len = in.read(temp);
                    if (len > 0) {
                        List<byte[]> l = parser.readAll(temp, 0, len);
                        for (byte[] pack : l) {
                            // Each element is one complete pack without its length prefix; a
                            // prefix of 30 followed by 30 bytes yields one 30-byte array.
                            StreamApi.APIResponse response = StreamApi.APIResponse.parseFrom(pack);
                            ResponsePrinter.print(response, "result");
                            // Responses that are neither results nor errors are only printed.
                            if (response.getType() == StreamApi.APIRespType.API_RESP_TYPE_RES
                                    || (response.hasErrNo() && response.getErrNo() != 0)) {
                                if (response.hasErrNo() && response.getErrNo() != 0) {
                                    MLog.i("asr error, err_no: " + response.getErrNo() + "; err_msg: "
                                            + response.getErrMsg() + " ; id:" + response.getId());
                                }
                                AsrResult asrResult = from(response);
                                if(callback != null){
                                    callback.onResult(asrResult);
                                }
                                // The other packs from this read follow, and reading goes on
                                // until end of stream, so onResult can fire more than once.
                            }
                        }
                    }
                } while (len >= 0);
            } else {
                if(callback != null){
                    callback.onError(new Exception("fetchRecognitionResult error, responseCode " + responseCode));
                }
            }
        } catch (ProtocolException e) {
            MLog.e("ProtocolException error : ",e);
            if(callback != null){
                callback.onError(new Exception("fetchRecognitionResult ProtocolException error "));
            }
        } catch (MalformedURLException e) {
            MLog.e("MalformedURLException error : ",e);
            if(callback != null){
                callback.onError(new Exception("fetchRecognitionResult MalformedURLException error "));
            }
        } catch (IOException e) {
            MLog.e("IOException error : ",e);
            if(callback != null){
                callback.onError(new Exception("fetchRecognitionResult IOException error "));
            }
        } catch (Exception e) {
            MLog.e("Exception error : ",e);
            if(callback != null){
                callback.onError(new Exception("fetchRecognitionResult Exception error "));
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    MLog.e("IOException error : ",e);
                }
            }
            // Also closes and clears the upload stream shared with sendDataAndEndPack; the
            // uploader's thread may clear it too, so the one found here is closed.
            DataOutputStream out = outputStream;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    MLog.e("IOException error : ",e);
                }
                outputStream = null;
            }
            // The result connection is local to this method, so it is disconnected here rather
            // than by closeConnection.
            if (connection != null) {
                connection.disconnect();
            }
            MLog.i("fetchRecognitionResult finish");
        }
    }
}
