/*
 * Stand-in for the games backend, which can't be had here: detect site, access token, and score
 * and event posts, over HTTPS with the self-signed localhost.p12 beside this file (password
 * ognstub). It prints a line for each request. Run from the project's root:
 *   java stubs/server/ognserver/OgnServer.java <port> <appKey>:<appSecret>...
 */
package ognserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OgnServer implements HttpHandler {

    static final String KEYSTORE = "stubs/server/ognserver/localhost.p12";
    static final char[] PASSWORD = "ognstub".toCharArray();

    /** The accepted posts, each with all its parameters. */
    public final List<Map<String, String>> scores = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();

    private final Map<String, String> secrets = new HashMap<>();
    /** Token to app key, and app key to its one valid token; requests are handled one at a time. */
    private final Map<String, String> tokenOwners = new HashMap<>();
    private final Map<String, String> latestTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    public OgnServer(int port, String... apps) throws Exception {
        for (String app : apps) {
            String[] keyAndSecret = app.split(":", 2);
            secrets.put(keyAndSecret[0], keyAndSecret[1]);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        OgnServer server = new OgnServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("listening on https://localhost:" + server.port());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            if (keyAndValue.length == 2) {
                params.put(decode(keyAndValue[0]), decode(keyAndValue[1]));
            }
        }
        String answer;
        if (path.endsWith("OPXDetectSite")) {
            answer = detectSite(params);
        } else if (path.endsWith("OPXGetAccessToken")) {
            answer = accessToken(params);
        } else if (path.endsWith("OGNPostScore")) {
            answer = post("score", query, params, scores);
        } else if (path.endsWith("OGNPostEvent")) {
            answer = post("event", query, params, events);
        } else {
            System.out.println("refused " + exchange.getRequestMethod() + " " + path + ": unknown path");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String detectSite(Map<String, String> params) {
        String mcc = params.getOrDefault("mcc", "");
        String mnc = params.getOrDefault("mnc", "");
        boolean known = !mcc.isBlank() && !mnc.isBlank();
        String siteId = known ? mcc + mnc : "1";
        String siteName = known ? "Site " + mcc + "-" + mnc : "Default site";
        String base = "https://localhost:" + port();
        System.out.println("detect site: ecid " + params.get("ecid") + " gets " + siteId);
        return "{\"OPXBaseURL\":\"" + base + "/opx\",\"OSSBaseURL\":\"" + base + "/oss\",\"OGNBaseURL\":\""
                + base + "/ogn\",\"StatusCode\":\"0\",\"Reason\":\"OK\",\"SiteID\":\"" + siteId
                + "\",\"SiteName\":\"" + siteName + "\"}";
    }

    private String accessToken(Map<String, String> params) {
        String appKey = params.get("AppKey");
        String secret = secrets.get(appKey);
        if (secret == null || !secret.equals(params.get("AppSecret"))) {
            System.out.println("refused access token: unknown key or wrong secret for " + appKey);
            return "{\"StatusCode\":155}";
        }
        String token = new BigInteger(130, random).toString(32);
        String older = latestTokens.put(appKey, token);
        if (older != null) {
            tokenOwners.remove(older);
        }
        tokenOwners.put(token, appKey);
        System.out.println("access token for " + appKey);
        return "{\"StatusCode\":0,\"AccessToken\":\"" + token + "\"}";
    }

    /** The AuthString must sign all that comes before it in the query with the app's secret. */
    private String post(String kind, String query, Map<String, String> params, List<Map<String, String>> records) {
        String appKey = tokenOwners.get(params.get("AccessToken"));
        if (appKey == null) {
            System.out.println("refused " + kind + ": unknown or revoked access token");
            return "{\"Status\":{\"StatusCode\":1000}}";
        }
        int authAt = query.lastIndexOf("&AuthString=");
        if (authAt < 0 || !sign(secrets.get(appKey), query.substring(0, authAt)).equals(params.get("AuthString"))) {
            System.out.println("refused " + kind + ": bad AuthString");
            return "{\"Status\":{\"StatusCode\":1001}}";
        }
        records.add(params);
        System.out.println(kind + " from " + appKey + ": " + params);
        return "{\"Status\":{\"StatusCode\":0}}";
    }

    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
