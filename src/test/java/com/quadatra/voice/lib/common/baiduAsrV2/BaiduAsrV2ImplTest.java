/*
 * Tests the streaming recognizer against a local AsrServer built with appid 7 and key "key".
 * Pieces of generated PCM are sent one call at a time, the last one flagged with isEnd 1, and
 * results and errors reach one callback that feeds a queue, which the tests poll with timeouts.
 * Further tests cover a rejected key, a silent down link, a failed connect, and ByteParser
 * rebuilding length-prefixed packs split across reads.
 */
package com.quadatra.voice.lib.common.baiduAsrV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lib.commonlib.http.HttpRequestCallback;
import com.quadatra.voice.lib.common.baidu.AsrResult;
import com.quadatra.voice.lib.common.baidu.Config;
import com.quadatra.voice.lib.http.model.TransmitPiece;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.asr.AsrServer;

@RunWith(RobolectricTestRunner.class)
public class BaiduAsrV2ImplTest {
    private final AsrServer server;
    /**
     * Holds both AsrResult and Exception; each test casts what it polls, so the wrong kind fails
     * with ClassCastException, and a timeout gives null.
     */
    private final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private final HttpRequestCallback<AsrResult> callback = new HttpRequestCallback<AsrResult>() {
        @Override
        public void onResult(AsrResult result) {
            got.add(result);
        }

        @Override
        public void onError(Exception e) {
            got.add(e);
        }
    };

    public BaiduAsrV2ImplTest() throws Exception {
        // JUnit makes a new instance per test, so each test gets its own server, stopped in
        // tearDown.
        server = new AsrServer(7, "key");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Config config(String apikey) {
        Config config = new Config();
        config.setAppid(7);
        config.setApikey(apikey);
        return config;
    }

    /** 16 kHz PCM16 LE: a tone of hz for ms, or silence when hz is 0. */
    private static byte[] tone(double hz, int ms) {
        // At 16 kHz there are 16 samples per ms of two bytes each: 300 ms gives 4800 samples in
        // 9600 bytes. hz 0 makes every sine 0, which is silence.
        ByteBuffer b = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < ms * 16; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000)));
        }
        return b.array();
    }

    private static TransmitPiece piece(int total, byte[] pcm, int isEnd) {
        TransmitPiece piece = new TransmitPiece();
        // The tests pass the piece's index as total: 0, 1, 2.
        piece.setTotal(total);
        piece.setPiece(pcm);
        piece.setIsEnd(isEnd);
        return piece;
    }

    @Test
    public void streamedPiecesGiveTheWordsOfTheAudio() throws Exception {
        BaiduAsrV2Impl asr = new BaiduAsrV2Impl();
        // A 200 ms gap keeps both tones in one result whose single word is "A4 C5".
        asr.sendDataAndEndPack(piece(0, tone(440, 300), 0), server.getUrl(), config("key"), callback);
        asr.sendDataAndEndPack(piece(1, tone(0, 200), 0), server.getUrl(), config("key"), callback);
        asr.sendDataAndEndPack(piece(2, tone(523.25, 300), 1), server.getUrl(), config("key"), callback);

        AsrResult result = (AsrResult) got.poll(10, TimeUnit.SECONDS);
        assertEquals("0", result.getErr_no());
        assertArrayEquals(new String[]{"A4 C5"}, result.getResult().getWord());
    }

    @Test
    public void everySentenceOfTheLastReadGivesItsResult() throws Exception {
        BaiduAsrV2Impl asr = new BaiduAsrV2Impl();
        asr.sendDataAndEndPack(piece(0, tone(440, 300), 0), server.getUrl(), config("key"), callback);
        // A 1200 ms gap instead splits the audio into two results, delivered in order.
        asr.sendDataAndEndPack(piece(1, tone(0, 1200), 0), server.getUrl(), config("key"), callback);
        asr.sendDataAndEndPack(piece(2, tone(523.25, 300), 1), server.getUrl(), config("key"), callback);

        // the stand-in sends both sentences' results in one write
        assertArrayEquals(new String[]{"A4"}, ((AsrResult) got.poll(10, TimeUnit.SECONDS)).getResult().getWord());
        assertArrayEquals(new String[]{"C5"}, ((AsrResult) got.poll(10, TimeUnit.SECONDS)).getResult().getWord());
    }

    @Test
    public void serverErrorGivesItsErrNo() throws Exception {
        BaiduAsrV2Impl asr = new BaiduAsrV2Impl();
        // A wrong apikey arrives through onResult with ERR_AUTH as err_no, not through onError.
        asr.sendDataAndEndPack(piece(0, tone(440, 100), 0), server.getUrl(), config("wrong"), callback);

        AsrResult result = (AsrResult) got.poll(10, TimeUnit.SECONDS);
        assertEquals(String.valueOf(AsrServer.ERR_AUTH), result.getErr_no());
        assertNotNull(result.getErr_msg());
        asr.cancerAsr();
    }

    @Test
    public void silentDownLinkTimesOutToOnError() throws Exception {
        BaiduAsrV2Impl asr = new BaiduAsrV2Impl();
        // Only a non-final piece is sent, so the wait of up to 20 s leaves room for the 10 s read
        // timeout.
        asr.sendDataAndEndPack(piece(0, tone(440, 100), 0), server.getUrl(), config("key"), callback);

        // the stand-in answers nothing more until the last piece; the down link's read timeout is 10 s
        assertTrue(got.poll(20, TimeUnit.SECONDS) instanceof Exception);
        asr.cancerAsr();
    }

    @Test
    public void lastPieceAfterAFailedConnectGoesToOnError() throws Exception {
        String url;
        // The port is bound and then closed when the try ends, so nothing listens on it and the
        // connect fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/open_asr/";
        }
        BaiduAsrV2Impl asr = new BaiduAsrV2Impl();
        asr.sendDataAndEndPack(piece(0, tone(440, 100), 1), url, config("key"), callback);

        assertTrue(got.poll(10, TimeUnit.SECONDS) instanceof Exception);
    }

    @Test
    public void packsSplitInsideTheLengthPrefixAreRebuilt() throws Exception {
        byte[] stream = new byte[16];
        // Two packs, each a 4-byte little-endian length and then its body: 4 + 2 + 4 + 6 = 16
        // bytes.
        ByteBuffer.wrap(stream).order(ByteOrder.LITTLE_ENDIAN).putInt(2).put(new byte[]{1, 2}).putInt(6).put(new byte[]{3, 4, 5, 6, 7, 8});
        byte[] read = new byte[2048];
        ByteParser parser = new ByteParser();
        // the first read ends two bytes into the second pack's length
        System.arraycopy(stream, 0, read, 0, 8);
        // The first 8 bytes hold all of the first pack and two bytes of the second length, so one
        // pack comes out and two bytes are kept.
        assertEquals(1, parser.readAll(read, 0, 8).size());
        System.arraycopy(stream, 8, read, 0, 8);
        // The same buffer is overwritten from offset 0, so the parser must have kept its own copy
        // of the two leftover bytes.
        assertArrayEquals(new byte[]{3, 4, 5, 6, 7, 8}, parser.readAll(read, 0, 8).get(0));
    }
}
