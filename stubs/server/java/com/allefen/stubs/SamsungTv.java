package com.allefen.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for a 2014 Samsung TV, on the TV's fixed ports of the given address: 8080 for the PIN
 * page and the pairing steps, 8000 for the companion service and socket.io. It records each request
 * as "METHOD /path?query body" and answers from what it received: the PIN page picks a PIN, each
 * pairing step answers with a new request or session id and the message it was sent, and socket.io
 * hands out a new WebSocket session id.
 */
public class SamsungTv {

    private final List<String> requests = new ArrayList<>();
    private final Random random = new Random();
    private final HttpServer pairing;
    private final HttpServer service;
    private String pin;
    private int nextId = 1;

    private SamsungTv(String host) throws IOException {
        pairing = HttpServer.create(new InetSocketAddress(host, 8080), 0);
        service = HttpServer.create(new InetSocketAddress(host, 8000), 0);
        pairing.createContext("/ws/apps/CloudPINPage", this::handle);
        pairing.createContext("/ws/pairing", this::handle);
        service.createContext("/common/1.0.0/service/startService", this::handle);
        service.createContext("/socket.io/1", this::handle);
        pairing.start();
        service.start();
    }

    public static SamsungTv start(String host) throws IOException {
        return new SamsungTv(host);
    }

    public void stop() {
        pairing.stop(0);
        service.stop(0);
    }

    /**
     * The PIN the TV shows, once the PIN page is open.
     */
    public synchronized String getPin() {
        return pin;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String answer = "";
        synchronized (this) {
            if (path.equals("/ws/apps/CloudPINPage") && "POST".equals(exchange.getRequestMethod())) {
                pin = String.format("%04d", random.nextInt(10000));
            } else if (path.equals("/ws/pairing") && query != null && query.contains("step=1")) {
                answer = authData("request_id", "GeneratorClientHello", body);
            } else if (path.equals("/ws/pairing") && query != null && query.contains("step=2")) {
                answer = authData("session_id", "ClientAckMsg", body);
            } else if (path.startsWith("/socket.io/1")) {
                answer = (nextId++) + ":60:60:websocket,xhr-polling";
            }
        }
        record(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.isEmpty() ? "" : " " + body));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String authData(String idName, String messageName, String received) {
        JsonObject authData = new JsonObject();
        authData.addProperty(idName, String.valueOf(nextId++));
        authData.addProperty(messageName, received);
        JsonObject answer = new JsonObject();
        answer.addProperty("auth_data", authData.toString());
        return answer.toString();
    }

    private void record(String request) {
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
    }

    /**
     * Waits up to timeoutMs until at least count requests are recorded, and returns them.
     */
    public List<String> awaitRequests(int count, long timeoutMs) throws InterruptedException {
        synchronized (requests) {
            for (long waited = 0; requests.size() < count && waited < timeoutMs; waited += 50) {
                requests.wait(50);
            }
            return new ArrayList<>(requests);
        }
    }
}
