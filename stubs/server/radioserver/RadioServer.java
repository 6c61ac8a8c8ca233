package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's radio server, on loopback: /app/config.xml lists a station for each Ogg
 * Vorbis file of a folder (named after the file), and /NAME.ogg streams that file page by page
 * at the audio's own pace, as a live station does.
 */
public class RadioServer {

    private static final int CHUNK = 128;

    private final HttpServer server;
    private final File folder;

    private RadioServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static RadioServer start(File folder) throws IOException {
        return new RadioServer(folder);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getConfigURL() {
        return getAddress() + "/app/config.xml";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path.substring(1));
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/app/config.xml")) {
                byte[] config = config().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, config.length);
                out.write(config);
            } else if (path.endsWith(".ogg") && file.getParentFile().equals(folder) && file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/ogg");
                exchange.sendResponseHeaders(200, 0);
                sendPaced(Files.readAllBytes(file.toPath()), out);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up
        }
    }

    private String config() {
        StringBuilder xml = new StringBuilder("<config><streams>");
        String[] names = folder.list((dir, name) -> name.endsWith(".ogg"));
        Arrays.sort(names);
        for (String name : names)
            xml.append("<stream name=\"").append(name, 0, name.length() - 4).append("\">")
                    .append(getAddress()).append('/').append(name).append("</stream>");
        return xml.append("</streams></config>").toString();
    }

    /**
     * Sends the file as a live station does: the header pages and the first audio page at once,
     * then each page's bytes spread over the playing time of the page before it, so the audio
     * arrives about as fast as it plays. The sample rate comes from the Vorbis identification
     * header, the time from each page's granule position.
     */
    private static void sendPaced(byte[] data, OutputStream out) throws IOException, InterruptedException {
        long start = System.nanoTime();
        long rate = readLittleEndian(data, 27 + (data[26] & 0xff) + 12, 4);
        long before = 0;
        long played = 0;
        for (int position = 0; position + 27 <= data.length; ) {
            int segments = data[position + 26] & 0xff;
            int length = 27 + segments;
            for (int i = 0; i < segments; i++) length += data[position + 27 + i] & 0xff;
            long granule = readLittleEndian(data, position + 6, 8);
            for (int sent = 0; sent < length; sent += CHUNK) {
                long sample = before + (played - before) * sent / length;
                long wait = (start + sample * 1_000_000_000L / rate - System.nanoTime()) / 1_000_000;
                if (wait > 0) Thread.sleep(wait);
                out.write(data, position + sent, Math.min(CHUNK, length - sent));
                out.flush();
            }
            if (granule > played) {
                before = played;
                played = granule;
            }
            position += length;
        }
    }

    private static long readLittleEndian(byte[] data, int offset, int bytes) {
        long value = 0;
        for (int i = bytes - 1; i >= 0; i--) value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }
}
