/*
 * Drives gender recognition twice through SpeechRecognitionLib. The first run uses microphone mode
 * (type 0), fed by a generated 120 Hz tone. The second uses file mode (type 1) on a generated
 * 8-bit stereo raw file, which Robolectric's media extractor and codec shadows are told how to
 * read and decode. RESULTS counts onResult calls across both runs and is never reset, so each wait
 * compares against the count it starts from.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioFormat;
import android.media.MediaFormat;

import com.quadatra.speech.recognition.SpeechRecognitionLib;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gender recognition (SpeechRecognitionLib on the libgender stand-in): from the microphone, which
 * hears a low voice, then from a file holding a high one.
 */
class SpeechSection {

    private static final AtomicInteger RESULTS = new AtomicInteger();

    /**
     * onError leaves RESULTS untouched, so an error keeps the matching wait running until its 20 s
     * limit.
     */
    private static final RecognitionCallback PRINTER = new RecognitionCallback() {
        @Override
        public void onResult(GenderRecognitionResult result) {
            Example.print("recognition onResult(gender " + result.getGender() + ", result " + result.getResult()
                    + ", ext " + result.getExt() + ")");
            RESULTS.incrementAndGet();
        }

        @Override
        public void onError(RecognitionError error) {
            Example.print("recognition onError(" + error.getErrorCode() + ", " + error.getErrorInfo() + ")");
        }
    };

    static void run() throws Exception {
        Example.print("--- gender recognition ---");
        Application app = RuntimeEnvironment.getApplication();
        SpeechRecognitionLib lib = SpeechRecognitionLib.getInstance();
        lib.init(app, null);

        // the host's part: the user granted the microphone, which hears a 120 Hz voice
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // t persists across reads, so the sine continues without a phase jump between buffers.
            int t;
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) buf[off + i] = tone(120, 16000, t);
                return size;
            }
        });
        lib.startGenderRecongnition(param(0, null, "mic"), PRINTER);
        // The microphone run waits for two results rather than one before stopping. The source
        // never sleeps, so samples are produced as fast as they are read.
        Example.idleUntil(() -> RESULTS.get() >= 2, 20000);
        lib.stopGenderRecongnition();

        // the host's part: a 3 s file of a 220 Hz voice (44.1 kHz, stereo, 8-bit), described to the
        // media shadows with a decoder that widens it to 16-bit PCM
        File file = new File(app.getFilesDir(), "voice.raw");
        // 3 s at 44100 frames per second, with 2 channels and 1 byte per sample, gives 264600
        // bytes.
        byte[] data = new byte[44100 * 3 * 2];
        // i / 2 gives both channels of a frame the same tone sample. The 16-bit value is shifted
        // down to its high byte and offset by 128 into unsigned 8-bit, so tone 8000 becomes 31 +
        // 128 = 159 and tone 0 becomes 128.
        for (int i = 0; i < data.length; i++) data[i] = (byte) ((tone(220, 44100, i / 2) >> 8) + 128);
        Files.write(file.toPath(), data);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_8BIT);
        format.setLong(MediaFormat.KEY_DURATION, 3000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, data);
        // The decoder undoes that mapping by subtracting 128 from each unsigned byte and shifting
        // left 8, so 159 becomes 31 << 8 = 7936, close to the original 8000. Each input byte
        // yields two output bytes, matching the 1024 input and 2048 output buffer sizes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(1024, 2048,
                (in, out) -> {
                    while (in.hasRemaining()) out.putShort((short) (((in.get() & 0xff) - 128) << 8));
                }));
        // Taken before the file run starts, so the wait looks only for results counted after this
        // point.
        int before = RESULTS.get();
        lib.startGenderRecongnition(param(1, file.getPath(), "file"), PRINTER);
        Example.idleUntil(() -> RESULTS.get() > before, 20000);
        lib.release();
    }

    private static RecongnitionParam param(int type, String path, String ext) {
        RecongnitionParam param = new RecongnitionParam();
        param.setRecognitionType(type);
        param.setFilePath(path);
        param.setExt(ext);
        return param;
    }

    /**
     * Amplitude 8000 fits in a short. The index over the rate gives time in seconds, so at 16000
     * Hz index 16000 is one second.
     */
    private static short tone(double freq, int rate, int i) {
        return (short) (8000 * Math.sin(2 * Math.PI * freq * i / rate));
    }
}
