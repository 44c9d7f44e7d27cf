/*
 * Checks that initialising the V2 library with a default VoiceParam reports exactly one status, 3
 * with info "init finish", to a registered MessageCallback. The loop idles the main looper every
 * 10 ms for up to about 5 s and stops at the first status. Release and callback removal run before
 * the assertion, so the singleton is released even when it fails.
 */
package com.quadatra.voice.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.commonlib.dispatch.MessageCallback;
import com.quadatra.voice.lib.model.VoiceParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuadaTraLibInitTest {

    private final List<String> statuses = new ArrayList<>();

    private final MessageCallback callback = new MessageCallback() {
        @Override
        public void onStatus(int status, Object info) {
            // Stored as "status info", so the list prints as "[3 init finish]".
            statuses.add(status + " " + info);
        }

        @Override
        public void onError(int code, Object info) {
        }

        @Override
        public void onMessage(int id, Object message) {
        }

        @Override
        public void onSend(boolean ok, int id, Object message) {
        }
    };

    @Test
    public void initBuildsTheVoiceServiceAndReportsInitFinish() throws Exception {
        QuadaTraLib lib = QuadaTraLib.getInstance();
        lib.addMessageCallback(callback);
        lib.init(RuntimeEnvironment.getApplication(), "appId", VoiceParam.create().builder());
        // the service builds its parts on the background looper, then reports on the main one
        for (int i = 0; i < 500 && statuses.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        lib.release();
        lib.removeMessageCallback(callback);
        assertEquals("[3 init finish]", statuses.toString());
    }
}
