/*
 * STAND-IN (own code, loopback only): serves the stand-in robot chat page stubs/h5/index.html in
 * place of the vendor's H5 host (ServerConfig.getH5Url()). GET /index.html answers the page (any
 * query); every other path is 404. start(config) fills h5Url into the LocalServerConfig.
 */
package stubs.h5;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.config.LocalServerConfig;

public class H5Server {
    private final HttpServer server;

    private H5Server() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static H5Server start(LocalServerConfig config) throws IOException {
        H5Server s = new H5Server();
        config.h5Url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + s.server.getAddress().getPort() + "/index.html";
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] page = "/index.html".equals(ex.getRequestURI().getPath())
                ? Files.readAllBytes(Paths.get("stubs", "h5", "index.html")) : null;
        if (page != null) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        ex.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
        if (page != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        }
        ex.close();
    }
}
