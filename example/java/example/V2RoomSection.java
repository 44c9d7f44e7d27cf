/*
 * Plays a V2 room as player1 through QuadaTraLib while a RoomMember joins as player2, both on a
 * RoomServer that is closed when the try block ends. The microphone input is a one-second 440 Hz
 * tone, written to a temp file whose path is handed over in a system property before init. The
 * progress callback records each status, message id and send id in seen, and each step waits with
 * idleUntil for its string. Entries are never removed and a timeout is not checked, so a missing
 * event only costs 5 s and the run goes on.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lib.commonlib.dispatch.MessageCallback;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.MicQueryList;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.config.LocalServerConfig;
import stubs.room.RoomMember;
import stubs.room.RoomServer;

/**
 * A V2 voice room (VoiceParam version 2) as a game plays it through QuadaTraLib, on the loopback room
 * server, with a second player in the room who speaks and writes.
 */
final class V2RoomSection {

    private V2RoomSection() {
    }

    static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the microphone: the native stand-in captures a 440 Hz tone (raw 16-bit mono PCM, 8 kHz)
        short[] tone = new short[8000];
        byte[] pcm = new byte[tone.length * 2];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            // Little-endian order puts the low byte first and the high byte second, so 8000
            // (0x1F40) becomes 0x40, 0x1F.
            pcm[2 * i] = (byte) tone[i];
            pcm[2 * i + 1] = (byte) (tone[i] >> 8);
        }
        File file = File.createTempFile("tone", ".pcm");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        // Set before init and before any capture starts. deleteOnExit keeps the file until the JVM
        // exits, so it stays there for the whole run.
        System.setProperty("smartvoice.record.file", file.getPath());
        // the user allowed the microphone when the host app asked
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        final List<String> seen = new CopyOnWriteArrayList<>();
        MessageCallback progress = new MessageCallback() {
            public void onStatus(int status, Object info) { seen.add("status " + status); }
            // Errors are not recorded, so a failing step shows only through PRINTER and through
            // its wait running out.
            public void onError(int code, Object info) { }
            public void onMessage(int id, Object message) { seen.add("message " + id); }
            public void onSend(boolean success, int id, Object message) { seen.add("send " + id); }
        };

        Example.print("--- V2 voice room ---");
        try (RoomServer server = new RoomServer(Example.CONFIG)) {
            QuadaTraLib lib = QuadaTraLib.getInstance();
            lib.addMessageCallback(Example.PRINTER);
            lib.addMessageCallback(progress);
            lib.init(app, "demoApp", VoiceParam.create().setEnv(LocalServerConfig.LOCAL_ENV).builder());
            Example.idleUntil(() -> seen.contains("status 3"), 5000);
            lib.setVolumeCallback((userId, level) -> Example.print("onVolumeLevel(" + userId + ", " + level + ")"));
            lib.setVolumeSizeCallback((userId, gain) -> Example.print("onVolumeSize(" + userId + ", " + gain + ")"));

            Login login = new Login();
            login.setAppId("demoApp");
            login.setRoomId("room1");
            login.setUserId("player1");
            // The login carries the same appId and room that player2 uses below, so both are in
            // room1 of demoApp.
            lib.sendMessage(login);
            Example.idleUntil(() -> seen.contains("message 2"), 5000);

            try (RoomMember player2 = new RoomMember(Example.CONFIG, "demoApp", "room1", "player2")) {
                player2.login();
                Example.idleUntil(() -> seen.contains("message 20"), 5000);

                MicReq micUp = new MicReq();
                micUp.setMicType((byte) 1);
                lib.sendMessage(micUp);
                Example.idleUntil(() -> seen.contains("message 6"), 5000);
                // Push and pull start only after the mic request's reply has been seen, and the
                // 300 ms idle gives the streams time before player2 speaks.
                lib.startPush();
                lib.startPull();
                Example.idleUntil(() -> false, 300);

                player2.speak(tone, 3);
                // player2 speaks once before and once after its volume is set to 0.5, so the two
                // passes can be compared in the printed volume callbacks.
                lib.adjustUserVolume("player2", 0.5f);
                player2.speak(tone, 3);
                Example.idleUntil(() -> false, 300);

                MultiMessage text = new MultiMessage();
                text.setMsgType((byte) 1);
                text.setTextMsg("hello from player1");
                lib.sendMessage(text);
                // player2 waits for a SendMessageReq with a non-zero msgType and skips other
                // messages, and a null result is printed as null.
                SendMessageReq heard = (SendMessageReq) player2.await(s -> s instanceof SendMessageReq
                        && ((SendMessageReq) s).getMsgType() != 0, 5000);
                Example.print("player2 read: " + (heard == null ? null : heard.getTextMsg()));
                player2.write("hi from player2");
                Example.idleUntil(() -> seen.contains("message 18"), 5000);

                lib.sendMessage(new MicQueryList());
                Example.idleUntil(() -> seen.contains("message 16"), 5000);

                player2.logout();
                Example.idleUntil(() -> seen.contains("message 21"), 5000);
            }

            Logout logout = new Logout();
            logout.setAppId("demoApp");
            logout.setRoomId("room1");
            logout.setUserId("player1");
            lib.sendMessage(logout);
            Example.idleUntil(() -> seen.contains("message 4"), 5000);
            lib.release();
            // The short idle lets callbacks posted during release run before progress is removed.
            Example.idleUntil(() -> false, 100);
            lib.removeMessageCallback(progress);
            Example.print("released");
        }
    }
}
