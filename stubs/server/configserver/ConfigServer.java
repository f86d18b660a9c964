/*
 * Small working replacement of the config server that ApiClient talks to (the real one can't be
 * had here). Loopback only. POST /api/v1/hello?pkg=&cc= answers the config of package pkg, read
 * per request from <configs dir>/<pkg>.json, encoded the way SplashActivity.decodeData reads it:
 * URL-encoded (UTF-8) JSON, AES/CBC/PKCS5Padding under the key Decryptor holds, lowercase hex,
 * sent as the bare body. An unknown package gets 404, a request without pkg 400.
 *
 * Start: java stubs/server/configserver/ConfigServer.java PORT [CONFIGS_DIR]
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ConfigServer {

    private static final byte[] KEY = "k3y-Spl4sh-C0nf1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "iv-Spl4sh-C0nf1g".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;
    private final Path configs;

    /** Starts serving on the loopback address; port 0 takes a free one. */
    public ConfigServer(int port, Path configs) throws IOException {
        this.configs = configs;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/hello", this::hello);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void hello(HttpExchange exchange) throws IOException {
        String pkg = queryParameter(exchange.getRequestURI().getRawQuery(), "pkg");
        Path file = pkg == null ? null : configs.resolve(pkg + ".json");
        int status = !"POST".equals(exchange.getRequestMethod()) ? 405
                : pkg == null || pkg.isEmpty() ? 400 : Files.isRegularFile(file) ? 200 : 404;
        byte[] body = new byte[0];
        if (status == 200) {
            try {
                body = encode(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public static String encode(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        byte[] encrypted = cipher.doFinal(URLEncoder.encode(json, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : encrypted) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = new ConfigServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/server/configs"));
        System.out.println("Config server on http://127.0.0.1:" + server.port() + "/");
    }
}
