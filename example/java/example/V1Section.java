/*
 * Runs a V1 session against the loopback index and troops servers, with a LegacyMember named Bob
 * as the second member. RECORDER turns each callback into a short string such as "message 6" in
 * SEEN. await pumps the main looper until that exact string appears and removes one copy, so each
 * await consumes one event, and two awaits for the same string need two events. Every request or
 * Bob action is followed by an await, and a missing event throws instead of letting the run go on.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.GetTroopsListReq;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.MultiMessage;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.config.LocalServerConfig;
import stubs.legacy.IndexServer;
import stubs.legacy.LegacyMember;
import stubs.legacy.TroopsServer;

/**
 * A V1 session (VoiceParam version 1 -> LegacyVoiceService): init, login (register, auth and troops
 * info over HTTP, then the troop over TCP), mic up and down, a text, the member list, logout,
 * release; a second member (Bob) speaks and writes. Messages are built from JSON, as a page does.
 */
class V1Section {

    /**
     * A CopyOnWriteArrayList keeps adds from the callbacks and removes by await from conflicting,
     * whichever threads they run on.
     */
    private static final List<String> SEEN = new CopyOnWriteArrayList<>();

    private static final MessageCallback RECORDER = new MessageCallback() {
        public void onStatus(int status, Object info) { SEEN.add("status " + status); }
        public void onError(int code, Object info) { SEEN.add("error " + code); }
        public void onMessage(int id, Object message) { SEEN.add("message " + id); }
        public void onSend(boolean success, int id, Object message) { SEEN.add("send " + id); }
    };

    static void run() throws Exception {
        Example.print("--- V1 voice service ---");
        TroopsServer troops = new TroopsServer();
        // The index server is given the troops server, so the troops server must be created first.
        IndexServer index = new IndexServer(troops, Example.CONFIG);

        // the host's part: the user granted the microphone, which hears a 300 Hz tone (20 ms per read)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // A 300 Hz tone at 8000 samples per second with amplitude 5000. t carries across
                // reads, so the tone is continuous.
                for (int i = 0; i < size; i++, t++) buf[off + i] = (short) (5000 * Math.sin(2 * Math.PI * 300 * t / 8000));
                // size / 8 is the duration in milliseconds at 8000 samples per second, which paces
                // capture to real time.
                try { Thread.sleep(size / 8); } catch (InterruptedException ignored) { }
                return size;
            }
        });

        QuadaTraLib lib = QuadaTraLib.getInstance();
        lib.addMessageCallback(Example.PRINTER);
        lib.addMessageCallback(RECORDER);
        // LOCAL_ENV keeps the SDK on the loopback endpoints in CONFIG. The version is changed on
        // the built param before init reads it.
        VoiceParam param = VoiceParam.create().setEnv(LocalServerConfig.LOCAL_ENV).builder();
        param.setVersion(1);
        lib.init(app, "example-app", param);
        // Volume events are recorded per user, so a later await can wait for Bob's id
        // specifically.
        lib.setVolumeCallback((user, level) -> {
            Example.print("volume " + user + " " + level);
            SEEN.add("volume " + user);
        });
        await("status 2");

        lib.sendMessage(msg(Login.class, "{roomId:'lobby',userId:'ann',thirdUser:{uid:'u-ann',nickname:'Ann'}}"));
        await("message 2");

        LegacyMember bob = new LegacyMember("Bob");
        Example.print("Bob logs in: " + bob.login("lobby").getMsg());
        await("message 20");

        lib.sendMessage(msg(MicReq.class, "{micType:1}"));
        await("message 6");
        int heard = 0;
        // The first packet gets 5 s to arrive and later ones 300 ms, so the loop ends once packets
        // stop for 300 ms. The mic-down request goes out at the eighth packet, and packets still
        // arriving after it are counted too, so heard can exceed 8.
        while (bob.next(VoiceMessageNotify.class, heard == 0 ? 5000 : 300) != null) {
            heard++;
            if (heard == 8) {
                lib.sendMessage(msg(MicReq.class, "{micType:0}"));
            }
        }
        // Two further events with this id are awaited after the loop, in addition to the one after
        // mic up.
        await("message 6");
        await("message 6");
        Example.print("Bob heard " + heard + " voice packets of Ann");

        Example.print("Bob takes the mic: " + bob.micUp().getMsg());
        await("message 21");
        bob.speak(8);
        // The awaited string uses bob.getYunvaId(), which must match the user value the volume
        // callback adds to SEEN.
        await("volume " + bob.getYunvaId());

        lib.sendMessage(msg(MultiMessage.class, "{msgType:1,textMsg:'hello from Ann'}"));
        await("message 19");
        Example.print("Bob reads: " + bob.next(TextMessageNotify.class, 5000).getText());
        Example.print("Bob writes: " + bob.write("hi Ann").getMsg());
        await("message 18");

        lib.sendMessage(msg(GetTroopsListReq.class, "{}"));
        await("message 8");

        Example.print("Bob logs out: " + bob.logout().getMsg());
        await("message 24");
        lib.sendMessage(msg(Logout.class, "{}"));
        await("message 4");

        lib.release();
        // Callbacks are removed only after release, so events emitted during release still reach
        // both.
        lib.removeMessageCallback(RECORDER);
        lib.removeMessageCallback(Example.PRINTER);
        index.stop();
        troops.stop();
    }

    /**
     * jsonToObject is given the target class, and Class.cast then makes the result typed for
     * sendMessage.
     */
    private static <T extends BaseMessage> T msg(Class<T> type, String json) {
        return type.cast(DataJsonTranslation.jsonToObject(json, type));
    }

    /** Runs the main looper until the SDK reported this (e.g. "message 2"), and takes it off the list. */
    private static void await(String what) throws InterruptedException {
        // SEEN.remove returns true only when a matching entry existed, so the check and the
        // consume happen in one step. Events of other kinds stay in SEEN for later awaits.
        if (!Example.idleUntil(() -> SEEN.remove(what), 10000)) {
            throw new IllegalStateException("no " + what + " in time");
        }
    }
}
