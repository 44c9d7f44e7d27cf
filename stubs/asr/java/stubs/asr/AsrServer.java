/*
 * STAND-IN (own code, loopback only): a plain stand-in of the cloud streaming speech recogniser
 * that com.quadatra.voice.lib.common.baiduAsrV2.BaiduAsrV2Impl talks to. It is not the real
 * service and recognises no language.
 *
 * POST <getUrl()>up?id=X   chunked body of frames (4-byte little-endian length + StreamApi.APIRequest):
 *                          PARAM (checked against the appid/apikey given here), DATA (16-bit PCM), LAST, CANCEL.
 * POST <getUrl()>down?id=X the answer stream for the same id, frames of StreamApi.APIResponse:
 *                          HEART after PARAM, MIDDLE after each DATA, after LAST one RES per sentence
 *                          (a second or more of silence ends one) and LAST, or one LAST with err_no/err_msg
 *                          on an error. The answers to one request frame go out in one write.
 * The words are computed from the audio received: one word per voiced stretch (20 ms frames above an
 * energy floor), the note name (e.g. "A4") nearest to its zero-crossing pitch.
 */
package stubs.asr;

import com.quadatra.voice.lib.common.baiduAsrV2.StreamApi;
import com.quadatra.voice.lib.common.baiduAsrV2.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class AsrServer {
    public static final int ERR_AUTH = 3001;
    public static final int ERR_NO_PARAM = 3002;
    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final long ENERGY_FLOOR = 500L * 500L;

    private final String appid;
    private final String apikey;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, BlockingQueue<List<StreamApi.APIResponse>>> answers = new ConcurrentHashMap<>();

    public AsrServer(int appid, String apikey) throws IOException {
        this.appid = String.valueOf(appid);
        this.apikey = apikey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/open_asr/up", this::up);
        server.createContext("/open_asr/down", this::down);
        server.setExecutor(executor);
        server.start();
    }

    /** The base url the client takes (BaiduAsrV2Impl.sendDataAndEndPack's url). */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/open_asr/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The up and down links of one request meet at the answer queue of their id. */
    private BlockingQueue<List<StreamApi.APIResponse>> queue(String id) {
        return answers.computeIfAbsent(id, k -> new LinkedBlockingQueue<>());
    }

    private static StreamApi.APIResponse answer(StreamApi.APIRespType type, String id, String words) {
        StreamApi.APIResponse.Builder b = StreamApi.APIResponse.newBuilder().setType(type).setId(id);
        if (words != null) {
            b.setErrNo(0).setResult(StreamApi.ASRResult.newBuilder().addWord(words));
        }
        return b.build();
    }

    private static StreamApi.APIResponse error(String id, int errNo, String msg) {
        return StreamApi.APIResponse.newBuilder().setType(StreamApi.APIRespType.API_RESP_TYPE_LAST)
                .setId(id).setErrNo(errNo).setErrMsg(msg).build();
    }

    private void up(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getQuery().substring("id=".length());
        BlockingQueue<List<StreamApi.APIResponse>> out = queue(id);
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        StreamApi.ApiParam param = null;
        boolean done = false; // after LAST, CANCEL or an error the rest of the body is only drained
        byte[] len = new byte[4];
        while (true) {
            try {
                in.readFully(len);
            } catch (EOFException e) {
                break;
            }
            byte[] frame = new byte[Util.bytesToInt(len)];
            in.readFully(frame);
            StreamApi.APIRequest request = StreamApi.APIRequest.parseFrom(frame);
            if (done) {
                continue;
            }
            switch (request.getApiReqType()) {
                case API_REQ_TYPE_PARAM:
                    param = request.getParam();
                    if (!appid.equals(param.getAppid()) || !apikey.equals(param.getApikey())) {
                        out.add(List.of(error(id, ERR_AUTH, "appid or apikey not accepted")));
                        done = true;
                    } else {
                        out.add(List.of(answer(StreamApi.APIRespType.API_RESP_TYPE_HEART, id, null)));
                    }
                    break;
                case API_REQ_TYPE_DATA:
                    if (param == null) {
                        out.add(List.of(error(id, ERR_NO_PARAM, "audio before the parameter pack")));
                        done = true;
                        break;
                    }
                    pcm.write(request.getData().getPostData().toByteArray());
                    out.add(List.of(answer(StreamApi.APIRespType.API_RESP_TYPE_MIDDLE, id, words(pcm.toByteArray(), param.getSampleRate()))));
                    break;
                case API_REQ_TYPE_LAST:
                    List<StreamApi.APIResponse> end = new ArrayList<>();
                    if (param != null) {
                        for (byte[] sentence : sentences(pcm.toByteArray(), param.getSampleRate())) {
                            end.add(answer(StreamApi.APIRespType.API_RESP_TYPE_RES, id, words(sentence, param.getSampleRate())));
                        }
                    }
                    end.add(answer(StreamApi.APIRespType.API_RESP_TYPE_LAST, id, null));
                    out.add(end);
                    done = true;
                    break;
                default:
                    out.add(List.of(answer(StreamApi.APIRespType.API_RESP_TYPE_LAST, id, null)));
                    done = true;
            }
        }
        byte[] reply = ("{\"id\":\"" + id + "\",\"audio_bytes\":" + pcm.size() + "}").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private void down(HttpExchange exchange) throws IOException {
        BlockingQueue<List<StreamApi.APIResponse>> in = queue(exchange.getRequestURI().getQuery().substring("id=".length()));
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            StreamApi.APIResponse r = null;
            do {
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                for (StreamApi.APIResponse each : in.take()) {
                    r = each;
                    byte[] b = r.toByteArray();
                    frames.write(Util.intToBytes(b.length));
                    frames.write(b);
                }
                out.write(frames.toByteArray());
                out.flush();
            } while (r.getType() != StreamApi.APIRespType.API_RESP_TYPE_LAST);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            answers.values().remove(in);
            exchange.close();
        }
    }

    /** The PCM cut before each voiced frame that follows voice and a second or more of silence. */
    private static List<byte[]> sentences(byte[] pcm, int rate) {
        ShortBuffer s = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int frame = rate / 50, frames = s.limit() / frame, start = 0, silent = 0;
        boolean voice = false;
        List<byte[]> sentences = new ArrayList<>();
        for (int f = 0; f < frames; f++) {
            long energy = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) {
                energy += s.get(i) * s.get(i);
            }
            if (energy / frame <= ENERGY_FLOOR) {
                silent++;
                continue;
            }
            if (voice && silent >= 50) {
                sentences.add(Arrays.copyOfRange(pcm, start * 2, f * frame * 2));
                start = f * frame;
            }
            voice = true;
            silent = 0;
        }
        sentences.add(Arrays.copyOfRange(pcm, start * 2, pcm.length));
        return sentences;
    }

    /** One note name per voiced stretch of the 16-bit little-endian PCM, joined by spaces. */
    public static String words(byte[] pcm, int rate) {
        ShortBuffer s = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int frame = rate / 50, frames = s.limit() / frame, voiced = 0, crossings = 0;
        List<String> words = new ArrayList<>();
        for (int f = 0; f <= frames; f++) {
            long energy = 0;
            for (int i = f * frame; f < frames && i < (f + 1) * frame; i++) {
                energy += s.get(i) * s.get(i);
            }
            if (f < frames && energy / frame > ENERGY_FLOOR) {
                for (int i = Math.max(1, f * frame); i < (f + 1) * frame; i++) {
                    if ((s.get(i - 1) < 0) != (s.get(i) < 0)) {
                        crossings++;
                    }
                }
                voiced += frame;
            } else if (voiced > 0) {
                int midi = (int) Math.round(69 + 12 * Math.log(crossings * (double) rate / 2 / voiced / 440) / Math.log(2));
                words.add(NOTES[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1));
                voiced = crossings = 0;
            }
        }
        return String.join(" ", words);
    }
}
