package com.quadatra.voice.lib.common.network;

import com.quadatra.voice.lib.http.model.SpeechRecognitionResp;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.quadatra.voice.lib.http.model.UploadResp;
import com.lib.commonlib.http.HttpRequestCallback;

public interface HttpService {

    /**
     * Sends one piece of a voice file. head is a prefix used only for the first piece.
     */
    void upload(TransmitPiece params, byte[]head, HttpRequestCallback<UploadResp> callback);

    void recognizeSpeech(String fileUrl, HttpRequestCallback<SpeechRecognitionResp> callback);

    /**
     * On success, the callback receives fileName.
     */
    void download(String fileUrl, String fileName, HttpRequestCallback<String> callback);
}
