/*
 * Stand-in servers: small loopback HTTP servers that answer, in place of the outside services this
 * app talks to, the requests its code sends. Tests and the start command start them (StandIns).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loopback HTTP server with the helpers its services share: routes, form and query parsing, and a
 * count of the requests each path received.
 */
public abstract class StandInServer {
    /** Answers one request; returns the status and body. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    /** A request as the routes see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
            }
            body = readAll(exchange.getRequestBody());
        }

        /** The form fields of a url-encoded body. */
        public Map<String, String> form() {
            return parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** A status and a JSON body. */
    public static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        public Reply(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply ok(Object json) {
            return new Reply(200, String.valueOf(json));
        }
    }

    private final HttpServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    protected StandInServer() {
        try {
            // Port 0 lets the system choose a free port, which url() reads back after binding.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        }));
    }

    protected final void route(String path, Route route) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Request request = new Request(exchange);
                // Each request is counted under its exact path before the route runs, so a request
                // that ends in a 500 is counted too, and each subpath under a registered prefix
                // gets its own count.
                hits.computeIfAbsent(request.path, p -> new AtomicInteger()).incrementAndGet();
                Reply reply;
                try {
                    reply = route.handle(request);
                } catch (Exception e) {
                    reply = new Reply(500, "{\"message\":\"" + e + "\"}");
                }
                byte[] bytes = reply.body;
                exchange.getResponseHeaders().set("Content-Type", reply.type);
                exchange.sendResponseHeaders(reply.status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
    }

    public final StandInServer start() {
        server.start();
        return this;
    }

    /** The server's base address, such as http://127.0.0.1:40123. */
    public final String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** How many requests the path has received. */
    public final int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
