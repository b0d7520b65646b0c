/*
 * Stand-in for the municipal city-card server: HTTPS on localhost with a self-signed certificate
 * made at start and trusted by this JVM. It keeps cards, charges, tickets and payments in memory
 * and serves the routes that MunicipalApi calls, checking X-Citizen-Key and answering a repeated
 * Idempotency-Key with the first answer.
 */
package com.pax.demo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Every request goes through handle, which reads the body, runs route under the server's lock and
 * writes the JSON reply with its status. Route answers health and the API outline without a key,
 * checks X-Citizen-Key, replays a stored answer for a repeated method, path and Idempotency-Key,
 * and stores only answers below 300. Serve does the work: a charge carrying bankTrackingCode and a
 * ticket issue each need an approved payment already recorded through recordPayment with the same
 * amount, and each marks that payment used so it cannot be spent twice.
 */
public final class MunicipalServer {
    public static final String PAYMENT_VERIFY_PATH = "/internal/payments/verify";
    public static final String TICKET_FARE_PATH = "/internal/tickets/fare";
    public static final String TICKET_ISSUE_PATH = "/internal/tickets/issue";
    private static final Pattern CARD = Pattern.compile("/internal/cards/([A-Za-z0-9._-]+)(/charge)?");

    /** One card account. */
    public static final class Card {
        public long balance;
        public String mobile = "";
        public String status = "active";
        public long balanceVersion;
    }

    /** One payment as the payment processor reported it. */
    private static final class Payment {
        long amount;
        String status;
        String trackingCode;
        boolean used;
    }

    private final HttpsServer server;
    private final String citizenKey;
    private final long fare;
    private final Map<String, Card> cards = new HashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private final Map<String, JSONObject> tickets = new HashMap<>();
    private final Map<String, Object[]> answered = new HashMap<>();

    private MunicipalServer(long fare) throws Exception {
        this.fare = fare;
        byte[] key = new byte[18];
        new SecureRandom().nextBytes(key);
        StringBuilder sb = new StringBuilder("citizen-");
        for (byte b : key) sb.append(String.format("%02x", b));
        citizenKey = sb.toString();
        KeyStore store = selfSigned("localhost", "dns:localhost");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts on a free port with the sample card CARD-100 and the given single-ticket fare. */
    public static MunicipalServer start(long fare) throws Exception {
        MunicipalServer s = new MunicipalServer(fare);
        s.card("CARD-100").balance = 150_000;
        s.cards.get("CARD-100").mobile = "09120000100";
        s.server.start();
        return s;
    }

    public void stop() { server.stop(0); }
    public String baseUrl() { return "https://localhost:" + server.getAddress().getPort(); }
    public String citizenKey() { return citizenKey; }

    /** The card of that id, opened with a zero balance when it is new. */
    public synchronized Card card(String id) { return cards.computeIfAbsent(id.toUpperCase(), k -> new Card()); }
    public synchronized Long balance(String id) { Card c = cards.get(id.toUpperCase()); return c == null ? null : c.balance; }
    public synchronized int ticketCount() { return tickets.size(); }

    /** What the payment processor reports to the server once the payment app has answered. */
    public synchronized void recordPayment(String reference, long amount, boolean approved, String trackingCode) {
        Payment p = new Payment();
        p.amount = amount;
        p.status = approved ? "approved" : "declined";
        p.trackingCode = trackingCode;
        payments.put(reference, p);
    }

    private void handle(HttpExchange x) {
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getPath();
            String body = read(x.getRequestBody());
            Object[] answer;
            synchronized (this) { answer = route(x, method, path, body.isEmpty() ? new JSONObject() : new JSONObject(body)); }
            byte[] out = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            x.sendResponseHeaders((Integer) answer[0], out.length);
            try (OutputStream o = x.getResponseBody()) { o.write(out); }
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    private Object[] route(HttpExchange x, String method, String path, JSONObject in) throws Exception {
        if (path.equals("/internal/health")) {
            return "GET".equals(method) ? ok(new JSONObject().put("ok", true).put("surface", "internal")
                    .put("service", "municipal-wallet").put("database", "memory")) : error(405, "METHOD_NOT_ALLOWED");
        }
        if (path.equals("/openapi.json")) return ok(openApi());
        if (!citizenKey.equals(x.getRequestHeaders().getFirst("X-Citizen-Key"))) return error(401, "UNAUTHORIZED");
        String idempotency = x.getRequestHeaders().getFirst("Idempotency-Key");
        if (idempotency != null && answered.containsKey(method + path + idempotency)) return answered.get(method + path + idempotency);
        Object[] answer = serve(method, path, in);
        if (idempotency != null && (Integer) answer[0] < 300) answered.put(method + path + idempotency, answer);
        return answer;
    }

    private Object[] serve(String method, String path, JSONObject in) throws Exception {
        Matcher m = CARD.matcher(path);
        if (m.matches()) {
            String id = m.group(1).toUpperCase();
            if (m.group(2) == null) {
                if (!"GET".equals(method)) return error(405, "METHOD_NOT_ALLOWED");
                Card c = cards.get(id);
                return c == null ? error(404, "CARD_NOT_FOUND") : ok(new JSONObject().put("card", cardJson(id, c)));
            }
            if (!"POST".equals(method)) return error(405, "METHOD_NOT_ALLOWED");
            long amount = in.optLong("amount", 0);
            if (amount <= 0) return error(400, "INVALID_AMOUNT");
            String tracking = in.optString("bankTrackingCode", "");
            if (!tracking.isEmpty()) {
                Payment p = payments.get(in.optString("idempotencyKey"));
                if (p == null || !"approved".equals(p.status) || p.amount != amount || !tracking.equals(p.trackingCode) || p.used)
                    return error(409, "PAYMENT_NOT_VERIFIED");
                p.used = true;
            }
            Card c = card(id);
            if ("blocked".equals(c.status)) return error(409, "CARD_BLOCKED");
            if (in.has("mobile")) c.mobile = in.getString("mobile");
            c.balance += amount;
            c.balanceVersion++;
            return ok(new JSONObject().put("card", cardJson(id, c)));
        }
        if (path.equals("/internal/tickets")) {
            if (!"POST".equals(method)) return error(405, "METHOD_NOT_ALLOWED");
            long amount = in.optLong("amount", 0);
            if (amount <= 0) return error(400, "INVALID_AMOUNT");
            String code = "TK-" + UUID.randomUUID().toString().substring(0, 13).toUpperCase();
            JSONObject t = new JSONObject().put("code", code).put("amount", amount).put("used", false);
            if (in.has("mobile")) t.put("mobile", in.getString("mobile"));
            tickets.put(code, t);
            return ok(new JSONObject().put("ticket", t));
        }
        if (path.equals(PAYMENT_VERIFY_PATH) && "POST".equals(method)) {
            String reference = in.getString("reference");
            Payment p = payments.get(reference);
            long amount = in.getLong("amount");
            JSONObject out = new JSONObject().put("reference", reference).put("amount", amount).put("currency", "IRR");
            if (p == null) return ok(out.put("status", "pending"));
            if (p.amount != amount) return ok(out.put("status", "declined"));
            return ok(out.put("status", p.status).put("trackingCode", p.trackingCode));
        }
        if (path.equals(TICKET_FARE_PATH) && "GET".equals(method)) {
            return ok(new JSONObject().put("amount", fare).put("currency", "IRR"));
        }
        if (path.equals(TICKET_ISSUE_PATH) && "POST".equals(method)) {
            String reference = in.getString("reference");
            Payment p = payments.get(reference);
            if (p == null || !"approved".equals(p.status) || p.amount != in.getLong("amount") || p.used
                    || !p.trackingCode.equals(in.optString("bankTrackingCode"))) return error(409, "PAYMENT_NOT_VERIFIED");
            p.used = true;
            String id = "T-" + UUID.randomUUID().toString().substring(0, 13).toUpperCase();
            JSONObject t = new JSONObject().put("code", id).put("amount", p.amount).put("used", false);
            tickets.put(id, t);
            return ok(new JSONObject().put("reference", reference).put("ticketId", id)
                    .put("qrPayload", "CITY-TICKET:" + id + ":" + p.amount).put("amount", p.amount));
        }
        return error(404, "NOT_FOUND");
    }

    private static JSONObject cardJson(String id, Card c) throws Exception {
        return new JSONObject().put("cardId", id).put("balance", c.balance).put("mobile", c.mobile)
                .put("status", c.status).put("balanceVersion", c.balanceVersion);
    }

    private static JSONObject openApi() throws Exception {
        JSONObject paths = new JSONObject()
                .put("/internal/health", new JSONObject().put("get", new JSONObject()))
                .put("/internal/cards/{cardId}", new JSONObject().put("get", new JSONObject()))
                .put("/internal/cards/{cardId}/charge", new JSONObject().put("post", new JSONObject()))
                .put("/internal/tickets", new JSONObject().put("post", new JSONObject()))
                .put(PAYMENT_VERIFY_PATH, new JSONObject().put("post", new JSONObject()))
                .put(TICKET_FARE_PATH, new JSONObject().put("get", new JSONObject()))
                .put(TICKET_ISSUE_PATH, new JSONObject().put("post", new JSONObject()));
        return new JSONObject().put("openapi", "3.0.3")
                .put("info", new JSONObject().put("title", "Municipal wallet (stand-in)")).put("paths", paths);
    }

    private static Object[] ok(JSONObject body) { return new Object[] {200, body}; }

    private static Object[] error(int status, String code) throws Exception {
        return new Object[] {status, new JSONObject().put("code", code)};
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static final char[] PASSWORD = "stand-in".toCharArray();

    /** A fresh self-signed RSA certificate and key, made by the JDK's keytool. */
    static KeyStore selfSigned(String cn, String san) throws Exception {
        File file = File.createTempFile("standin", ".p12");
        file.delete();
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=" + cn, "-ext", "SAN=" + san, "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String log = read(p.getInputStream());
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + log);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) { store.load(in, PASSWORD); }
            return store;
        } finally {
            file.delete();
        }
    }
}
