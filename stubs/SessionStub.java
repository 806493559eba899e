/*
 * Stand-in for the session service (UESSession and UESHandshakeService) that SessionClient calls.
 * It is not the real sign-in service: a plain HTTP server on 127.0.0.1 for tests and the README
 * example, which keeps its sessions in memory and computes each answer from the request.
 *
 * Start: java stubs/SessionStub.java <port, 0 for any free one> <users file>
 * It prints "SessionStub listening on <port>" once it serves.
 * Users file: one user a line, "accessCode1 accessCode2 [realm]"; a line starting with # is skipped.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionStub {

    private static final String INVALID_CREDENTIALS = "UU.OS/E05400.M03";

    /** Access code 2 of each user, by its realm (empty when none), a space and access code 1. */
    private static final Map<String, String> users = new HashMap<>();

    /** User and initiator of each session, by its token. */
    private static final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {

        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 2 && !fields[0].startsWith("#")) {
                users.put((fields.length > 2 ? fields[2] : "") + " " + fields[0], fields[1]);
            }
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", SessionStub::handle);
        server.start();
        System.out.println("SessionStub listening on " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {

        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            if (path.contains("/UESHandshakeService/") && method.equals("handshake")) {
                if (!isJwt(authorization)) {
                    unauthorized(exchange, "Not a well-formed Bearer token.");
                } else {
                    answer(exchange, 200, "true");
                }
            } else if (path.contains("/UESSession/") && method.equals("login")) {
                login(exchange, authorization);
            } else if (path.contains("/UESSession/")) {
                String[] session = authorization != null ? sessions.get(authorization) : null;
                if (session == null) {
                    unauthorized(exchange, "Unknown session token.");
                    return;
                }
                String territory = getQueryParameter(exchange, "uesuri");
                switch (method) {
                case "getPersonalRole":
                    answer(exchange, 200, quote("ues:PERSONAL:" + session[0]));
                    break;
                case "getInitiatorPersonalRole":
                    answer(exchange, 200, quote("ues:PERSONAL:" + session[1]));
                    break;
                case "getAccessRole":
                    answer(exchange, 200, quote(territory + ":" + session[0]));
                    break;
                case "getInitiatorAccessRole":
                    answer(exchange, 200, quote(territory + ":" + session[1]));
                    break;
                default:
                    answer(exchange, 404, "{\"code\":\"NOT-FOUND\"}");
                }
            } else {
                answer(exchange, 404, "{\"code\":\"NOT-FOUND\"}");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Checks Basic credentials "accessCode1[@realm]:accessCode2", where an @ of access code 1 is
     * escaped as \@, and opens a session whose initiator is the user of the token in the body.
     */
    private static void login(HttpExchange exchange, String authorization) throws IOException {

        String currentToken = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\"", "").trim();
        if (authorization == null || !authorization.startsWith("Basic ")) {
            unauthorized(exchange, "Basic credentials are missing.");
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        String accessCode1 = colon < 0 ? credentials : credentials.substring(0, colon);
        String accessCode2 = colon < 0 ? "" : credentials.substring(colon + 1);
        String realm = null;
        for (int i = 0; i < accessCode1.length(); i++) {
            if (accessCode1.charAt(i) == '@' && (i == 0 || accessCode1.charAt(i - 1) != '\\')) {
                realm = accessCode1.substring(i + 1);
                accessCode1 = accessCode1.substring(0, i);
                break;
            }
        }
        accessCode1 = accessCode1.replace("\\@", "@");
        if (!accessCode2.equals(users.get((realm != null ? realm : "") + " " + accessCode1))) {
            unauthorized(exchange, "Invalid access codes.");
            return;
        }
        String user = accessCode1 + (realm != null ? "@" + realm : "");
        String[] current = sessions.get(currentToken);
        String token = UUID.randomUUID().toString();
        sessions.put(token, new String[] { user, current != null ? current[0] : user });
        answer(exchange, 200, quote(token));
    }

    /** A well-formed Bearer JWT has a JSON header and payload in base64url, and a signature. */
    private static boolean isJwt(String authorization) {

        if (authorization == null || !authorization.toLowerCase().startsWith("bearer ")) {
            return false;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        try {
            return parts.length == 3 && !parts[2].isEmpty()
                    && new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8).trim().startsWith("{")
                    && new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).trim().startsWith("{");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String getQueryParameter(HttpExchange exchange, String name) throws IOException {

        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static void unauthorized(HttpExchange exchange, String message) throws IOException {

        answer(exchange, 401, "{\"code\":\"" + INVALID_CREDENTIALS + "\",\"errorMessages\":[{\"code\":\"" + INVALID_CREDENTIALS
                + "\",\"localizedMessage\":" + quote(message) + "}]}");
    }

    private static String quote(String text) {

        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {

        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
