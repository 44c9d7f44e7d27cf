/*
 * STAND-IN (own code, loopback only): a plain stand-in of the vendor's voice file server that
 * com.quadatra.voice.lib.common.network.HttpServiceImpl talks to. It is not the real service and
 * recognises no language.
 *
 * POST /upload?...&fileId=F&dataIndex=I&finishFlag=E&len=L  stores piece I of file F (len must be the
 *      body's length); answers UploadResp JSON {result, msg, url}. After the last piece (E=1) url names
 *      GET /files/F.amr, which serves the pieces joined in index order.
 * POST /speech  body "appId=..&url=U&..": decodes the AMR-NB file U names (storage frames after the
 *      "#!AMR\n" header, through the smartvoice stand-in's decoder) and answers SpeechRecognitionResp
 *      JSON {result, msg, text}; text is the ASR stand-in's words of that audio (one note name per
 *      voiced stretch, from its pitch). A url naming no uploaded file gets result 1.
 * start(config) fills uploadUrl and speechUrl into the LocalServerConfig.
 */
package stubs.files;

import com.smart.audio.Apm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import stubs.asr.AsrServer;
import stubs.config.LocalServerConfig;

public class FileServer {
    /** Bytes of an AMR-NB storage frame (ToC byte included) by its frame type. */
    private static final int[] FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
    private static final int HEADER = 6; // "#!AMR\n"

    private final HttpServer server;
    private final Map<String, SortedMap<Integer, byte[]>> pieces = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private FileServer() throws IOException {
        System.loadLibrary("smartvoice");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/speech", this::speech);
        server.createContext("/files/", this::download);
        server.start();
    }

    public static FileServer start(LocalServerConfig config) throws IOException {
        FileServer s = new FileServer();
        config.uploadUrl = s.base() + "/upload";
        config.speechUrl = s.base() + "/speech";
        return s;
    }

    public String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String fileId = q.get("fileId");
        if (fileId == null || !String.valueOf(body.length).equals(q.get("len"))) {
            reply(ex, "{\"result\":1,\"msg\":\"fileId missing or len is not the body's length\"}");
            return;
        }
        SortedMap<Integer, byte[]> parts = pieces.computeIfAbsent(fileId, k -> new ConcurrentSkipListMap<>());
        parts.put(Integer.parseInt(q.get("dataIndex")), body);
        if (!"1".equals(q.get("finishFlag"))) {
            reply(ex, "{\"result\":0,\"msg\":\"piece stored\"}");
            return;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] part : parts.values()) {
            file.write(part);
        }
        pieces.remove(fileId);
        String path = "/files/" + fileId + ".amr";
        files.put(path, file.toByteArray());
        reply(ex, "{\"result\":0,\"msg\":\"ok\",\"url\":\"" + base() + path + "\"}");
    }

    private void download(HttpExchange ex) throws IOException {
        byte[] file = files.get(ex.getRequestURI().getPath());
        ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
        if (file != null) {
            ex.getResponseBody().write(file);
        }
        ex.close();
    }

    private void speech(HttpExchange ex) throws IOException {
        String url = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("url");
        byte[] file = url == null ? null : files.get(URI.create(url).getPath());
        if (file == null) {
            reply(ex, "{\"result\":1,\"msg\":\"no uploaded file at " + url + "\"}");
            return;
        }
        reply(ex, "{\"result\":0,\"msg\":\"ok\",\"text\":\"" + AsrServer.words(decode(file, HEADER), 8000) + "\"}");
    }

    /** The AMR-NB storage frames of amr from offset on, decoded to 16-bit little-endian PCM at 8 kHz. */
    public static byte[] decode(byte[] amr, int offset) {
        Apm apm = new Apm();
        long h = apm.AMRDecodeCreate();
        short[] pcm = new short[160];
        int[] len = new int[2];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = offset; i < amr.length; i += FRAME_BYTES[(amr[i] >> 3) & 0x0f]) {
            byte[] frame = new byte[FRAME_BYTES[(amr[i] >> 3) & 0x0f]];
            System.arraycopy(amr, i, frame, 0, Math.min(frame.length, amr.length - i));
            apm.AMRDecodeRun(h, frame, pcm, len);
            for (int k = 0; k < len[1]; k++) {
                out.write(pcm[k]);
                out.write(pcm[k] >> 8);
            }
        }
        apm.AMRDecodeClose(h);
        return out.toByteArray();
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
