// Stand-in for the iPlan cloud (the real service is outside code that can't be had): sign-in by a
// one-time e-mail code, accounts, data spaces with revisioned records (push/pull with conflicts),
// membership, Alipay orders, feedback, the product catalogue and the devices' certificates for LAN
// image sync (an authority key made at each start signs them), over plain HTTP/JSON.
// It is a sign-in and billing stand-in: it never takes a payment, so orders stay unpaid and a redeem
// code is always refused. A membership exists only where <data dir>/memberships.json (the billing
// records, which this program only reads) names the user: {"<userId>": {"type": "lifetime", "expiresAt": null}}.
// E-mail codes are "sent" to the console and appended to <data dir>/mail.txt.
//
// Run: java stubs/cloud/CloudServer.java <port> <data dir>   (JDK 17, no dependencies; port 0 = any free one)
// It prints "listening on http://127.0.0.1:<port>". Catalogue: <data dir>/products.json, else products.json
// beside this file. Everything else lives in <data dir>/cloud-data.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {
    static final String APP_ID = "iplan";
    static final long CODE_TTL = 600, RESEND_AFTER = 60, ORDER_TTL = 900;
    static final SecureRandom RANDOM = new SecureRandom();

    final Path dir;
    final Map<String, Object> data; // accounts, tokens, spaces, orders, feedback
    final Map<String, Map<String, Object>> challenges = new HashMap<>(); // in memory: codes are short-lived
    final KeyPair authority; // signs the devices' certificates; a new one each start

    CloudServer(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        Path file = dir.resolve("cloud-data.json");
        data = Files.exists(file) ? obj(Json.parse(Files.readString(file))) : new LinkedHashMap<>();
        for (String table : List.of("accounts", "tokens", "spaces", "orders")) data.putIfAbsent(table, new LinkedHashMap<>());
        data.putIfAbsent("feedback", new ArrayList<>());
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            authority = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java CloudServer.java <port> <data dir>");
            System.exit(2);
        }
        CloudServer cloud = new CloudServer(Path.of(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", cloud::handle);
        http.start(); // one dispatcher thread: requests are handled one at a time
        System.out.println("listening on http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** An error answer: {"error": code, "message": text} with the HTTP status. */
    static class Failure extends Exception {
        final int status;
        final String code;
        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), body.isBlank() ? new LinkedHashMap<>() : Json.parse(body),
                ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Failure f) {
            status = f.status;
            answer = Map.of("error", f.code, "message", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = Map.of("error", "bad_request", "message", "请求格式错误：" + e.getMessage());
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    Object route(String method, String path, Object body, String auth) throws Failure, IOException {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + path;
        if (route.equals("POST /v1/auth/code")) return sendCode(str(obj(body).get("email")));
        if (route.equals("POST /v1/auth/login")) return login(obj(body));
        if (route.matches("GET /v1/membership/(android|wechat)/products")) return catalogue(p[2]);
        if (route.equals("POST /v1/feedback")) return feedback(obj(body), auth == null ? null : user(auth));
        String userId = user(auth);
        if (route.equals("POST /v1/auth/logout")) {
            table("tokens").remove(auth.substring(7));
            save();
            return Map.of();
        }
        if (route.equals("GET /v1/account")) return account(userId);
        if (route.equals("GET /v1/membership")) return membership(userId);
        if (route.equals("POST /v1/membership/redeem")) throw new Failure(400, "invalid_redeem_code", "兑换码无效或已使用");
        if (method.equals("POST") && p.length == 4 && p[1].equals("spaces") && p[3].equals("sync")) return sync(userId, p[2], obj(body));
        if (method.equals("POST") && p.length == 4 && p[1].equals("spaces") && p[3].equals("devices")) return device(userId, p[2], obj(body));
        if (route.equals("POST /v1/orders/alipay")) return createOrder(userId, obj(obj(body).get("quote")));
        if (route.equals("GET /v1/orders/alipay/latest")) {
            return table("orders").values().stream().map(CloudServer::obj).filter(o -> userId.equals(o.get("userId")))
                .reduce((a, b) -> b).map(this::orderView).orElse(null);
        }
        if (method.equals("GET") && p.length == 4 && path.startsWith("/v1/orders/alipay/")) {
            Map<String, Object> order = obj(table("orders").get(p[3]));
            if (order == null || !userId.equals(order.get("userId"))) throw new Failure(404, "order_not_found", "订单不存在");
            return orderView(order);
        }
        throw new Failure(404, "not_found", "没有这个接口：" + route);
    }

    // ------------------------------------------------------------------ LAN image sync

    /**
     * A device's certificate for a space: X.509 over the device's public key {publicKey: hex SubjectPublicKeyInfo},
     * its URI name the space's scope, signed by the authority. Answers {certificate, authority, scope} (hex DER).
     * Only the space's owner with an active membership gets one.
     */
    Object device(String userId, String spaceId, Map<String, Object> body) throws Failure {
        Map<String, Object> space = obj(table("spaces").get(spaceId));
        if (space == null || !userId.equals(space.get("owner"))) throw new Failure(403, "space_forbidden", "无权访问这个数据空间");
        if (!(Boolean) membership(userId).get("active")) throw new Failure(402, "membership_required", "云同步需要会员");
        String scope = "iplan://spaces/" + spaceId;
        try {
            byte[] key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(str(body.get("publicKey"))))).getEncoded();
            byte[] ecdsaSha256 = der(0x30, der(0x06, HexFormat.of().parseHex("2a8648ce3d040302")));
            byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 0x04, 0x03}), der(0x0c, "iPlan LAN".getBytes(StandardCharsets.UTF_8)))));
            DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
            Instant now = Instant.now();
            byte[] validity = der(0x30, der(0x17, utc.format(now.minusSeconds(3600)).getBytes()), der(0x17, utc.format(now.plusSeconds(30L * 86400)).getBytes()));
            byte[] serial = new byte[8];
            RANDOM.nextBytes(serial);
            serial[0] = (byte) ((serial[0] & 0x3f) | 0x40);
            byte[] san = der(0xa3, der(0x30, der(0x30, der(0x06, new byte[] {0x55, 0x1d, 0x11}), der(0x04, der(0x30, der(0x86, scope.getBytes(StandardCharsets.US_ASCII)))))));
            byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, serial), ecdsaSha256, name, validity, name, key, san);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(authority.getPrivate());
            signer.update(tbs);
            byte[] signature = signer.sign();
            byte[] bits = new byte[signature.length + 1];
            System.arraycopy(signature, 0, bits, 1, signature.length);
            byte[] certificate = der(0x30, tbs, ecdsaSha256, der(0x03, bits));
            return Map.of("certificate", HexFormat.of().formatHex(certificate), "authority", HexFormat.of().formatHex(authority.getPublic().getEncoded()), "scope", scope);
        } catch (Exception e) {
            throw new Failure(400, "invalid_device_key", "设备公钥无效");
        }
    }

    /** One DER element: tag, length, the parts one after another. */
    static byte[] der(int tag, byte[]... parts) {
        java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        int n = content.size();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(tag);
        if (n < 0x80) out.write(n);
        else if (n < 0x100) out.writeBytes(new byte[] {(byte) 0x81, (byte) n});
        else out.writeBytes(new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n});
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ sign-in

    Object sendCode(String email) throws Failure, IOException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "invalid_email", "邮箱地址无效");
        email = email.trim().toLowerCase();
        long now = Instant.now().getEpochSecond();
        String id = token(8), code = String.format("%06d", RANDOM.nextInt(1_000_000));
        challenges.put(id, new HashMap<>(Map.of("email", email, "code", code, "sentAt", now, "attempts", 0L)));
        String line = Instant.now() + " to " + email + ": iPlan code " + code + "\n";
        System.out.print(line);
        Files.writeString(dir.resolve("mail.txt"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return Map.of("challengeId", id, "expiresIn", CODE_TTL, "resendAfter", RESEND_AFTER);
    }

    Object login(Map<String, Object> body) throws Failure, IOException {
        Map<String, Object> c = challenges.get(str(body.get("challengeId")));
        long now = Instant.now().getEpochSecond();
        if (c == null || now > num(c.get("sentAt")) + CODE_TTL) throw new Failure(401, "challenge_expired", "验证码已失效，请重新获取");
        if (!c.get("code").equals(str(body.get("code")))) {
            c.put("attempts", num(c.get("attempts")) + 1);
            if (num(c.get("attempts")) >= 5) challenges.remove(str(body.get("challengeId")));
            throw new Failure(401, "invalid_code", "验证码错误");
        }
        challenges.remove(str(body.get("challengeId"))); // a code is accepted once
        String email = str(c.get("email"));
        Map<String, Object> account = obj(table("accounts").get(email));
        if (account == null) {
            account = new LinkedHashMap<>(Map.of("userId", "u" + token(8), "email", email, "appId", APP_ID));
            table("accounts").put(email, account);
            Map<String, Object> space = new LinkedHashMap<>();
            space.put("owner", account.get("userId"));
            space.put("label", email);
            space.put("revision", 0L);
            space.put("records", new LinkedHashMap<>());
            table("spaces").put("s" + token(8), space);
        }
        String token = token(24);
        table("tokens").put(token, account.get("userId"));
        save();
        return Map.of("token", token, "user", account);
    }

    String user(String auth) throws Failure {
        Object userId = auth == null || !auth.startsWith("Bearer ") ? null : table("tokens").get(auth.substring(7));
        if (userId == null) throw new Failure(401, "unauthorized", "登录已失效，请重新验证邮箱");
        return (String) userId;
    }

    Object account(String userId) {
        Map<String, Object> user = table("accounts").values().stream().map(CloudServer::obj).filter(a -> userId.equals(a.get("userId"))).findFirst().orElseThrow();
        List<Object> spaces = new ArrayList<>();
        table("spaces").forEach((id, s) -> {
            if (userId.equals(obj(s).get("owner"))) spaces.add(Map.of("id", id, "owner", userId, "label", obj(s).get("label")));
        });
        return Map.of("user", user, "membership", membership(userId), "spaces", spaces);
    }

    /** From the billing records (memberships.json), read afresh on every question. */
    Map<String, Object> membership(String userId) {
        Map<String, Object> record = null;
        try {
            Path file = dir.resolve("memberships.json");
            if (Files.exists(file)) record = obj(obj(Json.parse(Files.readString(file))).get(userId));
        } catch (IOException | RuntimeException e) {
            System.err.println("memberships.json unreadable: " + e);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", record == null ? "free" : str(record.get("type")));
        m.put("expiresAt", record == null ? null : record.get("expiresAt"));
        m.put("active", record != null && (record.get("expiresAt") == null || Instant.parse(str(record.get("expiresAt"))).isAfter(Instant.now())));
        return m;
    }

    // ------------------------------------------------------------------ sync

    /**
     * Pushes: each change {entity_type, entity_id, base_revision, deleted, payload} is accepted when its base is
     * the record's current revision (0 = new) or it matches what the server holds; otherwise it is a
     * conflict answered with the server's copy. Pull: every record changed after `since`.
     */
    Object sync(String userId, String spaceId, Map<String, Object> body) throws Failure, IOException {
        Map<String, Object> space = obj(table("spaces").get(spaceId));
        if (space == null || !userId.equals(space.get("owner"))) throw new Failure(403, "space_forbidden", "无权访问这个数据空间");
        if (!(Boolean) membership(userId).get("active")) throw new Failure(402, "membership_required", "云同步需要会员");
        Map<String, Object> records = obj(space.get("records"));
        List<Object> results = new ArrayList<>();
        for (Object item : (List<?>) body.getOrDefault("changes", List.of())) {
            Map<String, Object> change = obj(item);
            String type = str(change.get("entity_type")), id = str(change.get("entity_id"));
            boolean deleted = Boolean.TRUE.equals(change.get("deleted"));
            Map<String, Object> result = new LinkedHashMap<>(Map.of("entity_type", String.valueOf(type), "entity_id", String.valueOf(id)));
            results.add(result);
            if (type == null || id == null || type.isEmpty() || id.isEmpty() || (!deleted && !(change.get("payload") instanceof Map))) {
                result.put("status", "rejected");
                continue;
            }
            String key = type + "/" + id;
            Map<String, Object> current = obj(records.get(key));
            long revision = current == null ? 0 : num(current.get("revision"));
            boolean same = current == null ? deleted
                : Boolean.TRUE.equals(current.get("deleted")) ? deleted : !deleted && Json.write(current.get("payload")).equals(Json.write(change.get("payload")));
            if (same) {
                result.put("status", "accepted");
                result.put("revision", revision);
            } else if (num(change.get("base_revision")) == revision) {
                long next = num(space.get("revision")) + 1;
                space.put("revision", next);
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("entity_type", type);
                record.put("entity_id", id);
                record.put("revision", next);
                record.put("deleted", deleted);
                record.put("payload", deleted ? null : change.get("payload"));
                records.remove(key); // re-inserted last, so records stay in revision order
                records.put(key, record);
                result.put("status", "accepted");
                result.put("revision", next);
            } else {
                Map<String, Object> remote = new LinkedHashMap<>();
                remote.put("serverRevision", revision);
                remote.put("deleted", Boolean.TRUE.equals(current.get("deleted")));
                remote.put("payload", current.get("payload"));
                result.put("status", "conflict");
                result.put("remote", remote);
            }
        }
        save();
        long since = num(body.getOrDefault("since", 0L));
        List<Object> changes = records.values().stream().filter(r -> num(obj(r).get("revision")) > since).toList();
        return Map.of("results", results, "changes", changes, "revision", space.get("revision"));
    }

    // ------------------------------------------------------------------ catalogue, orders, feedback

    Object catalogue(String platform) throws IOException, Failure {
        Path file = dir.resolve("products.json");
        if (!Files.exists(file)) {
            try {
                file = Path.of(CloudServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("products.json");
            } catch (Exception e) {
                throw new Failure(503, "catalogue_missing", "商品目录不可用");
            }
        }
        return obj(Json.parse(Files.readString(file))).getOrDefault(platform, List.of());
    }

    /** The quote {productId, amountFen, duration} must match the catalogue, else offer_changed. */
    Object createOrder(String userId, Map<String, Object> quote) throws Failure, IOException {
        Map<String, Object> product = null;
        for (Object p : (List<?>) catalogue("android")) if (obj(p).get("id").equals(quote.get("productId"))) product = obj(p);
        Object payable = product == null ? null : product.get("promoPriceFen") != null ? product.get("promoPriceFen") : product.get("originalPriceFen");
        if (product == null || num(payable) != num(quote.get("amountFen")) || !Json.write(product.get("duration")).equals(Json.write(quote.get("duration")))) {
            throw new Failure(409, "offer_changed", "商品价格或内容已变化，请重新选择");
        }
        String id = "o" + token(10);
        long now = Instant.now().getEpochSecond();
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("id", id);
        order.put("userId", userId);
        order.put("productId", product.get("id"));
        order.put("amountFen", num(payable));
        order.put("createdAt", now);
        order.put("expiresAt", Instant.ofEpochSecond(now + ORDER_TTL).toString());
        order.put("orderString", "app_id=" + APP_ID + "-stub&out_trade_no=" + id + "&total_amount=" + String.format("%.2f", num(payable) / 100.0)
            + "&subject=" + product.get("id"));
        table("orders").put(id, order);
        save();
        return orderView(order);
    }

    /** No payment ever reaches this stand-in: an order is pending until it expires. */
    Object orderView(Map<String, Object> order) {
        boolean expired = Instant.now().isAfter(Instant.parse(str(order.get("expiresAt"))));
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", order.get("id"));
        view.put("state", expired ? "expired" : "pending");
        view.put("orderString", expired ? null : order.get("orderString"));
        view.put("expiresAt", order.get("expiresAt"));
        return view;
    }

    Object feedback(Map<String, Object> body, String userId) throws Failure, IOException {
        String content = str(body.get("content"));
        if (content == null || content.isBlank() || str(body.get("submissionId")) == null) throw new Failure(400, "invalid_feedback", "反馈内容不能为空");
        @SuppressWarnings("unchecked") List<Object> all = (List<Object>) data.get("feedback");
        boolean known = all.stream().anyMatch(f -> body.get("submissionId").equals(obj(f).get("submissionId")));
        if (!known) { // a retry of the same submission is stored once
            Map<String, Object> stored = new LinkedHashMap<>(body);
            stored.put("userId", userId);
            stored.put("receivedAt", Instant.now().toString());
            all.add(stored);
            save();
        }
        return Map.of("submissionId", body.get("submissionId"));
    }

    // ------------------------------------------------------------------ storage and helpers

    void save() throws IOException {
        Path tmp = dir.resolve("cloud-data.json.tmp");
        Files.writeString(tmp, Json.write(data));
        Files.move(tmp, dir.resolve("cloud-data.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    Map<String, Object> table(String name) {
        return obj(data.get(name));
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    static String str(Object o) {
        return o instanceof String s ? s : null;
    }

    static long num(Object o) {
        return o instanceof Number n ? n.longValue() : o instanceof Json.Num n ? (long) Double.parseDouble(n.text()) : 0;
    }

    /** Minimal JSON: objects keep their key order, numbers keep their text. */
    static final class Json {
        record Num(String text) {}

        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing characters at " + p.i);
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = (String) value();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected } at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ] at " + i);
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch != '\\') { b.append(ch); continue; }
                    ch = s.charAt(++i);
                    switch (ch) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                        default -> b.append(ch);
                    }
                }
                i++;
                return b.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return new Num(s.substring(start, i));
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        static void write(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof Num n) b.append(n.text());
            else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) b.append(',');
                    write(l.get(k), b);
                }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
