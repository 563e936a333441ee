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
import java.util.List;

/**
 * Stand-in for the analytics collector: takes POSTed batches ({"events": [...]}) and records each
 * event; a GET answers with the events recorded so far.
 */
public class AnalyticsCollector implements HttpHandler {

    private final List<JsonObject> events = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject body = JsonParser.parseReader(in).getAsJsonObject();
                synchronized (events) {
                    for (JsonElement event : body.getAsJsonArray("events")) {
                        events.add(event.getAsJsonObject());
                    }
                    events.notifyAll();
                }
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 400;
                answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            synchronized (events) {
                answer = new Gson().toJson(events).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * The events recorded so far.
     */
    public List<JsonObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * Waits up to timeoutMs until at least count events are recorded, and returns them.
     */
    public List<JsonObject> awaitEvents(int count, long timeoutMs) throws InterruptedException {
        synchronized (events) {
            for (long waited = 0; events.size() < count && waited < timeoutMs; waited += 50) {
                events.wait(50);
            }
            return new ArrayList<>(events);
        }
    }
}
