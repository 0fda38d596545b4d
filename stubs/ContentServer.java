/*
 * Content stand-in: a small local HTTP server that stands in for the app's remote audio host,
 * which cannot be reached here. It serves, from the audio files in one media folder:
 *   /audio/<name>  the bytes of that file (404 when absent)
 *   /podcast.xml   an RSS 2.0 podcast feed with one item per file, enclosures pointing at /audio/
 *   /stream        an endless Shoutcast-like live stream that loops the first file (by name)
 *                  and counts its current, peak and unique listeners
 *   /7.html        the Shoutcast status line current,status,peak,max,unique,bitrate,title
 * Any other path answers 404. Run alone: java stubs/ContentServer.java [port] [mediaDir]
 * (defaults 8765 and stubs/media); from tests: ContentServer.start(port, mediaDir) ... stop().
 */
package com.norvovex.kumpulanlaguultraman.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer implements AutoCloseable {
    /** Most listeners the stream takes at once; further ones get 503. */
    public static final int MAX_LISTENERS = 32;
    /** Rate the stream sends at, in kbit/s (reported as the stream's bitrate). */
    public static final int BITRATE = 32;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaDir;
    private volatile boolean stopped;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    private ContentServer(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Starts a server on localhost:port serving the files of mediaDir. */
    public static ContentServer start(int port, File mediaDir) throws IOException {
        return new ContentServer(port, mediaDir);
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and ends every open stream. */
    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, dir);
        System.out.println("Content stand-in on http://localhost:" + port + "/ serving " + dir.getAbsolutePath());
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/audio/")) {
            serveFile(exchange, path.substring("/audio/".length()));
        } else if (path.equals("/podcast.xml")) {
            servePodcast(exchange);
        } else if (path.equals("/stream")) {
            serveStream(exchange);
        } else if (path.equals("/7.html")) {
            serveStatus(exchange);
        } else {
            sendText(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
        }
    }

    /** The audio files of the media folder, sorted by name. */
    private File[] mediaFiles() {
        File[] files = mediaDir.listFiles();
        if (files == null) {
            return new File[0];
        }
        File[] audio = Arrays.stream(files)
                .filter(f -> f.isFile() && !contentType(f.getName()).equals("application/octet-stream"))
                .toArray(File[]::new);
        Arrays.sort(audio);
        return audio;
    }

    private File mediaFile(String name) {
        for (File file : mediaFiles()) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = mediaFile(name);
        if (file == null) {
            sendText(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void servePodcast(HttpExchange exchange) throws IOException {
        String base = "http://" + host(exchange);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Local Audio Feed</title>\n<link>").append(base).append("/</link>\n")
                .append("<description>Every audio file of the local media folder.</description>\n");
        File[] files = mediaFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String title = titleOf(file.getName());
            xml.append("<item>\n<title>").append(escape(title)).append("</title>\n")
                    .append("<description>").append(escape("Episode " + (i + 1) + ": " + title)).append("</description>\n")
                    .append("<enclosure url=\"").append(escape(base + "/audio/" + file.getName()))
                    .append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(contentType(file.getName())).append("\"/>\n")
                    .append("<guid>").append(escape(base + "/audio/" + file.getName())).append("</guid>\n")
                    .append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n")
                    .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        sendText(exchange, 200, "application/rss+xml; charset=utf-8", xml.toString());
    }

    /** Loops the first media file at BITRATE until the listener leaves or the server stops. */
    private void serveStream(HttpExchange exchange) throws IOException {
        File[] files = mediaFiles();
        if (files.length == 0) {
            sendText(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
            return;
        }
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                sendText(exchange, 503, "text/html", "<html><body><h1>503 Server Full</h1></body></html>");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] bytes = Files.readAllBytes(files[0].toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(files[0].getName()));
            exchange.getResponseHeaders().set("icy-name", titleOf(files[0].getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = BITRATE * 1000 / 8 / 4;   // a quarter second of data
            int offset = 0;
            while (!stopped) {
                int length = Math.min(chunk, bytes.length - offset);
                out.write(bytes, offset, length);
                out.flush();
                offset = (offset + length) % bytes.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        File[] files = mediaFiles();
        String line;
        synchronized (this) {
            // A Shoutcast server reports stream status 1 only while a source is connected, and
            // takes the song title from that source. Here the status is 1 whenever the media
            // folder holds an audio file, and the title is always that of the first file by name.
            line = currentListeners + "," + (files.length > 0 ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + ","
                    + (files.length > 0 ? titleOf(files[0].getName()) : "");
        }
        sendText(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + getPort();
    }

    /** "bright_tone.ogg" gives "Bright Tone". */
    private static String titleOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String[] words = (dot > 0 ? fileName.substring(0, dot) : fileName).split("[_\\-\\s]+");
        StringBuilder title = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (title.length() > 0) {
                title.append(' ');
            }
            title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return title.toString();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".m4a") || lower.endsWith(".mp4")) {
            return "audio/mp4";
        }
        return "application/octet-stream";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
