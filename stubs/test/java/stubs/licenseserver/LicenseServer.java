// Stand-in for the licence server: answers the device DRM stand-in's JSON key requests over HTTP on
// 127.0.0.1, authorising them by the welmelix-customdata-v2 header (custom data or token of its site).
package stubs.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LicenseServer {
    private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private final String siteId;
    private final String siteKey;
    private volatile long licenseDurationSec;
    private volatile long playbackDurationSec;
    private volatile String lastCookie;
    private HttpServer server;

    public LicenseServer(String siteId, String siteKey, long licenseDurationSec, long playbackDurationSec) {
        this.siteId = siteId;
        this.siteKey = siteKey;
        setDurations(licenseDurationSec, playbackDurationSec);
    }

    /** Starts the server and returns its licence URL, e.g. "http://127.0.0.1:1234/license". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/license", this::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The Cookie header of the last request, or null. */
    public String lastCookie() {
        return lastCookie;
    }

    public void setDurations(long licenseDurationSec, long playbackDurationSec) {
        this.licenseDurationSec = licenseDurationSec;
        this.playbackDurationSec = playbackDurationSec;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "POST only");
                return;
            }
            String denied = authorise(exchange.getRequestHeaders().getFirst("welmelix-customdata-v2"));
            if (denied != null) {
                reply(exchange, 403, denied);
                return;
            }
            String licence;
            try {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                licence = new JSONObject().put("nonce", request.getString("nonce"))
                        .put("keyType", request.getInt("keyType")).put("licenseDuration", licenseDurationSec)
                        .put("playbackDuration", playbackDurationSec).toString();
            } catch (JSONException e) {
                reply(exchange, 400, "Malformed key request: " + e.getMessage());
                return;
            }
            reply(exchange, 200, licence);
        } finally {
            exchange.close();
        }
    }

    /** Returns null when authorised, else the reason. No header: the request came through the customer's proxy. */
    private String authorise(String header) {
        if (header == null) return null;
        try {
            JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8));
            if (!"WideVine".equals(json.optString("drm_type")) || !siteId.equals(json.optString("site_id"))) {
                return "Not a WideVine request of this site";
            }
            if (json.has("data")) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(siteKey.getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(IV));
                byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(json.getString("data")));
                return new JSONObject(new String(plain, StandardCharsets.UTF_8)).has("cid") ? null : "Custom data without cid";
            }
            return json.optString("token").isEmpty() ? "Custom data without data or token" : null;
        } catch (Exception e) {
            return "Invalid custom data: " + e.getClass().getSimpleName();
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
