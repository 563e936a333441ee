package com.allefen.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the servers the app talks to, on this machine only: one HTTP server with a path for
 * each service. Each service records what it receives and answers from it.
 * <ul>
 * <li>/events: the analytics collector (KinesisManager's batches)</li>
 * <li>/keypress and /launch: a Roku device; a Roku record points at this server's address and port</li>
 * <li>/tickets: the support-ticket service (feedback)</li>
 * <li>/cloud/: the cloud API (voice feedback)</li>
 * <li>/dvr/: the DVR service (login, pairing, status)</li>
 * <li>/xlog/: xlog's log service (logs and exceptions)</li>
 * <li>/xdk/: the location SDK's service (GDPR opt-in and opt-out, signals)</li>
 * </ul>
 * The Samsung 2014 TV (SamsungTv) listens on its own fixed ports; main starts it beside this server.
 * Run it with a port (default 8700, where the app's settings point); tests start it on a free
 * port and point the settings at it.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8700;

    public final AnalyticsCollector analytics = new AnalyticsCollector();
    public final Roku roku = new Roku();
    public final SupportTickets tickets = new SupportTickets();
    public final CloudApi cloud = new CloudApi();
    public final DvrService dvr = new DvrService();
    public final LogService logService = new LogService();
    public final LocationSdkService locationSdk = new LocationSdkService();

    private final HttpServer server;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/events", analytics);
        server.createContext("/keypress", roku);
        server.createContext("/launch", roku);
        server.createContext("/tickets", tickets);
        server.createContext("/cloud/", cloud);
        server.createContext("/dvr/", dvr);
        server.createContext("/xlog/", logService);
        server.createContext("/xdk/", locationSdk);
        server.start();
    }

    /**
     * Starts the stand-ins on the port, or on a free one when it is 0.
     */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The address of a path of this server, such as "/events".
     */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stubs = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        SamsungTv.start("127.0.0.1");
        System.out.println("stand-ins listening on " + stubs.url("/") + ", Samsung TV on 127.0.0.1:8080 and :8000");
    }
}
