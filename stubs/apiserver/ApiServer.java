package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's API server (the hosts that GlinkConfigure names), which can't be had
 * here. It serves only the cafe request, for the cafes it is started with, each open or for
 * members only; errors travel in a 200 answer's body. The app reaches it as its HTTP proxy
 * (http.proxyHost=localhost, http.proxyPort=its port), so the hosts in the code stay as they are.
 *
 * <p>Usage: {@code java -cp target/classes apiserver.ApiServer PORT CAFE_ID[:members] ...}
 */
public class ApiServer {
    private static final Pattern CAFE = Pattern.compile("/(glink|glink_open)/v1/cafes/(\\d+)");

    private final HttpServer server;
    /** Known cafes: true when only logged-in members may read them. */
    private final Map<Integer, Boolean> membersOnly = new HashMap<>();

    public ApiServer(int port, String... cafes) throws IOException {
        for (String cafe : cafes) {
            String[] idAndAccess = cafe.split(":");
            membersOnly.put(Integer.parseInt(idAndAccess[0]),
                    idAndAccess.length > 1 && idAndAccess[1].equals("members"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher cafe = CAFE.matcher(exchange.getRequestURI().getPath());
        int status = 200;
        String body;
        if (!cafe.matches() || !exchange.getRequestMethod().equals("GET")) {
            status = 404;
            body = error("404", "no such API");
        } else {
            int cafeId = Integer.parseInt(cafe.group(2));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean loggedIn = cafe.group(1).equals("glink")
                    && authorization != null && authorization.startsWith("bearer ");
            if (!membersOnly.containsKey(cafeId)) {
                body = error("404", "no cafe " + cafeId);
            } else if (membersOnly.get(cafeId) && !loggedIn) {
                body = error("024", "login required");
            } else {
                body = "{\"cafeId\":" + cafeId + "}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String code, String message) {
        return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}";
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("API stand-in on port " + server.port());
    }
}
