/*
 * Stand-in for the app's backend at Config.BASE_URL, which is not here: a small server on the
 * JDK's com.sun.net.httpserver, on a loopback port. It keeps the accounts given to it, signs in
 * for real (a new token each time), keeps the devices posted by a signed-in user and answers the
 * redirect_to url with a plain page.
 * Run it by itself: java stubs/backend/Backend.java PORT EMAIL PASSWORD ACCOUNT [EMAIL PASSWORD ACCOUNT ...]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** The token of each email's latest sign-in. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The devices kept, by device id: email, device_id, push_token, device_type. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/users/sign_in", this::signIn);
        server.createContext("/api/v1/devices", this::device);
        server.createContext("/app", exchange -> send(exchange, 200, "text/html",
                "<html><body><h1>TKO</h1><p>Signed in.</p></body></html>"));
        server.start();
    }

    public void addAccount(String email, String password, String account) {
        accounts.put(email, new String[]{password, account});
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.get("user_login[email]");
        String[] account = email == null ? null : accounts.get(email);
        if (!"POST".equals(exchange.getRequestMethod()) || account == null || !account[0].equals(form.get("user_login[password]"))) {
            send(exchange, 401, "application/json", "{\"error\":\"Invalid email or password.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(email, token);
        System.out.println("signed in " + email + " (" + account[1] + ")");
        send(exchange, 200, "application/json", "{\"auth_token\":" + quote(token) + ",\"email\":" + quote(email)
                + ",\"account\":" + quote(account[1]) + ",\"redirect_to\":" + quote(url() + "app") + "}");
    }

    private void device(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = exchange.getRequestHeaders().getFirst("X-USER-EMAIL");
        String token = exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        if (!"POST".equals(exchange.getRequestMethod()) || email == null || token == null || !token.equals(tokens.get(email))) {
            send(exchange, 401, "application/json", "{\"error\":\"You need to sign in before continuing.\"}");
            return;
        }
        Map<String, String> device = new HashMap<>();
        device.put("email", email);
        for (String key : new String[]{"device_id", "push_token", "device_type"})
            device.put(key, form.get("device[" + key + "]"));
        devices.put(String.valueOf(device.get("device_id")), device);
        System.out.println("kept device " + device.get("device_id") + " of " + email + ": " + device.get("device_type") + " " + device.get("push_token"));
        send(exchange, 201, "application/json", "{\"device_id\":" + quote(device.get("device_id"))
                + ",\"push_token\":" + quote(device.get("push_token")) + ",\"device_type\":" + quote(device.get("device_type")) + "}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]));
        for (int i = 1; i + 2 < args.length; i += 3)
            backend.addAccount(args[i], args[i + 1], args[i + 2]);
        System.out.println("backend stand-in at " + backend.url());
    }
}
