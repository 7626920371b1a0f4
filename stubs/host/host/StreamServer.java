// Host stand-in: stands in for the stream server on this machine (status page 7.html, a live
// stream, downloadable files and an HTML page). The app reaches it at http://localhost:18765/...
// through its string resources. Test class path only.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {

    public static final int DEFAULT_PORT = 18765;
    static final String FILES_DIR = "src/main/assets/Audio296991/playlist_778962_712252_296991";
    private static final Map<Integer, StreamServer> RUNNING = new HashMap<>();
    /** The JVM's HttpServer per port, kept as a system property so every sandbox class loader sees it. */
    private static final String RUNNING_KEY = "host.StreamServer.";

    public volatile int currentListeners = 1;
    public volatile int status = 1;
    public volatile int peakListeners = 3;
    public volatile int maxListeners = 100;
    public volatile int uniqueListeners = 1;
    public volatile int bitrate = 128;
    public volatile String songTitle = "Test Tone";
    /** When set, 7.html answers this body instead of the fields above. */
    public volatile String statusPageOverride;
    /** Pause after each KB of a file, so a download stays running for a while (0: none). */
    public volatile int fileDelayMs;

    public final int port;
    private final HttpServer server;
    private final ExecutorService executor;

    private StreamServer(int port) throws IOException {
        this.port = port;
        final Object shared = System.getProperties().get(RUNNING_KEY + port);
        if (shared instanceof HttpServer) {
            // Another sandbox's class loader started it: start() hands its requests to this one.
            server = (HttpServer) shared;
            executor = null;
        } else {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            executor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "StreamServer");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            System.getProperties().put(RUNNING_KEY + port, server);
        }
    }

    /**
     * Starts a server on the port, or returns the one this JVM already runs there; from then on this
     * class loader's instance (and its fields) answers the requests.
     */
    public static StreamServer start(int port) {
        synchronized (System.getProperties()) {
            StreamServer running = RUNNING.get(port);
            if (running == null) {
                try {
                    running = new StreamServer(port);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot start the stream server on port " + port, e);
                }
                RUNNING.put(port, running);
            }
            if (System.getProperties().get(RUNNING_KEY + port + ".handler") != running) {
                try {
                    running.server.removeContext("/");
                } catch (IllegalArgumentException e) {
                    // no handler yet
                }
                running.server.createContext("/", running::handle);
                System.getProperties().put(RUNNING_KEY + port + ".handler", running);
            }
            return running;
        }
    }

    public void stop() {
        synchronized (System.getProperties()) {
            RUNNING.remove(port);
            System.getProperties().remove(RUNNING_KEY + port);
            System.getProperties().remove(RUNNING_KEY + port + ".handler");
        }
        server.stop(0);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(System.getProperty("user.dir"), FILES_DIR + "/" + path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/7.html")) {
            String body = statusPageOverride != null ? statusPageOverride
                    : currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners + "," + bitrate + "," + songTitle;
            send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/live")) {
            send(exchange, 200, "audio/x-wav", tone(5));
        } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && file.isFile()) {
            sendSlowly(exchange, Files.readAllBytes(file.toPath()));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html; charset=utf-8",
                    "<html><body><p>Not audio</p></body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private void sendSlowly(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 1024) {
                out.write(body, at, Math.min(1024, body.length - at));
                out.flush();
                if (fileDelayMs > 0) {
                    Thread.sleep(fileDelayMs);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.close();
    }

    /** A 440 Hz tone as 8 kHz 16-bit mono PCM in a WAV container. */
    static byte[] tone(int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.array();
    }
}
