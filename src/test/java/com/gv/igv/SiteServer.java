package com.gv.igv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The site's API for one test, on the port of the app's default domain: answers each path with
 * the body given for it, else 404 with "{}", and keeps each request as "PATH BODY".
 */
public class SiteServer implements AutoCloseable {
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public SiteServer(Map<String, String> answers) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = answers.get(path);
            byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public List<String> requestsTo(String path) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith(path + " ")).collect(java.util.stream.Collectors.toList());
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
