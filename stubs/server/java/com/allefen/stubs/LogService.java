package com.allefen.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for xlog's log service: takes POSTed logs (.../log, {"log": {...}}), batches of logs
 * (.../logs, {"batchedLogs": "JSON"}) and exceptions (.../exceptions, {"exceptionInfo": "Base64 of
 * JSON"}, with line breaks), and records each request's content decoded, by the last part of its
 * path; a GET answers with all it recorded.
 */
public class LogService implements HttpHandler {

    private final Map<String, List<JsonElement>> received = new LinkedHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String kind = path.substring(path.lastIndexOf('/') + 1);
        byte[] answer;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject body = JsonParser.parseReader(in).getAsJsonObject();
                JsonElement content;
                if ("log".equals(kind)) {
                    content = body.getAsJsonObject("log");
                } else if ("logs".equals(kind)) {
                    content = JsonParser.parseString(body.get("batchedLogs").getAsString());
                } else if ("exceptions".equals(kind)) {
                    byte[] json = Base64.getMimeDecoder().decode(body.get("exceptionInfo").getAsString());
                    content = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
                } else {
                    throw new IllegalArgumentException("no such request: " + path);
                }
                synchronized (received) {
                    received.computeIfAbsent(kind, k -> new ArrayList<>()).add(content);
                    received.notifyAll();
                }
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 400;
                answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            synchronized (received) {
                answer = new Gson().toJson(received).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Waits up to timeoutMs until at least count requests of the kind ("log", "logs" or
     * "exceptions") are recorded, and returns their contents.
     */
    public List<JsonElement> await(String kind, int count, long timeoutMs) throws InterruptedException {
        synchronized (received) {
            for (long waited = 0; received(kind).size() < count && waited < timeoutMs; waited += 50) {
                received.wait(50);
            }
            return new ArrayList<>(received(kind));
        }
    }

    private List<JsonElement> received(String kind) {
        return received.getOrDefault(kind, new ArrayList<>());
    }
}
