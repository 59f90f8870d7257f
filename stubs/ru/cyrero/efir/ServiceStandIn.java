/*
 * Stand-in for the pairing, storage and update service that the app reaches at update-base.txt
 * (https://localhost:8443), on the JDK's HTTPS server with the key in stubs/service.p12. It hands
 * out pairing codes, lets the account side confirm a code for a storage login (POST
 * /api/account/confirm {code, login, password}, or confirm here), exchanges tokens for that login,
 * and publishes the newest APK of a folder as /updates/latest.json, read with Debian's aapt.
 */
package ru.cyrero.efir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class ServiceStandIn implements Closeable {
    private static final Pattern BADGING = Pattern.compile("package: name='[^']*' versionCode='([0-9]+)' versionName='([^']*)'");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A code waiting for the account side; token is set once it is confirmed. */
    private static final class Code {
        final String code;
        final long expires;
        volatile String token;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    /** Seconds a new code stays valid. */
    int lifetime = 300;
    private final File updates;
    private final HttpsServer server;
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, String[]> logins = new ConcurrentHashMap<>();

    ServiceStandIn(File updates) throws Exception {
        this.updates = updates;
        char[] password = "stubpass".toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/service.p12")) {
            key.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The account side: binds a shown code to a storage login; false when no live code matches. */
    boolean confirm(String code, String login, String password) {
        for (Code waiting : codes.values()) {
            if (waiting.code.equals(code) && waiting.token == null && System.currentTimeMillis() < waiting.expires) {
                String token = random();
                logins.put(token, new String[]{login, password});
                waiting.token = token;
                return true;
            }
        }
        return false;
    }

    private static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && path.startsWith("/api/")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject reply = api(path, body, exchange.getRequestHeaders().getFirst("Authorization"));
                if (reply == null) send(exchange, 404, new byte[0]);
                else if (reply.has("status")) send(exchange, reply.getInt("status"), new byte[0]);
                else send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.equals("/updates/latest.json")) {
                JSONObject latest = latest();
                if (latest == null) send(exchange, 404, new byte[0]);
                else send(exchange, 200, latest.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.matches("/updates/[A-Za-z0-9._-]+\\.apk")) {
                File apk = new File(updates, path.substring("/updates/".length()));
                if (apk.isFile()) send(exchange, 200, Files.readAllBytes(apk.toPath()));
                else send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    /** The reply, a {status} for a refusal, or null for an unknown request or secret. */
    private JSONObject api(String path, JSONObject body, String authorization) throws Exception {
        switch (path) {
            case "/api/pair/start": {
                String code = String.format("%06d", RANDOM.nextInt(1_000_000)), secret = random();
                codes.put(secret, new Code(code, System.currentTimeMillis() + lifetime * 1000L));
                return new JSONObject().put("code", code).put("secret", secret).put("expiresIn", lifetime);
            }
            case "/api/pair/status": {
                Code waiting = codes.get(body.optString("secret"));
                if (waiting == null || waiting.token == null && System.currentTimeMillis() >= waiting.expires) return null;
                if (waiting.token == null) return new JSONObject().put("paired", false);
                codes.remove(body.optString("secret"));
                return new JSONObject().put("paired", true).put("token", waiting.token);
            }
            case "/api/device/storage": {
                String[] login = authorization == null || !authorization.startsWith("Bearer ") ? null
                        : logins.get(authorization.substring("Bearer ".length()));
                if (login == null) return new JSONObject().put("status", 401);
                return new JSONObject().put("login", login[0]).put("password", login[1]);
            }
            case "/api/account/confirm":
                return confirm(body.getString("code"), body.getString("login"), body.getString("password"))
                        ? new JSONObject() : null;
            default:
                return null;
        }
    }

    /** The APK of the folder with the highest versionCode, with its notes from a .txt beside it. */
    private JSONObject latest() throws Exception {
        JSONObject best = null;
        File[] files = updates.listFiles((folder, name) -> name.endsWith(".apk"));
        for (File apk : files == null ? new File[0] : files) {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
            Matcher badging = BADGING.matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            if (aapt.waitFor() != 0 || !badging.find()) continue;
            long code = Long.parseLong(badging.group(1));
            if (best != null && best.getLong("versionCode") >= code) continue;
            File notes = new File(updates, apk.getName().replaceFirst("\\.apk$", ".txt"));
            best = new JSONObject().put("versionCode", code).put("versionName", badging.group(2))
                    .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))))
                    .put("url", "https://localhost:8443/updates/" + apk.getName())
                    .put("notes", notes.isFile() ? Files.readString(notes.toPath()) : "");
        }
        return best;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
