package com.allefen.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the DVR service, under /dvr/: login hands out a token for the account (user and
 * password; the first login of a user sets its password), reconnect renews a token it handed out,
 * pair links a token to the user's DVR account, status tells whether a token is paired, and logout
 * drops a token. It records each call as "path body".
 */
public class DvrService implements HttpHandler {

    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Set<String> paired = new HashSet<>();
    private final List<String> calls = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = exchange.getRequestURI().getPath().substring("/dvr/".length());
        JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String token = request.has("token") ? request.get("token").getAsString() : null;
        int status = 200;
        String answer = "{}";
        synchronized (this) {
            calls.add(path + " " + body);
            switch (path) {
                case "login": {
                    String user = request.get("user").getAsString();
                    String password = request.get("password").getAsString();
                    passwords.putIfAbsent(user, password);
                    if (passwords.get(user).equals(password)) {
                        answer = newToken();
                    } else {
                        status = 401;
                    }
                    break;
                }
                case "reconnect":
                    if (tokens.contains(token)) {
                        answer = newToken();
                    } else {
                        status = 401;
                        answer = "Invalid_Token";
                    }
                    break;
                case "pair":
                    if (tokens.contains(token)) {
                        paired.add(token);
                        answer = "{\"dvrs\":[\"dvr-" + request.get("user").getAsString() + "\"]}";
                    } else {
                        status = 401;
                    }
                    break;
                case "status":
                    answer = "{\"connected\":" + paired.contains(token) + "}";
                    break;
                case "logout":
                    tokens.remove(token);
                    paired.remove(token);
                    break;
                default:
                    status = 404;
            }
            notifyAll();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String newToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return "{\"token\":\"" + token + "\"}";
    }

    /**
     * Waits up to timeoutMs until a call to the path is recorded, and returns the calls so far.
     */
    public synchronized List<String> awaitCall(String path, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs && calls.stream().noneMatch(c -> c.startsWith(path + " ")); waited += 50) {
            wait(50);
        }
        return new ArrayList<>(calls);
    }
}
