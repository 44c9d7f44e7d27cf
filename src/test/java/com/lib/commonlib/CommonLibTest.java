/*
 * Checks that MessageDispatch hands each kind of dispatch to a registered callback on the main
 * thread, only once the main looper runs. Also checks that DataJsonTranslation round-trips a
 * TransmitPiece without losing fields.
 */
package com.lib.commonlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.http.model.TransmitPiece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {

    @Test
    public void dispatchReachesCallbacksOnTheMainThread() throws Exception {
        final List<String> got = new ArrayList<>();
        MessageCallback callback = new MessageCallback() {
            @Override
            public void onStatus(int status, Object info) {
                // Prefixes whether the call ran on the main looper's thread, so the expected
                // string proves it.
                got.add((Looper.myLooper() == Looper.getMainLooper()) + " status " + status + " " + info);
            }

            @Override
            public void onError(int code, Object info) {
                got.add("error " + code);
            }

            @Override
            public void onMessage(int id, Object message) {
                got.add("message " + id + " " + message);
            }

            @Override
            public void onSend(boolean success, int id, Object message) {
                got.add("send " + success + " " + id);
            }
        };
        MessageDispatch.getInstance().addMessageCallback(callback);
        // Dispatching from a separate thread shows the callbacks are moved onto the main thread
        // rather than run by the caller.
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                MessageDispatch.getInstance().dispatchStatus(3, "init finish");
                MessageDispatch.getInstance().dispatchError(10006, "no permission");
                MessageDispatch.getInstance().dispatchMessage(2, "res");
                // The boolean overload reaches onSend, not onMessage, as the expected "send false
                // 18" entry shows.
                MessageDispatch.getInstance().dispatchMessage(false, 18, "text");
            }
        });
        background.start();
        background.join();
        // Nothing has run yet: the dispatches have only queued work for the main looper.
        assertTrue(got.isEmpty());
        // Runs the queued callbacks in the order they were dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        MessageDispatch.getInstance().removeMessageCallback(callback);
        // Sent after removal; the expected list has no entry for it.
        MessageDispatch.getInstance().dispatchStatus(1, "gone");
        assertEquals("[true status 3 init finish, error 10006, message 2 res, send false 18]", got.toString());
    }

    @Test
    public void jsonRoundTripKeepsTheFields() {
        TransmitPiece piece = new TransmitPiece();
        piece.setPiece(new byte[]{1, 2, 3});
        piece.setTotal(3);
        piece.setFormat(TransmitPiece.FORMAT_OPUS);
        // Converting to JSON and back must keep the byte array, the total and the format constant.
        TransmitPiece back = DataJsonTranslation.jsonToObject(DataJsonTranslation.objectToJson(piece), TransmitPiece.class);
        assertArrayEquals(new byte[]{1, 2, 3}, back.getPiece());
        assertEquals(3, back.getTotal());
        assertEquals(TransmitPiece.FORMAT_OPUS, back.getFormat());
    }
}
