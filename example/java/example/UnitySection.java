/*
 * Plays a game's call sequence against ChatManageUnity3dExtension. It first calls without servers
 * and without an appId, then with the loopback room and file servers running and a RoomMember as a
 * second player. Most steps go through call, which notes the size of UnityPlayer.SENT, runs the
 * action and pumps the main looper until an entry with the expected method name appears past that
 * mark. quiet only counts the entries a step produced. One shared sample counter feeds the
 * microphone and also tells the recording step when enough audio has passed. The paths and URLs
 * used for playback are cut out of the JSON returned by earlier steps.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.quadatra.udprealtime.u3d.api.ChatManageUnity3dExtension;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import stubs.config.LocalServerConfig;
import stubs.files.AmrTrack;
import stubs.files.FileServer;
import stubs.room.RoomMember;
import stubs.room.RoomServer;

/**
 * The Unity bridge: plays the Unity game's part, calling ChatManageUnity3dExtension.Instance() in a
 * game's order, on the loopback room and file servers, with another player in the room. Every
 * result comes back through the UnityPlayer stand-in, which prints each UnitySendMessage.
 */
final class UnitySection {

    private UnitySection() {
    }

    /** Does what Unity does, then waits until Unity gets that method back and returns its message. */
    private static String call(String method, Action action) throws Exception {
        // Entries before from belong to earlier steps, so a repeated method name such as
        // onSDKInitDidFinish is matched only when it is new.
        int from = UnityPlayer.SENT.size();
        action.run();
        // A one-element array lets the lambda hand the matched message out. It stays null if
        // nothing arrives within 10 s, and then the caller gets null.
        String[] hit = new String[1];
        Example.idleUntil(() -> {
            for (int i = from; i < UnityPlayer.SENT.size(); i++) {
                // Index 1 of each SENT entry is compared with the method name, and index 2 is
                // returned as the message.
                if (UnityPlayer.SENT.get(i)[1].equals(method)) {
                    hit[0] = UnityPlayer.SENT.get(i)[2];
                    return true;
                }
            }
            return false;
        }, 10000);
        return hit[0];
    }

    /** Does what Unity does, waits a little and prints how many messages Unity got meanwhile. */
    private static void quiet(String what, Action action) throws Exception {
        // The first pause lets messages from the previous step land before the mark is taken, so
        // they are not counted against this action.
        Example.idleUntil(() -> false, 200);
        int from = UnityPlayer.SENT.size();
        action.run();
        Example.idleUntil(() -> false, 300);
        Example.print(what + ": Unity got " + (UnityPlayer.SENT.size() - from) + " messages");
    }

    private interface Action {
        void run() throws Exception;
    }

    static void run() throws Exception {
        Example.print("--- Unity bridge ---");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        ChatManageUnity3dExtension unity = ChatManageUnity3dExtension.Instance();
        // the microphone: a 110 Hz hum (a low voice) for 2.5 s, then silence, in real time
        int[] samples = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, samples[0]++) {
                    // 20000 samples at 8000 Hz is the 2.5 s of tone, and every later sample is 0.
                    buf[off + i] = (short) (samples[0] < 20000 ? 8000 * Math.sin(2 * Math.PI * 110 * samples[0] / 8000.0) : 0);
                }
                try {
                    // Sleeping size / 8000 seconds paces reads to real time, so 160 samples take
                    // 20 ms and the sample count tracks elapsed recording time.
                    Thread.sleep(1000L * size / 8000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // what the other player says: a 440 Hz tone
        short[] tone = new short[8000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }

        unity.SetGameObjectName("VoiceChat");
        // Denying first lets MyRequetPermission report the denied state and leaves a permission
        // request on the shadow activity to print. Granting afterwards shows the allowed answer.
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Example.print("MyRequetPermission() = " + unity.MyRequetPermission() + ", the game asked for "
                + shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Example.print("the player allowed it: MyRequetPermission() = " + unity.MyRequetPermission());

        // If this init, with an empty appId and no game object name, throws NullPointerException,
        // the exception is printed and the run continues.
        try {
            unity.ChatSDKInit(LocalServerConfig.LOCAL_ENV, "", 1);
        } catch (NullPointerException e) {
            Example.print("ChatSDKInit without an appId: " + e);
        }
        // This login runs with no servers up, and the step waits for a new onSDKInitDidFinish
        // entry rather than a login response.
        call("onSDKInitDidFinish", () -> unity.ChatSDKLogin("unity1", "room1"));

        try (RoomServer room = new RoomServer(Example.CONFIG)) {
            // The file server is outside the try-with-resources, so it is stopped by hand at the
            // end of the block.
            FileServer files = FileServer.start(Example.CONFIG);
            // env 0 and 1 would pick the vendor's servers; 2 keeps the loopback stand-ins
            call("onSDKInitDidFinish", () -> unity.ChatSDKInit(LocalServerConfig.LOCAL_ENV, "unityApp", 1, "VoiceChat"));
            call("onLoginResp", () -> unity.ChatSDKLogin("unity1", "room1"));

            try (RoomMember player2 = new RoomMember(Example.CONFIG, "unityApp", "room1", "player2")) {
                call("onLoginNotify", player2::login);
                call("onChatMicResp", () -> unity.ChatMic(true));
                call("onTextMessageNotify", () -> player2.speak(tone, 3));
                // With playback paused, quiet only prints how many messages arrived and checks no
                // particular count.
                quiet("setPausePlayRealAudio(true), player2 speaks", () -> {
                    unity.setPausePlayRealAudio(true);
                    player2.speak(tone, 3);
                });
                call("onTextMessageNotify", () -> {
                    unity.setPausePlayRealAudio(false);
                    player2.speak(tone, 3);
                });
                quiet("stopPull(player2), player2 speaks", () -> {
                    unity.stopPull("player2");
                    player2.speak(tone, 3);
                });
                call("onTextMessageNotify", () -> {
                    unity.startPull("player2");
                    player2.speak(tone, 3);
                });
                call("onChatMicResp", () -> unity.ChatMic(false));

                call("onSendTextMessageResp", () -> unity.sendMessage("hello from unity1", null, 1, "e2"));
                call("onTextMessageNotify", () -> player2.write("hi from player2"));
                call("onMicQueryListResp", unity::micQueryList);
                call("onLogoutNotify", player2::logout);
            }

            String[] recognized = {null};
            // Recording runs inside call, so the outer mark for onRecordCompleteNotify is taken
            // before startRecord, and the nested call for onRecognizeResp takes its own later
            // mark. 28000 samples at 8000 Hz is 3.5 s, past the 2.5 s tone, so the recording holds
            // the tone and some silence.
            String done = call("onRecordCompleteNotify", () -> {
                unity.startRecord(2, true, "ext1");
                Example.idleUntil(() -> samples[0] > 28000, 10000);
                Example.print("isRecording() = " + unity.isRecording() + "; stopRecord()");
                recognized[0] = call("onRecognizeResp", unity::stopRecord);
            });
            // Both values are cut out of the JSON text by a greedy regex, and a message without
            // the key passes through replaceAll unchanged.
            String path = done.replaceAll(".*\"filePath\":\"([^\"]*)\".*", "$1");
            String url = recognized[0].replaceAll(".*\"voiceUrl\":\"([^\"]*)\".*", "$1");
            byte[] amr = Files.readAllBytes(new File(path).toPath());
            // AmrTrack.describe is given the recorded bytes for this path before playback of that
            // path starts.
            AmrTrack.describe(path, amr);
            call("onPlayAudioCompleteNotify", () -> unity.startPlayVoice(path));
            // Unity reaches the package-private startPlayVoiceByUrl through JNI, which ignores Java access
            AmrTrack.describe(new File(path).getParent() + url.substring(url.lastIndexOf('/')), amr);
            Method byUrl = ChatManageUnity3dExtension.class.getDeclaredMethod("startPlayVoiceByUrl", String.class);
            byUrl.setAccessible(true);
            call("onPlayAudioCompleteNotify", () -> byUrl.invoke(unity, url));
            // Playback is started and stopped with no wait between, to show isPlaying before and
            // after stopPlayVoice.
            unity.startPlayVoice(path);
            Example.print("isPlaying() = " + unity.isPlaying() + "; stopPlayVoice()");
            unity.stopPlayVoice();
            Example.print("isPlaying() = " + unity.isPlaying());

            call("onLogoutResp", unity::logout);
            // Release comes after logout, and the short idle lets callbacks posted during release
            // run before the file server stops.
            unity.Release();
            Example.idleUntil(() -> false, 200);
            files.stop();
        }
        Example.print("released");
    }
}
