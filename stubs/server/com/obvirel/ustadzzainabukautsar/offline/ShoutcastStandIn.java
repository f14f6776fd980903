/*
 * Serves one audio byte array over local HTTP. /live writes it in an endless loop to each client
 * until a write fails, counting current, peak and unique-address listeners in atomic fields shared
 * by the pool threads, and answers 503 once the current count reaches the maximum. /7.html returns
 * those counts as one comma-separated line.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Shoutcast server of Audio264969's live stream, which can't be had here. On this
 * machine it streams one audio file in a loop at /live and reports its real listener counts on the
 * Shoutcast v1 status page /7.html. Run: ShoutcastStandIn [port [audio file [song title]]].
 */
public class ShoutcastStandIn {
    private final HttpServer server;
    private final byte[] audio;
    private final String songTitle;
    private final int maxListeners;
    private final int bitrate;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public ShoutcastStandIn(int port, byte[] audio, String songTitle, int maxListeners, int bitrate) throws IOException {
        this.audio = audio;
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", this::status);
        server.createContext("/live", this::stream);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        byte[] audio = Files.readAllBytes(Paths.get(args.length > 1 ? args[1]
                : "src/main/assets/Audio264969/playlist_747250_245788_264969/lecture1.ogg"));
        new ShoutcastStandIn(port, audio, args.length > 2 ? args[2] : "Live lecture", 32, 64).start();
        System.out.println("Shoutcast stand-in on http://127.0.0.1:" + port + "/live");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void status(HttpExchange exchange) throws IOException {
        // The second field, stream status, is always 1 here, whereas a real Shoutcast server
        // reports 0 while no source is connected.
        String body = listeners.get() + "," + 1 + "," + peakListeners.get() + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + songTitle;
        byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (listeners.get() >= maxListeners) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", songTitle);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }
}
