/*
 * Records a voice file through the VoiceFileService, waits for the record callback to hand back a
 * VoiceFileInfo, then plays that file from its local path and, if it has a URL, by URL. Static
 * state is shared between the microphone source, the callbacks and run. samples counts microphone
 * samples, done is the flag every wait polls and each callback sets, info holds the recording
 * result, and volumes and maxLevel summarise onVolume calls until the next finish prints them.
 * play resets done and the volume counters before each playback, so each wait sees only its own
 * finish or error.
 */
package example;

import android.app.Application;

import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.interfaces.VoiceFileService;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;

import stubs.config.LocalServerConfig;
import stubs.files.AmrTrack;
import stubs.files.FileServer;

/**
 * Voice files through QuadaTraLib.getVoiceFileService(): records a short voice file from the
 * microphone, has it uploaded and recognised (mode 3, with the gender), plays it back, then plays it
 * by its URL (downloaded into the cache first).
 */
class VoiceFileSection {
    private static final int RATE = 8000;
    /**
     * These are volatile so the polling loops in run see writes made by the audio source and the
     * callbacks.
     */
    private static volatile int samples;
    private static volatile boolean done;
    private static volatile VoiceFileInfo info;
    private static int volumes;
    private static int maxLevel;

    /** The host's microphone: a 110 Hz hum (A2, a low voice) for 2.5 s, a pause, 220 Hz (A3) for 0.7 s, then silence. */
    private static short sample(int i) {
        double t = i / (double) RATE;
        // Under 2.5 s the frequency is 110 Hz, from 2.8 s up to 3.5 s it is 220 Hz, and otherwise
        // it is 0, which makes sin 0 and so silence. Time comes from the absolute index, so i =
        // 22400 is t = 2.8 s.
        double freq = t < 2.5 ? 110 : t >= 2.8 && t < 3.5 ? 220 : 0;
        return (short) (8000 * Math.sin(2 * Math.PI * freq * t));
    }

    static void run() throws Exception {
        Example.print("--- voice files ---");
        FileServer server = FileServer.start(Example.CONFIG);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buf[off + i] = sample(samples++);
                }
                try {
                    Thread.sleep(1000L * size / RATE); // in real time
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        final boolean[] initDone = {false};
        MessageCallback initFinish = new MessageCallback() {
            // initDone latches on the first status 3 and stays true, since |= never clears it.
            public void onStatus(int status, Object o) { initDone[0] |= status == 3; }
            public void onError(int code, Object o) { }
            public void onMessage(int id, Object o) { }
            public void onSend(boolean ok, int id, Object o) { }
        };
        Application app = RuntimeEnvironment.getApplication();
        QuadaTraLib lib = QuadaTraLib.getInstance();
        lib.addMessageCallback(Example.PRINTER);
        lib.addMessageCallback(initFinish);
        lib.init(app, "example-app", VoiceParam.create().setEnv(LocalServerConfig.LOCAL_ENV).builder());
        Example.idleUntil(() -> initDone[0], 10000);
        // The service is fetched only after init reported status 3 or the 10 s wait ran out.
        VoiceFileService files = lib.getVoiceFileService();

        Example.print("startVoiceRecord(mode 3, gender flag)");
        files.startVoiceRecord(RecordParam.create().setMode(3).setGenderRecognitionFlag(true).setExt1("ext").builder(), RECORD);
        // 4 * RATE is 32000 samples, 4 s of real-time input. That covers both tones and 0.5 s of
        // silence before the stop.
        Example.idleUntil(() -> samples > 4 * RATE, 10000);
        Example.print("isRecording() = " + files.isRecording() + "; stopVoiceRecord()");
        files.stopVoiceRecord();
        Example.idleUntil(() -> done, 10000);

        // info stays null when recording ended in onError, so playback is skipped and the run goes
        // straight to release.
        if (info != null) {
            byte[] amr = Files.readAllBytes(new File(info.getFilePath()).toPath());
            AmrTrack.describe(info.getFilePath(), amr);
            Example.print("startPlayVoice(" + info.getFilePath() + ")");
            play(() -> files.startPlayVoice(info.getFilePath(), PLAY));
            if (info.getUrl() != null) {
                // The local name is the recording's folder plus the URL's last segment with its
                // slash, so a URL ending in /abc.amr maps to that folder's abc.amr.
                String local = new File(info.getFilePath()).getParent() + info.getUrl().substring(info.getUrl().lastIndexOf('/'));
                AmrTrack.describe(local, amr);
                Example.print("startPlayVoiceByUrl(" + info.getUrl() + ") -> " + local);
                // PLAY is reused here, and play has already reset done and the counters.
                play(() -> files.startPlayVoiceByUrl(info.getUrl(), null, PLAY));
            }
        }
        lib.release();
        Example.idleUntil(() -> false, 200);
        lib.removeMessageCallback(initFinish);
        lib.removeMessageCallback(Example.PRINTER);
        server.stop();
    }

    /**
     * done is cleared before start runs, so a callback fired inside start still ends the wait.
     */
    private static void play(Runnable start) throws InterruptedException {
        done = false;
        volumes = maxLevel = 0;
        start.run();
        Example.idleUntil(() -> done, 10000);
        Example.print("isPlaying() = " + QuadaTraLib.getInstance().getVoiceFileService().isPlaying());
    }

    private static void volume(int level) {
        volumes++;
        // maxLevel keeps the highest level seen since the last reset in play.
        maxLevel = Math.max(maxLevel, level);
    }

    private static final RecordCallback RECORD = new RecordCallback() {
        public void onStart(RecordParam p) { Example.print("record onStart(" + DataJsonTranslation.objectToJson(p) + ")"); }
        public void onVolume(int level, float avgPower) { volume(level); }
        public void onFinish(VoiceFileInfo i) {
            Example.print("record onVolume x " + volumes + " (highest level " + maxLevel + ")");
            Example.print("record onFinish(" + DataJsonTranslation.objectToJson(i) + ")");
            info = i;
            done = true;
        }
        public void onError(int code, String msg, RecordParam p) {
            Example.print("record onError(" + code + ", " + msg + ")");
            // Errors also set done so the waits end early, but they leave info as it was.
            done = true;
        }
    };

    private static final PlayCallback PLAY = new PlayCallback() {
        public void onStart() { Example.print("play onStart()"); }
        public void onVolume(int level, float avgPower) { volume(level); }
        public void onFinish() {
            Example.print("play onVolume x " + volumes + " (highest level " + maxLevel + ")");
            Example.print("play onFinish()");
            done = true;
        }
        public void onError(int code, String msg) {
            Example.print("play onError(" + code + ", " + msg + ")");
            done = true;
        }
    };
}
