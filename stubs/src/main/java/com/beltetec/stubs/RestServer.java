// Stand-in of the REST API (stubs/, not the real service), for tests and the example: an HTTP
// server on 127.0.0.1 that creates sessions and their tokens under BASE, as RTCatRequests asks.
// A request whose X-RTCAT-APIKEY header is missing or is not the key given is refused with 401.
package com.beltetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RestServer {
    public static final String BASE = "/v0.3";
    private static final String SESSIONS = BASE + "/sessions";
    private static final Pattern TOKENS = Pattern.compile("/([^/]+)/tokens/?");
    private final HttpServer server;
    private final String apiKey;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    /** Port 0 takes a free one; apiKey is the only key accepted. */
    public RestServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SESSIONS, this::handle);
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

    /** The base URL for RTCatRequests, e.g. http://127.0.0.1:8080/v0.3. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            body = new JSONObject();
        }
        String path = exchange.getRequestURI().getPath();
        String rest = path.substring(SESSIONS.length());
        Matcher tokens = TOKENS.matcher(rest);
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-RTCAT-APIKEY"))) {
            reply(exchange, 401, new JSONObject().put("error", "missing or unknown api key"));
        } else if (!"POST".equals(exchange.getRequestMethod()) || !body.has("type")) {
            reply(exchange, 400, new JSONObject().put("error", "POST a JSON body with type"));
        } else if (rest.isEmpty() || rest.equals("/")) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            reply(exchange, 200, new JSONObject().put("uuid", session));
        } else if (tokens.matches() && sessions.contains(tokens.group(1))) {
            reply(exchange, 200, new JSONObject().put("uuid", UUID.randomUUID().toString()));
        } else {
            reply(exchange, 404, new JSONObject().put("error", "no such session: " + path));
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
