/*
 * Keeps three in-memory maps for the server's life: the account behind each issued token, the
 * accounts signed in on each device id, and the last one-time code given to each device.
 * /device-login replaces that device's code, and /quick-login removes it before comparing, so each
 * code works once and even a wrong one spends it. Failures leave as 302 redirects to /callback
 * with error_code and message, but /user-info reports an unknown token inside a 200 body. The OS
 * picks the port, and stop() ends the server, so later calls fail to connect.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in service, which can't be had here: a plain HTTP server on 127.0.0.1 that
 * answers the SDK's calls from what it is sent. /login with account=NAME (the page's form) and
 * /quick-login with the one-time code of /device-login sign NAME in on the device: a token, the cookies
 * sessionId and DI, and a redirect to /callback?access_token=...; /user-info answers for the tokens it
 * issued; /logout answers a short JSON.
 */
public class SignInServiceStub {
    public static final String COOKIE_DOMAIN = ".sso-portal.example";

    private final HttpServer server;
    private final Map<String, String> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> accountsByDevice = new ConcurrentHashMap<>();
    private final Map<String, String> codesByDevice = new ConcurrentHashMap<>();

    public SignInServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> query = query(exchange);
            String account = query.get("account");
            if (account == null) {
                send(exchange, 200, "<form><input name=\"account\"></form>");
                return;
            }
            try {
                signIn(exchange, account, new JSONObject(query.get("device_info")).getString("device_id"));
            } catch (JSONException | NullPointerException e) {
                redirectError(exchange, 400, "device_info is missing");
            }
        });
        server.createContext("/quick-login", exchange -> {
            Map<String, String> query = query(exchange);
            String deviceId = String.valueOf(query.get("device_id"));
            String code = codesByDevice.remove(deviceId);
            if (code == null || !code.equals(query.get("code"))) {
                redirectError(exchange, 401, "invalid code");
            } else {
                signIn(exchange, query.get("account"), deviceId);
            }
        });
        server.createContext("/device-login", exchange -> {
            String deviceId = String.valueOf(query(exchange).get("device_id"));
            String code = UUID.randomUUID().toString();
            codesByDevice.put(deviceId, code);
            JSONArray accounts = new JSONArray(accountsByDevice.getOrDefault(deviceId, Set.of()));
            send(exchange, 200, json("code", code, "data", accounts));
        });
        server.createContext("/user-info", exchange -> {
            String account = accountsByToken.get(String.valueOf(query(exchange).get("access_token")));
            if (account == null) {
                send(exchange, 200, json("signal", 0, "error_code", 401, "message", "access token not issued"));
            } else {
                JSONObject user = new JSONObject(Map.of("user_id", String.valueOf(Math.abs(account.hashCode())),
                        "username", account, "email", account + "@example.com"));
                send(exchange, 200, json("signal", 1, "message", "OK", "data", user));
            }
        });
        server.createContext("/logout", exchange -> send(exchange, 200, json("signal", 1, "message", "logged out")));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void signIn(HttpExchange exchange, String account, String deviceId) throws IOException {
        String token = UUID.randomUUID().toString();
        accountsByToken.put(token, account);
        accountsByDevice.computeIfAbsent(deviceId, d -> new LinkedHashSet<>()).add(account);
        exchange.getResponseHeaders().add("Set-Cookie", "sessionId=" + UUID.randomUUID() + "; Domain=" + COOKIE_DOMAIN);
        exchange.getResponseHeaders().add("Set-Cookie", "DI=" + deviceId + "; Domain=" + COOKIE_DOMAIN);
        redirect(exchange, "/callback?access_token=" + token);
    }

    private void redirectError(HttpExchange exchange, int code, String message) throws IOException {
        redirect(exchange, "/callback?error_code=" + code + "&message=" + URLEncoder.encode(message, StandardCharsets.UTF_8));
    }

    private void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", getBaseUrl() + location);
        send(exchange, 302, "");
    }

    private static String json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                query.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
