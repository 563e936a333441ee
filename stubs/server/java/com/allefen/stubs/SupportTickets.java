package com.allefen.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support-ticket service: takes a multipart POST with a "ticket" part (the JSON
 * fields) and an optional "attachment" file, records the fields with the attachment's name and
 * size, and answers with the ticket's number.
 */
public class SupportTickets implements HttpHandler {

    private final List<JsonObject> tickets = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        JsonObject ticket = null;
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            // ISO-8859-1 keeps one char per byte, so part sizes stay byte counts
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                if (headers.contains("name=\"ticket\"")) {
                    ticket = JsonParser.parseString(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getAsJsonObject();
                } else if (headers.contains("name=\"attachment\"") && ticket != null) {
                    int name = headers.indexOf("filename=\"") + 10;
                    ticket.addProperty("attachment", headers.substring(name, headers.indexOf('"', name)));
                    ticket.addProperty("attachment_size", content.length());
                }
            }
        }
        if (ticket == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] answer;
        synchronized (tickets) {
            tickets.add(ticket);
            tickets.notifyAll();
            answer = ("{\"ticket\":" + tickets.size() + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(201, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Waits up to timeoutMs until at least count tickets are recorded, and returns them.
     */
    public List<JsonObject> awaitTickets(int count, long timeoutMs) throws InterruptedException {
        synchronized (tickets) {
            for (long waited = 0; tickets.size() < count && waited < timeoutMs; waited += 50) {
                tickets.wait(50);
            }
            return new ArrayList<>(tickets);
        }
    }
}
