// Stand-in for the iPlan update server (the real one, https://api.updates.example, is outside code that
// can't be had): it offers one release file as the latest Android release. The JSON states the file's
// size and SHA-256, computed from the file as it is when asked, and the file is served as it is when
// downloaded (so a file replaced in between no longer matches what was offered).
//
// Run: java stubs/update/UpdateServer.java <port> <release file> <versionCode> <versionName> [minSdk]
// (JDK 17, no dependencies; port 0 = any free one). It prints "listening on http://127.0.0.1:<port>".
// Point the app at it by writing that URL into <filesDir>/update-server.txt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class UpdateServer {
    static final String RELEASES = "/v1/apps/iplan/android/releases";

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        long versionCode = Long.parseLong(args[2]);
        String versionName = args[3];
        int minSdk = args.length > 4 ? Integer.parseInt(args[4]) : 24;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        String origin = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (!exchange.getRequestMethod().equals("GET")) send(exchange, 405, "text/plain", new byte[0]);
                else if (path.equals(RELEASES + "/latest")) {
                    byte[] bytes = Files.readAllBytes(file);
                    String body = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName.replace("\"", "\\\"")
                        + "\",\"minSdk\":" + minSdk + ",\"downloadUrl\":\"" + origin + RELEASES + "/" + versionCode + "/apk\""
                        + ",\"sizeBytes\":" + bytes.length + ",\"sha256\":\"" + sha256(bytes) + "\",\"releaseNotes\":null}";
                    send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
                } else if (path.equals(RELEASES + "/" + versionCode + "/apk")) {
                    send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
                } else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("listening on " + origin);
        System.out.flush();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
