/*
 * Serves every request on one context whose handler runs dispatch on a pool of four threads, with
 * the Backend built in the constructor holding the state all requests share. Paths under /files/
 * get a content type guessed from the name and the bytes from backend.file, through sendFile.
 * Other requests are parsed into a Request and routed by path prefix either to backend.fileServer
 * or to backend.service. A null Reply becomes 404, a file Reply goes through sendFile, and a text
 * Reply goes out as UTF-8 with no-store caching. Exceptions are logged and answered with 500, and
 * the exchange is closed in every case. The static start and stop methods keep at most one tracked
 * instance, and start stops the old one before binding the new one.
 */
package localserver;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local stand-in for the app's backend, which cannot be had: a small HTTP server on 127.0.0.1
 * (port 18366 unless told otherwise) that answers every service the app calls, from what the app
 * sends, with state kept in memory and seeded from stubs/data at each start (see Backend).
 * Sign-in and billing are plain stand-ins: accounts are kept as sent, nothing is ever charged and
 * balances stay 0 unless test code sets them.
 *
 * Paths: /&lt;serviceName&gt; for the JSON services (the bootstrap /obtainAppConfigUrl lists them
 * all), /files/... for downloads (book and chapter zips, covers, photos, the upgrade file; Range
 * supported), and /fileserver/... for the file server of the common FileUplaodMgr (upload/verify,
 * upload, download/&lt;id&gt;, view/&lt;id&gt;).
 *
 * Run: java -cp target/classes:fastjson.jar localserver.LocalServer [port] [dataDir];
 * or the system properties localserver.port and localserver.data. Tests use start(port)/stop().
 */
public class LocalServer {

    public static final int DEFAULT_PORT = 18366;

    private static LocalServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Backend backend;

    private LocalServer(int port, File dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend = new Backend(dataDir, "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        log("listening on " + backend.baseUrl() + ", data from " + dataDir.getAbsolutePath());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("localserver.port", DEFAULT_PORT);
        File dataDir = new File(args.length > 1 ? args[1] : System.getProperty("localserver.data", "stubs/data"));
        new LocalServer(port, dataDir);
    }

    /** Starts a fresh server (stopping a running one) with data from stubs/data or localserver.data. */
    public static synchronized LocalServer start(int port) throws IOException {
        stop();
        running = new LocalServer(port, new File(System.getProperty("localserver.data", "stubs/data")));
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The bound port (useful after start(0)). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The state behind the services, for tests to inspect (and to set a balance). */
    public Backend backend() {
        return backend;
    }

    static void log(String message) {
        System.out.println("[localserver] " + message);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                String type = URLConnection.guessContentTypeFromName(path);
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                sendFile(exchange, backend.file(path.substring("/files/".length())));
                return;
            }
            Request request = new Request(exchange);
            log(exchange.getRequestMethod() + " " + path + " " + request.params.keySet());
            Reply reply = path.startsWith("/fileserver/")
                    ? backend.fileServer(path.substring("/fileserver/".length()), request)
                    : backend.service(path.substring(1), request);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (reply.file != null) {
                sendFile(exchange, reply.file);
            } else {
                byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            log("error on " + exchange.getRequestURI() + ": " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Sends a stored file whole, or its tail for "Range: bytes=N-" (206), or 416 when N is past the end. */
    private static void sendFile(HttpExchange exchange, byte[] data) throws IOException {
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(bounds[0].trim());
            if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1].trim()));
            }
            if (from >= data.length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        int length = to - from + 1;
        exchange.sendResponseHeaders(status, length > 0 ? length : -1);
        if (length > 0) {
            exchange.getResponseBody().write(data, from, length);
        }
    }

    /** A service's answer: a text body of a content type, or a stored file. */
    static final class Reply {
        final String body;
        final String contentType;
        final byte[] file;

        private Reply(String body, String contentType, byte[] file) {
            this.body = body;
            this.contentType = contentType;
            this.file = file;
        }

        static Reply json(Object value) {
            return new Reply(value instanceof String ? (String) value
                    : JSON.toJSONString(value), "application/json; charset=UTF-8", null);
        }

        static Reply html(String html) {
            return new Reply(html, "text/html; charset=UTF-8", null);
        }

        static Reply file(byte[] data) {
            return new Reply(null, null, data);
        }
    }

    /** Query string and form or multipart body merged (the body wins); multipart files apart. */
    static final class Request {
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final Map<String, String> fileNames = new HashMap<String, String>();

        Request(HttpExchange exchange) throws IOException {
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", ""));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        private void parseForm(String form) throws UnsupportedEncodingException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                if (!key.isEmpty()) {
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headersStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (headersEnd > 0 && headersEnd < next) {
                    String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                    int dataStart = headersEnd + 4;
                    int dataEnd = Math.max(dataStart, next - 2);
                    String name = attribute(headers, "name");
                    String fileName = attribute(headers, "filename");
                    if (name != null && fileName != null) {
                        byte[] data = new byte[dataEnd - dataStart];
                        System.arraycopy(body, dataStart, data, 0, data.length);
                        files.put(name, data);
                        fileNames.put(name, fileName);
                    } else if (name != null) {
                        params.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
                    }
                }
                start = next;
            }
        }

        private static String attribute(String headers, String name) {
            String marker = " " + name + "=\"";
            int at = headers.indexOf(marker);
            if (at < 0) {
                marker = ";" + name + "=\"";
                at = headers.indexOf(marker);
            }
            if (at < 0) {
                return null;
            }
            int from = at + marker.length();
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
