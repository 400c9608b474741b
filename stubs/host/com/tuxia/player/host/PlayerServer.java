// Stand-in for the player server (legacy device API and modern Player API), which cannot be had
// here: one small HTTPS server on localhost with a self-signed certificate made at start. It serves
// the files of a data folder and keeps its own state: paired displays and their tokens, pending
// enrollments, wrong PIN attempts, heartbeats, statuses and logs. A CMS operator's actions (claim,
// revoke, expire, cut a download short) are POSTs under /cms/.
//
// Data folder: media/ (files served by name to the legacy API and by UUID base name to the modern
// API), tenant.json ({"pin", "legacyPin", "playerLimit"}), desired-state.json,
// standby-presentation.json, application-update.json, queues/<id>.json, rooms/<id>.json and
// plans/<id>.json. A missing file is a 404 (for application-update, a 204).
package com.tuxia.player.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerServer implements AutoCloseable {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_PIN_ATTEMPTS = 5;

    public final Path data;
    public final SSLContext sslContext;
    private final HttpsServer server;
    /** Player tokens of paired displays, by display id; a revoked display is removed. */
    public final Map<String, String> displays = new ConcurrentHashMap<>();
    public final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
    public final List<JSONObject> heartbeats = new ArrayList<>();
    public final List<String> statuses = new ArrayList<>();
    /** Range headers of the media requests answered with a part, in order. */
    public final List<String> ranges = new ArrayList<>();
    /** Byte counts after which the next download of a media file stops, by file name. */
    public final Map<String, Long> cuts = new ConcurrentHashMap<>();
    private int wrongPins;
    private long dataVersion;

    public static final class Enrollment {
        public final String id = UUID.randomUUID().toString();
        public final String token = randomToken();
        public final String claimToken = randomToken();
        public final String name;
        public Instant expiresAt = Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
        public String displayId;
        public boolean revoked;

        Enrollment(String name) {
            this.name = name;
        }
    }

    public PlayerServer(Path data, int port) throws Exception {
        this.data = data;
        sslContext = selfSignedContext();
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server and makes this JVM's HTTPS connections trust it. */
    public static PlayerServer startTrusted(Path data) throws Exception {
        PlayerServer server = new PlayerServer(data, 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.getSocketFactory());
        return server;
    }

    public String origin() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Plays the CMS operator: a POST to /cms/<action>; returns the HTTP status. */
    public int operate(String action, String body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new java.net.URL(origin() + "/cms/" + action).openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    public static void main(String[] args) throws Exception {
        PlayerServer server = new PlayerServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("Player server stand-in at " + server.origin() + " serving " + server.data.toAbsolutePath());
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static SSLContext selfSignedContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=localhost");
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now.toEpochMilli()),
                Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(30, ChronoUnit.DAYS)), subject, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("localhost", keys.getPrivate(), password, new X509Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), RANDOM);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/cms/")) {
                operator(exchange, path.substring(5), new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/devices/api2/") || path.startsWith("/staff/")) {
                legacy(exchange, path, method, form(body));
            } else if (path.startsWith("/api/")) {
                modern(exchange, path, method, body);
            } else {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException error) {
            send(exchange, 400, "text/plain", String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- CMS operator ------------------------------------------------------------------------

    private void operator(HttpExchange exchange, String action, String body) throws IOException {
        String[] parts = action.split("/");
        int status = 404;
        if ("claim".equals(action)) {
            // The claim URL's fragment names the enrollment and its claim token: claim=<id>.<token>.
            String[] claim = body.trim().substring(body.indexOf("claim=") + 6).split("\\.", 2);
            Enrollment enrollment = enrollments.get(claim[0]);
            if (enrollment != null && claim.length == 2 && enrollment.claimToken.equals(claim[1]) && !enrollment.revoked
                    && Instant.now().isBefore(enrollment.expiresAt)) {
                if (enrollment.displayId == null) {
                    enrollment.displayId = UUID.randomUUID().toString();
                    displays.put(enrollment.displayId, enrollment.token);
                }
                status = 200;
            }
        } else if (parts.length == 3 && "displays".equals(parts[0]) && "revoke".equals(parts[2])) {
            status = displays.remove(parts[1]) != null ? 200 : 404;
        } else if (parts.length == 3 && "enrollments".equals(parts[0]) && enrollments.containsKey(parts[1])) {
            Enrollment enrollment = enrollments.get(parts[1]);
            if ("revoke".equals(parts[2])) {
                enrollment.revoked = true;
                status = 200;
            } else if ("expire".equals(parts[2])) {
                enrollment.expiresAt = Instant.now().minusSeconds(1);
                status = 200;
            }
        } else if (parts.length == 3 && "media".equals(parts[0]) && "cut".equals(parts[2])) {
            cuts.put(parts[1], Long.parseLong(body.trim()));
            status = 200;
        }
        send(exchange, status, "text/plain", new byte[0]);
    }

    // ---- Legacy device API -------------------------------------------------------------------

    private void legacy(HttpExchange exchange, String path, String method, Map<String, String> form)
            throws IOException, InterruptedException, JSONException {
        switch (path) {
            case "/staff/auth/create-player-session":
                if (!"POST".equals(method)) {
                    // The staff login form lives elsewhere; a browser-style GET is sent there.
                    exchange.getResponseHeaders().set("Location", "/staff/login");
                    send(exchange, 302, "text/plain", new byte[0]);
                } else if (form.getOrDefault("pin", "").equals(tenant().optString("legacyPin", null))) {
                    sendJson(exchange, 200, new JSONObject().put("session", randomToken()));
                } else {
                    sendJson(exchange, 403, new JSONObject().put("error", "invalid pin"));
                }
                return;
            case "/devices/api2/get-data-v2":
                // Long poll: with wait=<seconds> the answer waits until the data changes or the
                // time is up.
                long version = dataVersion;
                long until = System.currentTimeMillis() + 1000L * Long.parseLong(form.getOrDefault("wait", "0"));
                while (System.currentTimeMillis() < until && version == dataVersion) {
                    Thread.sleep(20);
                }
                JSONArray files = new JSONArray();
                for (Path file : mediaFiles()) {
                    byte[] bytes = Files.readAllBytes(file);
                    files.put(new JSONObject().put("name", file.getFileName().toString()).put("size", bytes.length)
                            .put("md5", hex("MD5", bytes)).put("sha256", hex("SHA-256", bytes)));
                }
                sendJson(exchange, 200, new JSONObject().put("player", String.valueOf(exchange.getRequestHeaders().getFirst("Player-Mac")))
                        .put("files", files).put("version", dataVersion));
                return;
            case "/devices/api2/get-file":
            case "/devices/api2/download-font":
                Path file = data.resolve("media").resolve(form.getOrDefault("file", "")).normalize();
                if (!"POST".equals(method) || !file.getParent().equals(data.resolve("media").normalize()) || !Files.isRegularFile(file)) {
                    exchange.getResponseHeaders().set("error", "file not found");
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    sendFile(exchange, 200, file, 0, Files.size(file), "application/octet-stream");
                }
                return;
            case "/devices/api2/set-status":
            case "/devices/api2/set-log-ltz":
                synchronized (statuses) {
                    statuses.add(path + " " + new JSONObject(form));
                    dataVersion++;
                    sendJson(exchange, 200, new JSONObject().put("stored", statuses.size()));
                }
                return;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // ---- Modern Player API -------------------------------------------------------------------

    private void modern(HttpExchange exchange, String path, String method, byte[] body) throws IOException, JSONException {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        if ("/api/v1/player-enrollment-requests".equals(path) && "POST".equals(method)) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            Enrollment enrollment = new Enrollment(request.getString("name"));
            request.getString("deviceFingerprint");
            enrollments.put(enrollment.id, enrollment);
            sendJson(exchange, 202, new JSONObject().put("status", "pending").put("enrollmentId", enrollment.id)
                    .put("enrollmentToken", enrollment.token).put("expiresAt", enrollment.expiresAt.toString())
                    .put("name", enrollment.name).put("claimPath", "/cms#claim=" + enrollment.id + "." + enrollment.claimToken));
            return;
        }
        if (path.startsWith("/api/v1/player-enrollments/") && "GET".equals(method)) {
            Enrollment enrollment = enrollments.get(path.substring("/api/v1/player-enrollments/".length()));
            if (enrollment == null || (enrollment.displayId == null && !Instant.now().isBefore(enrollment.expiresAt))) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (enrollment.revoked || !enrollment.token.equals(token)) {
                send(exchange, 401, "text/plain", new byte[0]);
            } else if (enrollment.displayId != null) {
                sendJson(exchange, 200, new JSONObject().put("status", "approved").put("displayId", enrollment.displayId).put("name", enrollment.name));
            } else {
                sendJson(exchange, 200, new JSONObject().put("status", "pending").put("expiresAt", enrollment.expiresAt.toString()).put("name", enrollment.name));
            }
            return;
        }
        if ("/api/displays/register".equals(path) && "POST".equals(method)) {
            register(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            return;
        }
        if (!path.startsWith("/api/v1/player/") || !displays.containsValue(token)) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String route = path.substring("/api/v1/player/".length());
        String[] parts = route.split("/");
        if ("GET".equals(method) && "desired-state".equals(route)) {
            Path state = data.resolve("desired-state.json");
            if (!Files.isRegularFile(state)) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] bytes = Files.readAllBytes(state);
            String etag = "\"sha256:" + hex("SHA-256", bytes) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                send(exchange, 304, null, new byte[0]);
            } else {
                send(exchange, 200, "application/json", bytes);
            }
        } else if ("GET".equals(method) && "time".equals(route)) {
            sendJson(exchange, 200, new JSONObject().put("serverTime", Instant.now().toString()));
        } else if ("GET".equals(method) && parts.length == 2 && "media".equals(parts[0])) {
            media(exchange, parts[1]);
        } else if ("POST".equals(method) && "heartbeat".equals(route)) {
            synchronized (heartbeats) {
                heartbeats.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                sendJson(exchange, 200, new JSONObject().put("received", heartbeats.size()).put("serverTime", Instant.now().toString()));
            }
        } else if ("POST".equals(method) && "application-update-report".equals(route)) {
            synchronized (statuses) {
                statuses.add(route + " " + new String(body, StandardCharsets.UTF_8));
            }
            sendJson(exchange, 202, new JSONObject().put("accepted", true));
        } else if ("GET".equals(method)) {
            // Documents kept in the data folder: standby-presentation, application-update,
            // queues/<id>/display, integrations/zeitwart/rooms/<id>, wayfinding/plans/<id>/route.
            Path document = "standby-presentation".equals(route) || "application-update".equals(route) ? data.resolve(route + ".json")
                    : parts.length == 3 && "queues".equals(parts[0]) ? data.resolve("queues").resolve(parts[1] + ".json")
                    : parts.length == 4 && "rooms".equals(parts[2]) ? data.resolve("rooms").resolve(parts[3] + ".json")
                    : parts.length == 4 && "plans".equals(parts[1]) ? data.resolve("plans").resolve(parts[2] + ".json") : null;
            if (document != null && Files.isRegularFile(document)) {
                send(exchange, 200, "application/json", Files.readAllBytes(document));
            } else {
                send(exchange, "application-update".equals(route) ? 204 : 404, null, new byte[0]);
            }
        } else {
            send(exchange, 405, "text/plain", new byte[0]);
        }
    }

    private synchronized void register(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject tenant = tenant();
        request.getString("deviceFingerprint");
        if (wrongPins >= MAX_PIN_ATTEMPTS) {
            send(exchange, 429, "text/plain", new byte[0]);
        } else if (!request.getString("pairingCode").equals(tenant.optString("pin", null))) {
            wrongPins++;
            sendJson(exchange, 400, new JSONObject().put("error", "invalid pin"));
        } else if (displays.size() >= tenant.optInt("playerLimit", Integer.MAX_VALUE)) {
            sendJson(exchange, 409, new JSONObject().put("error", "player limit reached"));
        } else {
            wrongPins = 0;
            String displayId = UUID.randomUUID().toString();
            String token = randomToken();
            displays.put(displayId, token);
            sendJson(exchange, 201, new JSONObject().put("displayId", displayId).put("token", token).put("name", request.getString("name")));
        }
    }

    /** A media file by its UUID base name, whole or from a "bytes=<offset>-" range. */
    private void media(HttpExchange exchange, String id) throws IOException {
        Path file = null;
        for (Path candidate : mediaFiles()) {
            String name = candidate.getFileName().toString();
            if (name.substring(0, name.contains(".") ? name.lastIndexOf('.') : name.length()).equals(id)) {
                file = candidate;
            }
        }
        if (file == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long size = Files.size(file);
        String etag = "\"sha256:" + hex("SHA-256", Files.readAllBytes(file)) + "\"";
        String type = contentType(file.getFileName().toString());
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
            long offset = Long.parseLong(range.substring(6, range.length() - 1));
            synchronized (ranges) {
                ranges.add(range);
            }
            if (offset >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (size - 1) + "/" + size);
            sendFile(exchange, 206, file, offset, size - offset, type);
        } else {
            sendFile(exchange, 200, file, 0, size, type);
        }
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "mp4":
            case "webm":
                return "video/" + extension;
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "jpg":
                return "image/jpeg";
            default:
                return "image/" + extension;
        }
    }

    private JSONObject tenant() throws IOException, JSONException {
        Path file = data.resolve("tenant.json");
        return Files.isRegularFile(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }

    private List<Path> mediaFiles() throws IOException {
        Path folder = data.resolve("media");
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
                text.append(String.format("%02x", b & 0xff));
            }
            return text.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body.length == 0 || status == 204 || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            exchange.getResponseBody().write(body);
        }
    }

    /** Sends length bytes of the file from offset; a cut set for the file stops the body early. */
    private void sendFile(HttpExchange exchange, int status, Path file, long offset, long length, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        Long cut = cuts.remove(file.getFileName().toString());
        exchange.sendResponseHeaders(status, length);
        try (InputStream input = Files.newInputStream(file)) {
            input.skipNBytes(offset);
            OutputStream out = exchange.getResponseBody();
            long left = cut == null ? length : Math.min(length, cut);
            byte[] buffer = new byte[8192];
            for (int read; left > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= read) {
                out.write(buffer, 0, read);
            }
            out.flush();
            if (cut != null) {
                // Ends the connection midway, as a dropped network would.
                throw new IOException("download cut after " + cut + " bytes");
            }
        }
    }
}
