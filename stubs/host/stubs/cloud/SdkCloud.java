// Stand-in for the device SDK's cloud (its token server): client tokens for a client id and
// secret, user access tokens for an e-mail and password, token verification, and the Polaris
// client token and check, and the OAuth login (discovery, login page, code for token). An HTTPS
// server on 127.0.0.1 with its own certificate (cloud-tls.p12), which start() makes this JVM
// trust; the SDK's properties assets reach it through host names that stubs/host/hosts maps here.
// It issues tokens only for the clients and users it is configured with and verifies only tokens
// it issued. Later areas (OTA) add their paths with route().
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SdkCloud {

    /** The port the SDK's properties assets (src/main/assets/homesdk*.properties) name. */
    public static final int PORT = 38471;
    /** The client the cloud knows from the start (the kiosk app's R.string.elo_client/elo_secret). */
    public static final String CLIENT_ID = "kiosk-device";
    public static final String CLIENT_SECRET = "kiosk-device-secret";
    public static final String ORG_ID = "kiosk-org";
    /** The SDK's OAuth client for the login flow (CLIENT_ID of its properties assets). */
    public static final String APP_CLIENT_ID = "homesdk-app";

    private static final Pattern CLIENT_TOKEN = Pattern.compile("/v1/clients/([^/]+)/token");
    private static final Pattern USER_TOKEN = Pattern.compile("/v1/users/([^/]+)/token");
    private static final Pattern VERIFY = Pattern.compile("/v1/users/([^/]+)/orgs/([^/]+)/verify");

    private final Map<String, String> clientSecrets = new ConcurrentHashMap<>();
    private final Map<String, String[]> users = new ConcurrentHashMap<>(); // e-mail: password, user id, org id
    private final Map<String, String[]> issued = new ConcurrentHashMap<>(); // token: subject, org
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>(); // login code: its request
    private final byte[] signingKey = new byte[32];
    private HttpsServer server;

    public SdkCloud() {
        new SecureRandom().nextBytes(signingKey);
        client(CLIENT_ID, CLIENT_SECRET);
    }

    /** Accepts this client id with this secret. */
    public SdkCloud client(String clientId, String secret) {
        clientSecrets.put(clientId, secret);
        return this;
    }

    /** Accepts this user (e-mail and password); the tokens name the user id and organisation. */
    public SdkCloud user(String email, String password, String userId, String orgId) {
        users.put(email, new String[]{password, userId, orgId});
        return this;
    }

    /**
     * Listens on 127.0.0.1:PORT, waiting up to 20 s while another run holds the port, and makes
     * this JVM's HTTPS connections trust the cloud's certificate.
     */
    public SdkCloud start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SdkCloud.class.getResourceAsStream("cloud-tls.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(100);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/", this::v1);
        server.createContext("/auth/token", this::polaris);
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.createContext("/oauth/", this::oauth);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Serves another path (e.g. OTA files) on the same server; call after start(). */
    public void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Whether this cloud issued the token. */
    public boolean issued(String token) {
        // A token counts as issued only by being in this map. Its HMAC signature is not checked
        // again and its exp claim is ignored, so a token stays accepted for as long as this object
        // lives. A JWT verifier would reject it once exp has passed.
        return token != null && issued.containsKey(token);
    }

    private void v1(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m;
        if ((m = CLIENT_TOKEN.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
            String secret = clientSecrets.get(m.group(1));
            if (secret != null && secret.equals(field(body, "clientSecret"))) {
                session(exchange, m.group(1), ORG_ID, issue(m.group(1), ORG_ID));
                return;
            }
        } else if ((m = USER_TOKEN.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
            String[] user = users.get(m.group(1));
            if (user != null && user[0].equals(field(body, "password"))) {
                session(exchange, user[1], user[2], issue(user[1], user[2]));
                return;
            }
        } else if ((m = VERIFY.matcher(path)).matches()) {
            String token = exchange.getRequestHeaders().getFirst("authpayload");
            String[] claims = token == null ? null : issued.get(token);
            if (claims != null && claims[0].equals(m.group(1)) && claims[1].equals(m.group(2))) {
                session(exchange, claims[0], claims[1], token);
                return;
            }
        } else {
            reply(exchange, 404, "{\"success\":false}");
            return;
        }
        reply(exchange, 401, "{\"success\":false}");
    }

    /** GET /auth/token (X-DEVICE-AUTH "client:HMAC(secret, client + timestamp)"), /auth/token/verify. */
    private void polaris(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/auth/token")) {
            String auth = exchange.getRequestHeaders().getFirst("X-DEVICE-AUTH");
            String timestamp = exchange.getRequestHeaders().getFirst("REQUEST-TIMESTAMP");
            int colon = auth == null ? -1 : auth.indexOf(':');
            String clientId = colon < 0 ? null : auth.substring(0, colon);
            String secret = clientId == null ? null : clientSecrets.get(clientId);
            if (secret != null && timestamp != null
                    && auth.substring(colon + 1).equals(Base64.getEncoder().encodeToString(hmac(secret.getBytes(StandardCharsets.UTF_8), clientId + timestamp)))) {
                reply(exchange, 200, "{\"result\":{\"access_token\":\"" + issue(clientId, ORG_ID) + "\",\"token_type\":\"Bearer\"}}");
                return;
            }
            reply(exchange, 401, "{\"result\":null}");
        } else if (path.equals("/auth/token/verify")) {
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            boolean valid = bearer != null && bearer.startsWith("Bearer ") && issued(bearer.substring(7));
            reply(exchange, valid ? 200 : 401, "{\"result\":{\"active\":" + valid + "}}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private void discovery(HttpExchange exchange) throws IOException {
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        // The jwks_uri named here falls to the /oauth/ handler, which answers 404. Tokens are
        // signed HS256 with a random in-memory key, so no published key set exists to verify them.
        reply(exchange, 200, "{\"issuer\":\"" + base + "\",\"authorization_endpoint\":\"" + base + "/oauth/authorize\","
                + "\"token_endpoint\":\"" + base + "/oauth/token\",\"jwks_uri\":\"" + base + "/oauth/jwks\","
                + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"HS256\"]}");
    }

    /**
     * POST /oauth/authorize?(request): the login page's form (email, password) gives a redirect
     * with a code; POST /oauth/token trades the code (with its PKCE verifier) for a token.
     */
    private void oauth(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/oauth/authorize") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> request = form(exchange.getRequestURI().getRawQuery());
            String[] user = users.get(String.valueOf(form.get("email")));
            if (user != null && user[0].equals(form.get("password")) && APP_CLIENT_ID.equals(request.get("client_id"))
                    && "code".equals(request.get("response_type")) && request.get("redirect_uri") != null) {
                String code = UUID.randomUUID().toString();
                request.put("user", form.get("email"));
                codes.put(code, request);
                String state = request.get("state") == null ? "" : "&state=" + URLEncoder.encode(request.get("state"), "UTF-8");
                exchange.getResponseHeaders().set("Location", request.get("redirect_uri") + "?code=" + code + state);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            reply(exchange, 401, "{\"error\":\"access_denied\"}");
        } else if (path.equals("/oauth/token") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> request = form.get("code") == null ? null : codes.remove(form.get("code"));
            // The code_challenge_method is never read, and the challenge is always compared as
            // S256. RFC 7636 treats a request without a method as plain, which this stub refuses.
            if (request != null && "authorization_code".equals(form.get("grant_type"))
                    && request.get("client_id").equals(form.get("client_id"))
                    && request.get("redirect_uri").equals(form.get("redirect_uri"))
                    && pkce(form.get("code_verifier")).equals(request.get("code_challenge"))) {
                String[] user = users.get(request.get("user"));
                // The token response never includes an id_token, and the request's scope is not
                // read. OpenID Connect requires an id_token when the openid scope was asked for.
                reply(exchange, 200, "{\"access_token\":\"" + issue(user[1], user[2]) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
                return;
            }
            reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private static String pkce(String verifier) {
        try {
            return verifier == null ? "" : Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** A signed JWT naming the subject (sub) and organisation (iss). */
    private String issue(String subject, String org) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b64.encodeToString(("{\"sub\":\"" + subject + "\",\"iss\":\"" + org + "\",\"iat\":" + now
                + ",\"exp\":" + (now + 3600) + ",\"jti\":\"" + UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8));
        String token = head + "." + claims + "." + b64.encodeToString(hmac(signingKey, head + "." + claims));
        issued.put(token, new String[]{subject, org});
        return token;
    }

    private void session(HttpExchange exchange, String userId, String orgId, String token) throws IOException {
        reply(exchange, 200, "{\"success\":true,\"data\":{\"session\":{\"userId\":\"" + userId + "\",\"orgId\":\""
                + orgId + "\"},\"authPayload\":\"" + token + "\"}}");
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A string field of a flat JSON body. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
