/*
 * Starts one JDK HttpServer on localhost:8080, created on the first call and shared by every later
 * caller in the JVM. By default it serves files from stubs/audio-server by request path and
 * answers anything else with a 404 page. add lets a test put its own handler at a path, and
 * respond builds a handler that sends a fixed status, content type and body. Both entry points are
 * synchronized, so concurrent callers start the server only once.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves stubs/audio-server on localhost:8080, where the playlist's URIs point, as
 * `python3 -m http.server 8080 --directory stubs/audio-server` does, plus what a test adds.
 */
final class StubServer {
    static final String ROOT = "http://localhost:8080/";
    private static HttpServer server;

    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            // A request for /stream.m3u is served from stubs/audio-server/stream.m3u.
            Path file = Paths.get("stubs/audio-server", exchange.getRequestURI().getPath());
            if (!Files.isRegularFile(file)) {
                respond(404, "text/html", "<html><body>Not found</body></html>".getBytes()).handle(exchange);
                return;
            }
            // Only the extension picks the type: .m3u gets audio/x-mpegurl, and everything else
            // gets audio/mpeg.
            respond(200, file.toString().endsWith(".m3u") ? "audio/x-mpegurl" : "audio/mpeg", Files.readAllBytes(file)).handle(exchange);
        });
        server.start();
    }

    /**
     * Answers every request on the path with this handler.
     */
    static synchronized void add(String path, HttpHandler handler) throws IOException {
        // Starting here lets a test add a handler without having started the server first.
        start();
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // nothing served there yet
        }
        // The JDK server routes each request to the context with the longest matching path prefix,
        // so this handler overrides "/" for its path.
        server.createContext(path, handler);
    }

    static HttpHandler respond(int status, String contentType, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A zero body length tells the JDK server to use chunked encoding; closing the stream
            // then ends the response.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }
}
