/*
 * Process-wide entry point to a native audio codec. One lazily created instance owns an
 * AudioCodecImpl built around a supplied CodecJni, and it keys encoder and decoder handles by
 * caller-chosen strings. Callers must set the library name and the CodecJni, then call init, which
 * loads the native library and configures the codec before any encode, decode or signal-processing
 * call. encode and decode look up the handle and its format by key, and they return -1 for a key
 * that was never opened. release destroys every open handle, decoders first, then releases the
 * codec.
 */
package com.norletix.audio.codec;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodecManager {

    /**
     * Volatile with double-checked locking, so no thread sees a partly built instance.
     */
    private static volatile CodecManager instance;

    public static CodecManager getInstance() {
        if (instance == null) {
            synchronized (CodecManager.class) {
                if (instance == null) {
                    instance = new CodecManager();
                }
            }
        }
        return instance;
    }

    private CodecJni codecJni;
    private ICodec<short[], byte[]> codec;
    /**
     * Handles are per caller key; the matching params map stores the format index given at open,
     * which every encode, decode and destroy call passes back.
     */
    private Map<String, Long> encodeHandles = new ConcurrentHashMap<String, Long>();
    private Map<String, Integer> encodeParams = new ConcurrentHashMap<String, Integer>();

    private Map<String, Long> decodeHandles = new ConcurrentHashMap<String, Long>();
    private Map<String, Integer> decodeParams = new ConcurrentHashMap<String, Integer>();
    private String jniSoName;

    private CodecParam codecParam;

    public CodecParam getCodecParam() {
        return codecParam;
    }

    public void setCodecParam(CodecParam codecParam) {
        this.codecParam = codecParam;
    }

    private CodecManager() {
        codecParam = new CodecParam();
    }

    public void setCodecJni(CodecJni codecJni) {
        this.codecJni = codecJni;
    }

    public void setJniSoName(String jniSoName) {
        this.jniSoName = jniSoName;
    }

    public void init() {
        MLog.i("CodecManager  init");
        if (TextUtils.isEmpty(jniSoName)) {
            throw new RuntimeException("jniSoName is empty ,please set first");
        }
        // Bytes per encoded frame are derived from the configured level here, so codecParam
        // already carries them when setParams runs.
        codecParam.amrPerBuffer = Pcm2AmrRateLevel.getBytesPerFrame(codecParam.level);
        if (codecJni == null) {
            throw new RuntimeException("codecJni == null ,please set first");
        }
        codec = new AudioCodecImpl(codecJni);

        // The library loads after the codec object exists but before setParams and init. A link
        // failure is only logged, so init still goes on.
        loadNativeLibrary();

        codec.setParams(codecParam);
        codec.init();
    }

    private void loadNativeLibrary() {
        try {
            MLog.i("jniSoName : "+jniSoName);
            System.loadLibrary(jniSoName);
        } catch (UnsatisfiedLinkError ue) {
            ue.printStackTrace();
            MLog.e("loadSo erro " + ue);
        }
    }



    public void release() {
        MLog.i("CodecManager  release");
        closeAllDecode();
        closeAllEncode();
        // codec is assigned only in init, so release must follow init.
        codec.release();
    }


    /**
     * Before init, codec is null and the AGC setting is ignored.
     */
    public void setAgc(int agcMode, int tlevel) {

        if (codec != null) {
            codec.setAgc(agcMode, tlevel);
        }
    }

    /**
     * Returns -1 for an unopened key or a null pcm buffer; otherwise returns the codec encoder's
     * result, with voiceParam passed through.
     */
    public int encode(String key, short[] pcm, byte[] encode, int voiceParam) {
        if (encodeHandles.get(key) != null) {
            if (pcm != null) {
                return codec.encoder(encodeHandles.get(key), encodeParams.get(key), pcm, encode, voiceParam);
            }
        }
        return -1;
    }

    /**
     * Unlike the four-argument form, this one does not check pcm.
     */
    public int encode(String key, short[] pcm, byte[] encode) {
        if (encodeHandles.get(key) != null) {
            return codec.encoder(encodeHandles.get(key), encodeParams.get(key), pcm, encode);
        }
        return -1;
    }

    public int decode(String key, byte[] encode, short[] pcm) {
        if (decodeHandles.get(key) != null) {
            return codec.decode(decodeHandles.get(key), decodeParams.get(key), encode, pcm);
        }
        return -1;
    }

    /**
     * A key that already has a handle is left untouched, so opening again with another format or
     * bitrate has no effect until the key is closed.
     */
    public void openEncodeHandler(String key, int format, int bitrate) {
        if (encodeHandles.get(key) == null) {
            encodeHandles.put(key, codec.createEncodeHandle(format, bitrate));
            encodeParams.put(key, format);
        }
    }

    public void openEncodeHandler(String key, int format, int modeSet, int bitrate) {
        if (encodeHandles.get(key) == null) {
            encodeHandles.put(key, codec.createEncodeHandle(format, modeSet, bitrate));
            encodeParams.put(key, format);
        }
    }

    public void openDecodeHandler(String key, int format) {
        if (decodeHandles.get(key) == null) {
            decodeHandles.put(key, codec.createDecodeHandle(format));
            decodeParams.put(key, format);
        }
    }

    public void closeEncodeHandler(String key) {
        if (encodeHandles.get(key) != null) {
            // The handle is removed from the map before it is destroyed. Its format entry stays in
            // encodeParams until the next open for the key overwrites it.
            codec.destroyEncodeHandle(encodeHandles.remove(key), encodeParams.get(key));
        }
    }

    public void closeDecodeHandler(String key) {
        if (decodeHandles.get(key) != null) {
            codec.destroyDecodeHandle(decodeHandles.remove(key), decodeParams.get(key));
        }
    }

    public void closeAllDecode() {
        // Each handle is destroyed with its recorded format, then the handle map is emptied; the
        // format map keeps its entries.
        for (Map.Entry<String, Long> entry : decodeHandles.entrySet()) {
            codec.destroyDecodeHandle(entry.getValue(), decodeParams.get(entry.getKey()));
        }
        decodeHandles.clear();
    }


    public void closeAllEncode() {
        for (Map.Entry<String, Long> entry : encodeHandles.entrySet()) {
            codec.destroyEncodeHandle(entry.getValue(), encodeParams.get(entry.getKey()));
        }
        encodeHandles.clear();
    }

    /**
     * This method and the two below delegate straight to codec, which exists only after init.
     */
    public void setRenderData(short[] playData) {
        codec.setRenderData(playData);
    }

    public short[] echoCancellation(short[] buffer) {
        return codec.echoCancellation(buffer);
    }

    public int vadActiveVoiceRun(short[] pcmInt16, int size) {
        return codec.vadActiveVoiceRun(pcmInt16, size);
    }

    /**
     * Throws instead of returning null when no CodecJni has been set.
     */
    public CodecJni getCodecJni() {
        if (codecJni == null) {
            MLog.e("codecJni is null， please do init first");
            throw new NullPointerException("codecJni is null， please do init first");
        }
        return codecJni;
    }

    /**
     * The native call takes a disable flag, so enable maps to 0 and disable maps to 1; nothing
     * happens without a CodecJni.
     */
    public void enableEcho(boolean enable) {
        MLog.i("enableEcho : "+enable);
        if(enable) {
            if(codecJni != null) {
                codecJni.process_opensles_echo_disable(0);
            }
        } else {
            if(codecJni != null) {
                codecJni.process_opensles_echo_disable(1);
            }
        }
    }

    public void bwRun(short[] pcmData, short[] copliedData) {
        if(codecJni != null) {
            // The count passed to bw_run is the full length of pcmData.
            codecJni.bw_run(pcmData,copliedData,pcmData.length);
        }
    }
}
