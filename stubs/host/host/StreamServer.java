// Host stand-in: stands in for the stream server on this machine (status page /7.html, an endless
// live stream /live, downloadable files /files/<name> and an HTML page /page.html). The app reaches
// it at http://localhost:18765/... through its string resources. Test class path only.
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
import java.util.concurrent.Executors;

public final class StreamServer {

    public static final int DEFAULT_PORT = 18765;
    static final String FILES_DIR = "stubs/host/files";
    private static final Map<Integer, StreamServer> RUNNING = new HashMap<>();
    /** The JVM's HttpServer per port, kept as a system property so every sandbox class loader sees it. */
    private static final String RUNNING_KEY = "host.StreamServer.";

    /** Status page fields the server does not change: stream up, and the song on air. */
    private static final int STATUS = 1;
    private static final String SONG_TITLE = "Test Tone";
    /** The live stream ends after this long even if its listener stays (it keeps no test waiting). */
    private static final long LIVE_MS = 30000;

    public volatile int currentListeners = 1;
    public volatile int peakListeners = 3;
    public volatile int maxListeners = 100;
    public volatile int uniqueListeners = 1;
    public volatile int bitrate = 128;
    /** When set, 7.html answers this body instead of the fields above. */
    public volatile String statusPageOverride;
    /** Pause after each KB of a file, so a download stays running for a while (0: none). */
    public volatile int fileDelayMs;

    private final HttpServer server;

    private StreamServer(int port) throws IOException {
        final Object shared = System.getProperties().get(RUNNING_KEY + port);
        if (shared instanceof HttpServer) {
            // Another sandbox's class loader started it: start() hands its requests to this one.
            server = (HttpServer) shared;
        } else {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "StreamServer");
                thread.setDaemon(true);
                return thread;
            }));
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

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(System.getProperty("user.dir"), FILES_DIR + "/" + path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/7.html")) {
            String body = statusPageOverride != null ? statusPageOverride
                    : currentListeners + "," + STATUS + "," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners + "," + bitrate + "," + SONG_TITLE;
            send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/live")) {
            sendLive(exchange);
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

    /**
     * The live stream: no Content-Length (chunked), a WAV header of unknown length, then a 440 Hz tone
     * (8 kHz 16-bit mono PCM) at its playing rate, a tenth of a second a chunk, until the listener
     * disconnects or LIVE_MS have passed.
     */
    private static void sendLive(HttpExchange exchange) throws IOException {
        final int rate = 8000;
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        final ByteBuffer chunk = ByteBuffer.allocate(rate / 10 * 2).order(ByteOrder.LITTLE_ENDIAN);
        final long end = System.currentTimeMillis() + LIVE_MS;
        try (OutputStream out = exchange.getResponseBody()) {
            final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            out.write(header.array());
            for (long sample = 0; System.currentTimeMillis() < end; ) {
                chunk.clear();
                while (chunk.hasRemaining()) {
                    chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / rate)));
                }
                out.write(chunk.array());
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException e) {
            // the listener went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.close();
    }
}
