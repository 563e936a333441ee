package com.allefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud API: records each form POST under /cloud/ as its path and fields, and
 * answers "ok".
 */
public class CloudApi implements HttpHandler {

    public static class Call {
        public final String path;
        public final Map<String, String> fields;

        Call(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    private final List<Call> calls = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (calls) {
            calls.add(new Call(exchange.getRequestURI().getPath(), fields));
            calls.notifyAll();
        }
        byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Waits up to timeoutMs until at least count calls are recorded, and returns them.
     */
    public List<Call> awaitCalls(int count, long timeoutMs) throws InterruptedException {
        synchronized (calls) {
            for (long waited = 0; calls.size() < count && waited < timeoutMs; waited += 50) {
                calls.wait(50);
            }
            return new ArrayList<>(calls);
        }
    }
}
