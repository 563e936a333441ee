package com.allefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Roku device's control port: records each keypress and launch request as
 * "METHOD /path" and answers 200, or 404 for another path.
 */
public class Roku implements HttpHandler {

    private final List<String> requests = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        boolean known = path.matches("/(keypress|launch)/[^/]+");
        if (known) {
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + path);
                requests.notifyAll();
            }
        }
        exchange.sendResponseHeaders(known ? 200 : 404, -1);
        exchange.close();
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
