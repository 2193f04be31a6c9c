// Stand-in for the Summit HR mobile-enabler server, which can't be had here. It keeps its own
// list of activation codes and their mobile URLs (activation-codes.properties beside it) and
// answers the two calls the app makes, ActivateClient and GetMobileUrl, on 127.0.0.1.
// Run on its own: java stubs/server/summit/MobileEnablerServer.java [port] [codes file]
package summit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MobileEnablerServer {

    public static final String CODES_FILE = "stubs/server/summit/activation-codes.properties";

    private final HttpServer server;
    private final Properties codes = new Properties();

    public MobileEnablerServer(int port, String codesFile) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(codesFile))) {
            codes.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/validation/ActivateClient", exchange -> answer(exchange, true));
        server.createContext("/api/validation/GetMobileUrl", exchange -> answer(exchange, false));
        server.start();
    }

    /** The URL of one of the calls, e.g. url("ActivateClient"). */
    public String url(String call) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/validation/" + call;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean activate) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"Status\":\"failed\"}");
            return;
        }
        String code = form(exchange.getRequestBody()).get("ActivationCode");
        String mobileUrl = code == null ? null : codes.getProperty(code.trim());
        if (mobileUrl != null) {
            send(exchange, 200, "{\"Status\":\"SUC\",\"MobileUrl\":" + quote(mobileUrl) + "}");
        } else if (activate) {
            send(exchange, 200, "{\"Status\":\"FAL\",\"InvalidationReason\":"
                    + quote("Activation code " + code + " is not valid") + "}");
        } else {
            send(exchange, 200, "{\"Status\":\"failed\"}");
        }
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        MobileEnablerServer server = new MobileEnablerServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : CODES_FILE);
        System.out.println(server.url("ActivateClient"));
        System.out.println(server.url("GetMobileUrl"));
    }
}
