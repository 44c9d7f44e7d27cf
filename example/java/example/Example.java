/*
 * Runs one JUnit test under Robolectric that points the SDK's server configuration at a shared
 * LocalServerConfig and then runs each section in a fixed sequence. The sections share CONFIG, the
 * print helper, the PRINTER callback and idleUntil. idleUntil pumps the main looper so that SDK
 * callbacks posted there actually run on the test thread while a section waits.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.config.ServerConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubs.config.LocalServerConfig;

/**
 * The start: plays the host's part under Robolectric. It starts the stand-in servers on loopback,
 * points the SDK at them and drives the SDK through its own entry classes as a game does, printing
 * every callback. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The endpoints of the stand-ins; each section's servers fill in theirs. */
    static final LocalServerConfig CONFIG = new LocalServerConfig();

    @Test
    public void run() throws Exception {
        // The delegate is set before any section runs, so every later SDK init resolves its
        // endpoints through the same CONFIG object.
        ServerConfigManager.getInstance().setDelegate(CONFIG);
        V2RoomSection.run();
        V1Section.run();
        VoiceFileSection.run();
        SpeechSection.run();
        UnitySection.run();
        WebViewSection.run();
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Prints every SDK callback. */
    static final MessageCallback PRINTER = new MessageCallback() {
        @Override
        public void onStatus(int status, Object info) {
            print("onStatus(" + status + ", " + info + ")");
        }

        @Override
        public void onError(int code, Object info) {
            print("onError(" + code + ", " + info + ")");
        }

        @Override
        public void onMessage(int id, Object message) {
            // Messages and sent payloads are rendered as JSON through DataJsonTranslation so the
            // printed line shows their fields, while status and error info are concatenated as
            // plain strings.
            print("onMessage(" + id + ", " + DataJsonTranslation.objectToJson(message) + ")");
        }

        @Override
        public void onSend(boolean success, int id, Object message) {
            print("onSend(" + success + ", " + id + ", " + DataJsonTranslation.objectToJson(message) + ")");
        }
    };

    /** Runs the main looper, where the SDK delivers its callbacks, until the condition holds or the time is up. */
    static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling comes before the check, so a condition made true by pending callbacks returns
            // at once. The looper is idled at least once even when millis is zero or negative.
            // With millis 200 and a condition that stays false, the loop idles about every 10 ms
            // and returns false after roughly 200 ms, which the sections use as a plain pause.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
