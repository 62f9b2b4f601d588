// Stand-in for the service's server (see README): the alert, push and logout API that MobileAlerts
// and PushEnrollment call, over HTTPS on 127.0.0.1:443. Sign-in and the web pages belong to the
// web app and are not rebuilt: any well-formed golink_session is a signed-in session until it logs
// out or expires. The web app's order updates and chat messages for a session come in through
// add(), or, when the server runs alone, as lines on its standard input:
//     <64 hex session> order|chat <kind> [<notice id>]
package com.evledor.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request passes through one synchronized handler, which also guards the state that add()
 * and logout() change. A GET on an alert path is a poll: it needs a Bearer device token bound to
 * that same path and a query of the form after=<cursor>, and it answers with the counts of the
 * session's order updates and chat messages past that cursor, plus the kind and notice id of the
 * newest one. Any other request must be a POST with the expected Origin and a session cookie. A
 * POST to an alert path plus "/device" creates a random 64-hex device token tied to that session
 * and path. Cursors come from one counter shared by all sessions. A session id first seen in any
 * of these calls is created then, with seven days to live, and a refusal comes back as "{}" with
 * its status (400 for bad JSON).
 */
public final class StandInServer {
    static final String ORIGIN = "https://127.0.0.1";
    private static final List<String> ALERT_PATHS =
            List.of("/api/mobile-notifications", "/api/admin-mobile/alerts");
    private static final Pattern SESSION =
            Pattern.compile("(?:^|;\\s*)golink_session=([a-f0-9]{64})(?:;|$)");
    private static final long SESSION_LIFETIME = 7 * 24 * 60 * 60_000L;

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private long lastCursor;

    private static final class Session {
        final long expiresAt = System.currentTimeMillis() + SESSION_LIFETIME;
        final List<Update> updates = new ArrayList<>();
        boolean ended;
        String pushToken;

        long cursor() {
            return updates.isEmpty() ? 0 : updates.get(updates.size() - 1).cursor;
        }

        boolean signedIn() {
            return !ended && System.currentTimeMillis() < expiresAt;
        }
    }

    private record Update(long cursor, boolean chat, String kind, String noticeId) {}

    private record Device(Session session, String alertPath) {}

    /** An answer other than 200, with its status. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    public StandInServer(String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an order update or a chat message for a session; returns its cursor. */
    public synchronized long add(String session, boolean chat, String kind, String noticeId) {
        long cursor = ++lastCursor;
        sessions.computeIfAbsent(session, s -> new Session())
                .updates.add(new Update(cursor, chat, kind, noticeId));
        return cursor;
    }

    /** Ends a session, as the web app's logout does. */
    public synchronized void logout(String session) {
        sessions.computeIfAbsent(session, s -> new Session()).ended = true;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try (InputStream input = exchange.getRequestBody()) {
            String body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange, body).toString();
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{}";
        } catch (JSONException error) {
            status = 400;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange, String body)
            throws Refusal, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        if ("GET".equals(method) && ALERT_PATHS.contains(path)) {
            return poll(path, exchange.getRequestURI().getQuery(),
                    headers.getFirst("Authorization"));
        }
        if (!"POST".equals(method)) throw new Refusal(405);
        if (!ORIGIN.equals(headers.getFirst("Origin"))) throw new Refusal(403);
        String cookie = headers.getFirst("Cookie");
        Matcher pair = SESSION.matcher(cookie == null ? "" : cookie);
        if (!pair.find()) throw new Refusal(401);
        String id = pair.group(1);
        Session session = sessions.computeIfAbsent(id, s -> new Session());
        if (!session.signedIn()) throw new Refusal(401);
        String alertPath = path.replaceFirst("/device$", "");
        if (!alertPath.equals(path) && ALERT_PATHS.contains(alertPath)) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02x", b));
            devices.put(token.toString(), new Device(session, alertPath));
            return new JSONObject().put("token", token).put("cursor", session.cursor())
                    .put("expiresAt", session.expiresAt);
        }
        switch (path) {
            case "/api/mobile-notifications/push":
                session.pushToken = new JSONObject(body).getString("token");
                return new JSONObject().put("enabled", true);
            case "/api/logout":
                logout(id);
                return new JSONObject();
            default:
                throw new Refusal(404);
        }
    }

    private JSONObject poll(String alertPath, String query, String authorization)
            throws Refusal, JSONException {
        Device device = authorization == null || !authorization.startsWith("Bearer ")
                ? null : devices.get(authorization.substring(7));
        if (device == null || !device.session.signedIn()) throw new Refusal(401);
        if (!device.alertPath.equals(alertPath)) throw new Refusal(403);
        if (query == null || !query.matches("after=[0-9]{1,18}")) throw new Refusal(400);
        long after = Long.parseLong(query.substring(6));
        int orders = 0;
        int messages = 0;
        Update newest = null;
        for (Update update : device.session.updates) {
            if (update.cursor <= after) continue;
            if (update.chat) messages++; else orders++;
            newest = update;
        }
        JSONObject result = new JSONObject().put("orderUpdates", orders)
                .put("chatMessages", messages).put("cursor", device.session.cursor());
        if (newest != null) result.put("kind", newest.kind).put("noticeId", newest.noticeId);
        return result;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(
                System.getProperty("stub.keystore", "target/stub-server.p12"),
                System.getProperty("stub.password", "stubserver"));
        System.out.println("Listening on " + ORIGIN + ":443");
        BufferedReader input = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 3 || !words[0].matches("[a-f0-9]{64}")
                    || !words[1].matches("order|chat")) {
                System.out.println("usage: <64 hex session> order|chat <kind> [<notice id>]");
                continue;
            }
            System.out.println("cursor " + server.add(words[0], "chat".equals(words[1]),
                    words[2], words.length > 3 ? words[3] : ""));
        }
    }
}
