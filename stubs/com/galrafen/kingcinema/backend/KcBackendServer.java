// Stand-in for the app's backend (not part of this repository): the chat reply endpoints
// (/api/chat.php, /api/chat_groups.php?action=send_message) and the notification receipt endpoint
// (/api/notification_receipts.php), served over HTTPS on 127.0.0.1 at an ephemeral port. It checks
// each request's signed headers the way the app builds them (body SHA-256, seed HMAC over the
// bootstrap payload, SHA256withECDSA over the signed payload with the device's registered public
// key, session token, device id, key id, unused nonce), answers 401 when they fail, and records
// every request. It stops itself after lifetimeMs.
package com.galrafen.kingcinema.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class KcBackendServer implements AutoCloseable {
    /** One request as received: path, raw query, headers (first value each), body, status answered. */
    public static final class Request {
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;
        public final int status;

        Request(String path, String query, Map<String, String> headers, String body, int status) {
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.status = status;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final String seed;
    private final String token;
    private final String device;
    private final String principal;
    private final PublicKey deviceKey;
    private final Set<String> nonces = new HashSet<>();
    private final Set<String> receipts = new HashSet<>();
    private final Map<String, Long> messages = new HashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "kc-backend");
        thread.setDaemon(true);
        return thread;
    });

    public KcBackendServer(SSLContext tls, String seed, String token, String device, String principal,
                           PublicKey deviceKey, long lifetimeMs) throws IOException {
        this.seed = seed;
        this.token = token;
        this.device = device;
        this.principal = principal;
        this.deviceKey = deviceKey;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(lifetimeMs);
            } catch (InterruptedException ignored) {
            }
            close();
        }, "kc-backend-lifetime");
        stopper.setDaemon(true);
        stopper.start();
    }

    /** The base URL the app is pointed at (the "api" of the launch prefs). */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        int status = 200;
        JSONObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = new JSONObject().put("success", false);
            } else if (!verified(headers, path, query == null ? "" : query, body)) {
                status = 401;
                answer = new JSONObject().put("success", false).put("error", "signature");
            } else if (path.equals("/api/notification_receipts.php")) {
                answer = receipts(new JSONObject(body));
            } else if (path.equals("/api/chat.php") || (path.equals("/api/chat_groups.php")
                && "action=send_message".equals(query))) {
                answer = message(new JSONObject(body));
                if (answer == null) {
                    status = 401;
                    answer = new JSONObject().put("success", false).put("error", "principal");
                }
            } else {
                status = 404;
                answer = new JSONObject().put("success", false);
            }
        } catch (Exception error) {
            status = 400;
            answer = new JSONObject();
        }
        requests.add(new Request(path, query, headers, body, status));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean verified(Map<String, String> h, String path, String query, String body) throws Exception {
        String ts = h.get("x-kc-ts");
        String nonce = h.get("x-kc-nonce");
        String bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        String keyId = hex(MessageDigest.getInstance("SHA-256").digest(deviceKey.getEncoded()));
        if (ts == null || nonce == null || !bodyHash.equals(h.get("x-kc-body-sha256")) ||
            !token.equals(h.get("x-kc-session")) || !device.equals(h.get("x-kc-device-id")) ||
            !keyId.equals(h.get("x-kc-key-id")) || !"SHA256withECDSA".equals(h.get("x-kc-sig-alg")) ||
            !nonces.add(nonce)) {
            return false;
        }
        String bootstrap = ts + ":" + nonce + ":POST:" + path + ":" + query + ":" + bodyHash + ":" + token + ":" + device;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        if (!hex(mac.doFinal(bootstrap.getBytes(StandardCharsets.UTF_8))).equals(h.get("x-kc-sig"))) return false;
        String signed = ts + ":" + nonce + ":POST:" + path + ":" + bodyHash + ":" + token + ":" + device + ":" + keyId;
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(deviceKey);
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(h.get("x-kc-req-sig")));
    }

    /** Each campaign and event type is accepted once for the device; a repeat is a duplicate. */
    private JSONObject receipts(JSONObject request) throws Exception {
        JSONArray events = request.getJSONArray("events");
        JSONArray results = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String key = request.getString("device_id") + "|" + event.getLong("campaign_id") + "|" + event.getString("event_type");
            results.put(new JSONObject()
                .put("campaign_id", event.getLong("campaign_id"))
                .put("event_type", event.getString("event_type"))
                .put("status", receipts.add(key) ? "accepted" : "duplicate"));
        }
        return new JSONObject().put("success", true).put("results", results);
    }

    /** A message from the session's principal gets an id; the same client_message_id keeps its id. */
    private JSONObject message(JSONObject request) throws Exception {
        if (!principal.equals(request.getString("expected_principal")) ||
            !principal.equals(request.getString("sender_id"))) {
            return null;
        }
        String clientId = request.getString("client_message_id");
        Long id = messages.get(clientId);
        if (id == null) {
            id = (long) messages.size() + 1;
            messages.put(clientId, id);
        }
        return new JSONObject().put("success", true).put("principal", principal).put("message_id", id);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
