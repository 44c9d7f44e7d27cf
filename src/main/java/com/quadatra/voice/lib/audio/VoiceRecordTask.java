/*
 * Configures the inherited recorder for 8000 Hz with 160-sample buffers and AMR encoding, then
 * does the post-recording work in onStop on the recording thread. Base-class callbacks feed shared
 * state: the data callback counts samples for the duration, the error callback clears the run flag
 * and sets failed, and onStop reads both. Upload and recognition are asynchronous HttpService
 * calls, and Reply turns each into a blocking wait so onStop can run them one after another.
 * setRecordParam must be called before the task starts, because onStart and onStop read
 * recordParam without a null check.
 */
package com.quadatra.voice.lib.audio;

import android.os.Handler;
import android.os.Looper;

import com.quadatra.voice.lib.common.network.HttpService;
import com.quadatra.voice.lib.http.model.Recparam;
import com.quadatra.voice.lib.http.model.SpeechRecognitionResp;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.quadatra.voice.lib.http.model.UploadResp;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Records an AMR-NB (8 kHz) voice file until its run flag is cleared, then, by the record mode,
 * uploads it (mode 2 and 3) and has it recognised as text (mode 3), and finishes with a
 * VoiceFileInfo. Start, volume, finish and errors reach the RecordCallback on the main thread.
 */
public class VoiceRecordTask extends GenderRecognitionTask {

    /**
     * Key under which CodecManager keeps this task's encoder: onStart opens it, amrEncoder encodes
     * with it, onStop closes it.
     */
    private static final String ENCODE_KEY = "voiceRecordId";
    /** Bytes of AMR data per uploaded piece. */
    private static final int PIECE_SIZE = 8 * 1024;

    private HttpService httpService;
    private RecordParam recordParam;
    private RecordCallback recordCallback;
    /**
     * Bound to Looper.getMainLooper, so the task can be built on any thread and still deliver
     * callbacks on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by notifyError and read in onStop; volatile because the error callback and onStop
     * need not run on the same thread.
     */
    private volatile boolean failed = false;
    /**
     * Grows by each type-2 buffer's length and is not reset anywhere in this class; onStop divides
     * it by the sample rate.
     */
    private long sampleCount = 0;
    /**
     * Scratch buffer for one codec frame of 160 samples, reused for every frame amrEncoder
     * encodes.
     */
    private short[] frame = new short[AudioParam.FRAMES_PER_BUFFER_160];
    /**
     * Receives one encoded frame at a time; the count the codec returns is copied out of it before
     * the next frame overwrites it.
     */
    private byte[] encodedFrame = new byte[64];

    /**
     * recparam would carry the keys of a recognition service of the caller's own; none is ever
     * given, so the file goes to the SDK's upload and speech servers through httpService.
     */
    public VoiceRecordTask(Recparam recparam, HttpService httpService) {
        // recparam is not stored; only httpService is kept.
        this.httpService = httpService;
        AudioParam param = new AudioParam();
        param.sampleSizeInHz = AudioParam.SAMPLE_SIZE_IN_HZ_8000;
        param.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER_160;
        setAudioParam(param);
        // Field initialisers run before this constructor body, so amrEncoder and the three
        // callbacks are already non-null when they are handed to the base class here.
        audioDataTransform = amrEncoder;
        setAudioDataCallback(dataCallback);
        setAudioStatusCallback(statusCallback);
        setAudioErrorCallback(errorCallback);
    }

    public void setRecordParam(RecordParam recordParam) {
        this.recordParam = recordParam;
    }

    public void setRecordCallback(RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }

    /**
     * True while the task records (from setRunFlag(true) until it is stopped).
     */
    public boolean isRecording() {
        return runFlag;
    }

    /**
     * PCM is encoded at the rate it is recorded, 8 kHz.
     */
    @Override
    protected int resample(short[] input, short[] output) {
        // A plain copy: output must be at least input.length long, and the returned count equals
        // the input count, so 160 samples in gives 160 out.
        System.arraycopy(input, 0, output, 0, input.length);
        return input.length;
    }

    private AudioDataTransform<short[], byte[]> amrEncoder = new AudioDataTransform<short[], byte[]>() {
        @Override
        public int transform(short[] pcm, byte[] out) {
            // out must have room for every encoded frame of the buffer; outLen counts only the
            // bytes of frames the codec returned.
            int outLen = 0;
            // one AMR frame per 20 ms (160 samples)
            for (int i = 0; i + frame.length <= pcm.length; i += frame.length) {
                // A tail shorter than one frame is dropped: 400 samples give the frames 0–159 and
                // 160–319, and the last 80 samples are not encoded.
                System.arraycopy(pcm, i, frame, 0, frame.length);
                int count = CodecManager.getInstance().encode(ENCODE_KEY, frame, encodedFrame);
                // A zero or negative count leaves the frame out of the output instead of failing
                // the buffer.
                if (count > 0) {
                    System.arraycopy(encodedFrame, 0, out, outLen, count);
                    outLen += count;
                }
            }
            return outLen;
        }
    };

    @Override
    protected void onStart() {
        // Read first, so a missing recordParam fails before the codec is opened.
        setGenderRecognitionFlag(recordParam.isGenderRecognitionFlag());
        // The encoder is opened before super.onStart, so it exists before the recording begins.
        CodecManager.getInstance().openEncodeHandler(ENCODE_KEY, CodecParam.AUDIO_FORMAT_AMR, 0, 0);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This reverses onStart's order: the base class stops first, then the encoder is closed.
        CodecManager.getInstance().closeEncodeHandler(ENCODE_KEY);
        // stopVoiceRecord cancels the task's future, which interrupts this thread; the file is still
        // handed on
        Thread.interrupted();
        // After an error the callback has already been sent onError, so this return keeps onFinish
        // from following it.
        if (failed) {
            return;
        }
        final VoiceFileInfo info = new VoiceFileInfo();
        info.setFilePath(getFilePath());
        // Seconds from samples, e.g. 24000 samples at 8000 Hz give 3.0.
        info.setDuration(sampleCount / (float) audioParam.sampleSizeInHz);
        info.setExt1(recordParam.getExt1());
        // Only recognition results 1 and 2 pass through; any other value of the inherited result
        // becomes -1.
        info.setGender(recognitionResult == 1 || recognitionResult == 2 ? recognitionResult : -1);
        try {
            // Any mode of 2 or more uploads, so a mode above 3 also uploads. Mode 1 leaves url and
            // text null.
            if (recordParam.getMode() >= 2) {
                info.setUrl(upload());
            }
        } catch (Exception e) {
            MLog.e("voice upload fail", e);
            // Error 10014 ends the task here, so neither recognition nor onFinish follows.
            notifyError(10014, "upload fail : " + e.getMessage());
            return;
        }
        try {
            if (recordParam.getMode() == 3) {
                // Recognition works from the uploaded url, which exists because mode 3 always
                // passes the upload step first.
                info.setText(recognize(info.getUrl()));
            }
        } catch (Exception e) {
            MLog.e("voice recognize fail", e);
            // Error 10015; the url from the upload is not reported when this step fails.
            notifyError(10015, "recognize fail : " + e.getMessage());
            return;
        }
        // info is final so the posted Runnable can read it; onFinish reaches the main thread after
        // all network work is done.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordCallback != null) {
                    recordCallback.onFinish(info);
                }
            }
        });
    }

    /**
     * Sends the file in pieces; the AMR header goes ahead of the first one. Returns the url the
     * last piece's reply names.
     */
    private String upload() throws Exception {
        // The whole file is read into memory before any piece is sent.
        byte[] data = Files.readAllBytes(new File(getFilePath()).toPath());
        byte[] head = AudioConstants.AMR_HEAD;
        // Arrays.copyOf pads with zeros when the file is shorter than the header, so such a file
        // compares unequal and start stays 0.
        int start = Arrays.equals(Arrays.copyOf(data, head.length), head) ? head.length : 0;
        // Ceiling division with at least one piece: 20000 bytes after the header give (20000 +
        // 8191) / 8192 = 3 pieces of 8192, 8192 and 3616 bytes. An empty body still gives one
        // piece.
        int count = Math.max(1, (data.length - start + PIECE_SIZE - 1) / PIECE_SIZE);
        UploadResp resp = null;
        for (int i = 0; i < count; i++) {
            int from = start + i * PIECE_SIZE;
            TransmitPiece piece = new TransmitPiece();
            // Math.min caps the last piece at the file's end; with an empty body this yields one
            // empty piece.
            piece.setPiece(Arrays.copyOfRange(data, from, Math.min(data.length, from + PIECE_SIZE)));
            // setTotal receives the piece index i, counting from 0.
            piece.setTotal(i);
            piece.setIsEnd(i == count - 1 ? TransmitPiece.END_PIECE : TransmitPiece.NOT_END_PIECE);
            // Set to 1 only in mode 3, the mode that also recognises the file.
            piece.setIsDiscern(recordParam.getMode() == 3 ? 1 : 0);
            piece.setFileId(recordParam.getFileId());
            Reply<UploadResp> reply = new Reply<>();
            httpService.upload(piece, head, reply);
            // Blocks until HttpService answers; an onError from it is rethrown here and ends the
            // loop.
            resp = reply.get();
            // A nonzero result stops the loop, so later pieces are never sent, and onStop reports
            // the server's msg as error 10014.
            if (resp.getResult() != 0) {
                throw new Exception(resp.getMsg());
            }
        }
        // resp is set, because the loop runs at least once; only the final piece's url is
        // returned.
        return resp.getUrl();
    }

    private String recognize(String url) throws Exception {
        Reply<SpeechRecognitionResp> reply = new Reply<>();
        // Runs on the recording thread and waits for the reply like upload does.
        httpService.recognizeSpeech(url, reply);
        SpeechRecognitionResp resp = reply.get();
        if (resp.getResult() != 0) {
            throw new Exception(resp.getMsg());
        }
        return resp.getText();
    }

    private void notifyError(final int code, final String msg) {
        // failed is set before the post, so onStop sees it even if onError has not yet reached the
        // main thread.
        failed = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recordCallback != null) {
                    recordCallback.onError(code, msg, recordParam);
                }
            }
        });
    }

    private AudioStatusCallback statusCallback = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String statusInfo, String extra) {
            // Only status 0 is forwarded, as onStart; every other status is ignored.
            if (status == 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recordCallback != null) {
                            recordCallback.onStart(recordParam);
                        }
                    }
                });
            }
        }
    };

    private AudioDataCallback dataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object data, final int level) {
            // type 2: a buffer of recorded samples with its level
            if (type == 2) {
                // For type 2, data must be a short[] buffer; its length feeds the duration.
                sampleCount += ((short[]) data).length;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recordCallback != null) {
                            // avgPower is the level divided by 10, so level 57 is reported as 5.7.
                            recordCallback.onVolume(level, level / 10.0f);
                        }
                    }
                });
            }
        }
    };

    /**
     * A recorder or file error ends the recording.
     */
    private AudioErrorCallback errorCallback = new AudioErrorCallback() {
        @Override
        public void onError(int code, String msg) {
            // Clearing the run flag ends the recording; notifyError then marks the task failed, so
            // onStop sends no onFinish.
            setRunFlag(false);
            notifyError(10006, msg);
        }
    };

    /**
     * Waits for an asynchronous HttpService reply.
     */
    private static class Reply<T> implements HttpRequestCallback<T> {
        /**
         * Counts down once; only the first reply releases get.
         */
        private CountDownLatch latch = new CountDownLatch(1);
        private T result;
        private Exception error;

        @Override
        public void onResult(T result) {
            // result is stored before countDown, so a thread returning from await sees it.
            this.result = result;
            latch.countDown();
        }

        @Override
        public void onError(Exception e) {
            error = e;
            latch.countDown();
        }

        T get() throws Exception {
            // Waits with no timeout; the interrupt flag cleared in onStop keeps this from throwing
            // at once.
            latch.await();
            if (error != null) {
                // A failed request ends the wait by rethrowing its exception to the caller of get.
                throw error;
            }
            return result;
        }
    }
}
