package uu.os;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * What every test starts behind: a UU home whose uu-client.properties points the session client
 * at the session stand-in from stubs/, run as its own process, and a loopback server that answers
 * with the handler a test sets. The settings are written before the context starts.
 */
public class Loopback {

    public static final File HOME;

    public static final String STUB_URL;

    public static final String REST_URL;

    public static volatile HttpHandler handler;

    static {
        try {
            HOME = Files.createTempDirectory("uu-home").toFile();
            File users = write("users.txt", "alice secret\nbob@x pwd corp\n");
            String java = System.getProperty("java.home") + "/bin/java";
            Process stub = new ProcessBuilder(java, "stubs/SessionStub.java", "0", users.getPath()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            STUB_URL = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> handler.handle(exchange));
            server.start();
            REST_URL = "http://127.0.0.1:" + server.getAddress().getPort();
            write("uu-client.properties", "uu.server-url=" + STUB_URL + "\nuu.demo.server-url=" + REST_URL
                    + "\nuu.demo.server-path-prefix=api\nuu.trust-server-cert=true\nuu.trust-server-hostname=true\n");
            System.setProperty("uu.home", HOME.getPath());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static File write(String name, String content) throws IOException {

        File file = new File(HOME, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Answers with the request as JSON: method, path, query, body and the headers the tests look at.
     */
    public static void echo(HttpExchange exchange) throws IOException {

        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("method", exchange.getRequestMethod());
        request.put("path", exchange.getRequestURI().getPath());
        request.put("query", exchange.getRequestURI().getRawQuery());
        for (String header : new String[] { "Authorization", "X-Test", "Content-Type" }) {
            request.put(header, exchange.getRequestHeaders().getFirst(header));
        }
        request.put("body", IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        answer(exchange, 200, "application/json", new ObjectMapper().writeValueAsBytes(request));
    }

    public static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {

        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
