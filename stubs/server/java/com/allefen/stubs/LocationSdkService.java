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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the location SDK's (AndroidXDK's) service: .../gdpr/optin and .../gdpr/optout
 * ({"deviceId": ...}) record the device's consent and answer it; .../signals ({"deviceId": ...,
 * "signals": [...]}) records the signals, and refuses (400) a batch with a signal that has no type
 * or time. A GET answers with the consents and signals recorded.
 */
public class LocationSdkService implements HttpHandler {

    private final Map<String, Boolean> consents = new LinkedHashMap<>();
    private final List<JsonObject> signals = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject body = JsonParser.parseReader(in).getAsJsonObject();
                String deviceId = body.get("deviceId").getAsString();
                JsonObject reply = new JsonObject();
                synchronized (this) {
                    if (path.endsWith("/gdpr/optin") || path.endsWith("/gdpr/optout")) {
                        consents.put(deviceId, path.endsWith("/optin"));
                        reply.addProperty("deviceId", deviceId);
                        reply.addProperty("consent", consents.get(deviceId));
                    } else if (path.endsWith("/signals")) {
                        List<JsonObject> batch = new ArrayList<>();
                        for (JsonElement signal : body.getAsJsonArray("signals")) {
                            JsonObject s = signal.getAsJsonObject();
                            if (!s.has("type") || s.get("type").getAsString().isEmpty() || !s.has("time")) {
                                throw new IllegalArgumentException("a signal needs a type and a time: " + s);
                            }
                            batch.add(s);
                        }
                        signals.addAll(batch);
                        reply.addProperty("received", batch.size());
                    } else {
                        throw new IllegalArgumentException("no such request: " + path);
                    }
                    notifyAll();
                }
                answer = reply.toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 400;
                answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            Map<String, Object> recorded = new LinkedHashMap<>();
            synchronized (this) {
                recorded.put("consents", consents);
                recorded.put("signals", signals);
                answer = new Gson().toJson(recorded).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Waits up to timeoutMs until the device's consent is recorded as the one given, and returns
     * the consent recorded (null when none).
     */
    public synchronized Boolean awaitConsent(String deviceId, boolean consent, long timeoutMs) throws InterruptedException {
        for (long waited = 0; !Boolean.valueOf(consent).equals(consents.get(deviceId)) && waited < timeoutMs; waited += 50) {
            wait(50);
        }
        return consents.get(deviceId);
    }

    /**
     * The signals recorded so far.
     */
    public synchronized List<JsonObject> signals() {
        return new ArrayList<>(signals);
    }
}
