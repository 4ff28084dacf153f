// Stand-in for the fence API server that GeoFenceIntentService POSTs to; not the real server.
// It takes {"accessToken":"…","geoFenceId":"…"}, refuses a missing or empty token (HTTP 401),
// counts the triggers of each fence and answers {"messageDescription":"…"} made from them.
// Run: java stubs/FenceApiServer.java [port]   (on 127.0.0.1, port 8080 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FenceApiServer {
    private static final Map<String, Integer> TRIGGERS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", FenceApiServer::handle);
        server.start();
        System.out.println("Fence API stand-in on http://127.0.0.1:" + port + "/fence");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = field(body, "accessToken");
        String fence = field(body, "geoFenceId");
        int status = 200;
        String message;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            message = "POST only";
        } else if (token == null || token.isEmpty()) {
            status = 401;
            message = "accessToken missing";
        } else if (fence == null || fence.isEmpty()) {
            status = 400;
            message = "geoFenceId missing";
        } else {
            int count = TRIGGERS.merge(fence, 1, Integer::sum);
            message = "GeoFence " + fence + " triggered, " + count + (count == 1 ? " time" : " times");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " fence " + fence + " -> " + status + " " + message);
        byte[] out = ("{\"messageDescription\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The string value of key in a flat JSON object, or null when it has none. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
