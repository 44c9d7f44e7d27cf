/*
 * STAND-IN (own code, loopback only): a plain stand-in of the vendor's V1 index server, the HTTP
 * side that com.quadatra.voice.lib.bridge.TlvHttpSender POSTs to (getIndexUrl()). It is not the real
 * server. Requests carry the headers appId, moduleId, msgCode, msgId and flag and a TLV v1 body
 * (no header); replies carry moduleId, msgCode and the request's msgId and a TLV v1 body.
 *   RegisterReq (8192/1)        -> RegisterResp: a new yunva id and password (result 1 while
 *                                  registering is closed, see registerOpen)
 *   AuthReq (8192/3)            -> AuthResp: result 0 when the id and password match, else 2
 *   GetTroopsInfoReq (45824/1)  -> GetTroopsInfoResp: troopsId = the room asked for (seq), the
 *                                  TroopsServer's token for it, host (see host) and its port
 * Starting fills the indexUrl of the given LocalServerConfig.
 */
package stubs.legacy;

import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import stubs.config.LocalServerConfig;

public class IndexServer {

    /** While false, registering is refused (result 1). */
    public volatile boolean registerOpen = true;
    /** The address handed out with troops info. */
    public volatile String host = "127.0.0.1";

    private final HttpServer server;
    private final TroopsServer troops;
    private final AtomicLong nextYunvaId = new AtomicLong(100001);
    private final Map<Long, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> received = new ConcurrentHashMap<>();

    public IndexServer(TroopsServer troops, LocalServerConfig config) throws IOException {
        this.troops = troops;
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index", this::handle);
        server.start();
        config.indexUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/index";
    }

    /** How many requests of this class (simple name, e.g. "RegisterReq") arrived. */
    public int count(String request) {
        AtomicInteger n = received.get(request);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        TlvSignal request = null;
        try {
            request = TlvManagerV1.getInstance().decode(Integer.parseInt(headers.getFirst("moduleId")),
                    Integer.parseInt(headers.getFirst("msgCode")), readAll(exchange.getRequestBody()));
        } catch (RuntimeException e) {
            // missing or bad routing headers
        }
        TlvSignal reply = request == null || headers.getFirst("appId") == null ? null : answer(request);
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        received.computeIfAbsent(request.getClass().getSimpleName(), k -> new AtomicInteger()).incrementAndGet();
        TlvMsg codes = reply.getClass().getAnnotation(TlvMsg.class);
        byte[] body = TlvManagerV1.getInstance().encodeTlvSignalBody(reply);
        exchange.getResponseHeaders().add("moduleId", String.valueOf(codes.moduleId()));
        exchange.getResponseHeaders().add("msgCode", String.valueOf(codes.msgCode()));
        exchange.getResponseHeaders().add("msgId", headers.getFirst("msgId"));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private TlvSignal answer(TlvSignal request) {
        if (request instanceof RegisterReq) {
            RegisterResp resp = new RegisterResp();
            if (!registerOpen) {
                resp.setResult(1);
                resp.setMsg("registering is closed");
                return resp;
            }
            long yunvaId = nextYunvaId.getAndIncrement();
            String password = UUID.randomUUID().toString().substring(0, 8);
            passwords.put(yunvaId, password);
            resp.setResult(0);
            resp.setMsg("register success");
            resp.setYunvaId(yunvaId);
            resp.setPassword(password);
            return resp;
        }
        if (request instanceof AuthReq) {
            AuthReq req = (AuthReq) request;
            boolean ok = req.getYunvaId() != null && req.getPassword() != null
                    && req.getPassword().equals(passwords.get(req.getYunvaId()));
            AuthResp resp = new AuthResp();
            resp.setResult(ok ? 0 : 2);
            resp.setMsg(ok ? "auth success" : "wrong id or password");
            return resp;
        }
        if (request instanceof GetTroopsInfoReq) {
            String troopsId = ((GetTroopsInfoReq) request).getSeq();
            GetTroopsInfoResp resp = new GetTroopsInfoResp();
            if (troopsId == null || troopsId.isEmpty()) {
                resp.setResult(3);
                resp.setMsg("no room");
                return resp;
            }
            resp.setResult(0);
            resp.setMsg("ok");
            resp.setTroopsId(troopsId);
            resp.setToken(troops.token(troopsId));
            resp.setHost(host);
            resp.setPort(troops.getPort());
            return resp;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
