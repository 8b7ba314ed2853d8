// Stand-in for the launcher's update service, which does not exist here: a small HTTP server on
// 127.0.0.1 that answers the launcher manifest and serves the stand-in game client jar.
// Run from the project root: java stubs/UpdateService.java <port, 0 for a free one> [data file] [client jar]
// The data file is read on every request; the client's url and SHA-256 checksum are added from the jar.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateService {
    private static final String MANIFEST_PATH = "/api/client/launcher";
    private static final String CLIENT_PATH = "/downloads/game-client.jar";
    private static final Pattern CLIENT_OBJECT = Pattern.compile("\"client\"\\s*:\\s*\\{");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/update-service.json");
        Path clientJar = Path.of(args.length > 2 ? args[2] : "stubs/target/game-client.jar");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (MANIFEST_PATH.equals(path)) {
                    String manifest = withClientDownload(Files.readString(dataFile), base + CLIENT_PATH, sha256(clientJar));
                    send(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
                } else if (CLIENT_PATH.equals(path)) {
                    send(exchange, 200, "application/java-archive", Files.readAllBytes(clientJar));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("Update service stand-in listening on port " + server.getAddress().getPort());
        System.out.println("Manifest: " + base + MANIFEST_PATH);
    }

    private static String withClientDownload(String data, String url, String checksum) {
        Matcher client = CLIENT_OBJECT.matcher(data);
        if (!client.find()) {
            return data;
        }
        String fields = "\"url\": \"" + url + "\", \"checksum\": \"" + checksum + "\", ";
        return data.substring(0, client.end()) + fields + data.substring(client.end());
    }

    private static String sha256(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
