/*
 * Listens from construction until close; url() names the address to hand the plug-in, and bodies()
 * reads back what has arrived so far.
 */
package dev.beltanix;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/** Test helper: an HTTP server on 127.0.0.1 that keeps each body posted to it and answers 204. */
final class Webhook implements AutoCloseable {

    private final HttpServer http;
    private final List<String> bodies = new ArrayList<>();

    Webhook() throws IOException {
        // Port 0 lets the system pick a free port, which url() then reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Requests run on the server's thread, so the list is locked here and in bodies().
            synchronized (bodies) {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/webhook";
    }

    List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
