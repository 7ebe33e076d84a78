/*
 * Stub server: stands in, on this machine only, for the remote audio host and the streaming
 * server that the app's track data names. It is not part of the app.
 *
 *   java stubs/StubServer.java [port]      (port 8765 unless given; the track data names 8765)
 *
 * GET /audio/NAME.wav   a WAV tone made for NAME (2 s; ?seconds=N, ?slow=1 sends it slowly)
 * GET /radio.pls        a .pls naming the live stream of this server
 * GET /radio.m3u        the same as an .m3u
 * GET /live             the live stream: an endless WAV tone sent in real time
 * GET /7.html           the streaming server's status line: current listeners, stream status,
 *                       peak, max, unique listeners, bitrate (kbps), the title it plays
 * GET /page.html        an HTML page (not audio)
 * anything else         404
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {

    static final int DEFAULT_PORT = 8765;
    static final int RATE = 8000;
    static final int MAX_LISTENERS = 32;
    static final String LIVE_TITLE = "Stub Radio - Tone";

    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("stub server listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String base = "http://localhost:" + exchange.getLocalAddress().getPort();
        try {
            if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                int seconds = query.matches(".*seconds=\\d+.*")
                        ? Integer.parseInt(query.replaceAll(".*seconds=(\\d+).*", "$1")) : 2;
                // Every NAME ending in .wav gets a 200 and a generated tone; unlike a real audio
                // host, no name is ever missing.
                byte[] wav = wav(path.hashCode(), seconds * RATE);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    int step = query.contains("slow=1") ? 1024 : wav.length;
                    for (int i = 0; i < wav.length; i += step) {
                        out.write(wav, i, Math.min(step, wav.length - i));
                        out.flush();
                        if (step < wav.length) {
                            Thread.sleep(100);
                        }
                    }
                }
            } else if (path.equals("/radio.pls")) {
                text(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base
                        + "/live\nTitle1=" + LIVE_TITLE + "\nLength1=-1\nVersion=2\n");
            } else if (path.equals("/radio.m3u")) {
                text(exchange, 200, "audio/x-mpegurl",
                        "#EXTM3U\n#EXTINF:-1," + LIVE_TITLE + "\n" + base + "/live\n");
            } else if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                String line;
                synchronized (StubServer.class) {
                    // Stream status is always 1 and the bitrate is always 64 (8000 × 8 / 1000); a
                    // real streaming server reports whether a source is connected and reports that
                    // source's bitrate.
                    line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + (RATE * 8 / 1000) + "," + LIVE_TITLE;
                }
                text(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
            } else if (path.equals("/page.html")) {
                text(exchange, 200, "text/html", "<html><body>Not audio</body></html>");
            } else {
                text(exchange, 404, "text/plain", "Not found");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    /** Sends the tone in real time until the listener goes, counting it while it listens. */
    private static void live(HttpExchange exchange) throws IOException, InterruptedException {
        synchronized (StubServer.class) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Only the name header is sent, and title metadata is never interleaved into the
            // stream, even for a client that asks for it, as a real streaming server would do.
            exchange.getResponseHeaders().set("icy-name", LIVE_TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The header, sent once, declares just RATE / 4 = 2000 samples, yet the same
            // quarter-second chunk then repeats every 250 ms without end.
            byte[] wav = wav(LIVE_TITLE.hashCode(), RATE / 4);
            out.write(wav, 0, 44);
            while (true) {
                out.write(wav, 44, wav.length - 44);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException e) {
            // The listener went away.
        } finally {
            synchronized (StubServer.class) {
                currentListeners--;
            }
        }
    }

    private static void text(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** An 8-bit mono PCM WAV of a sine tone between 220 and 880 Hz, chosen by seed. */
    static byte[] wav(int seed, int samples) {
        double frequency = 220 + Math.floorMod(seed, 661);
        byte[] data = new byte[44 + samples];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < header.length(); i++) {
            data[i] = (byte) header.charAt(i);
        }
        putInt(data, 4, 36 + samples);
        putInt(data, 16, 16);
        data[20] = 1; // PCM
        data[22] = 1; // mono
        putInt(data, 24, RATE);
        putInt(data, 28, RATE);
        data[32] = 1; // block align
        data[34] = 8; // bits per sample
        data[36] = 'd';
        data[37] = 'a';
        data[38] = 't';
        data[39] = 'a';
        putInt(data, 40, samples);
        for (int i = 0; i < samples; i++) {
            data[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / RATE));
        }
        return data;
    }

    private static void putInt(byte[] data, int at, int value) {
        for (int i = 0; i < 4; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }
}
