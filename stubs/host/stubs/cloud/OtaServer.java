// Stand-in for the device SDK's OTA server, on the SDK cloud stand-in (SdkCloud, added with its
// route()): the builds it holds for each platform (named after the SDK's AndroidVersion: oreo_gms,
// q_gms_perf, ...), each a package signed with the OTA key (ota-signing.p12) holding the build's
// build.prop, its metadata (current-build: release and flavour, as 8.1_gms, where the platform's
// label names them), an A/B payload (payload.bin, stored) and its payload_properties.txt, and the
// build's status/configuration JSON. Serves the list of versions (to a token the cloud issued, for the
// user and organisation it names), /ota/<platform>/<version or latest>/ build.prop, *.json, *.zip,
// and the Polaris update lookups /devices/ota/updates and /devices/ota-updates.
package stubs.cloud;

import com.cybetra.homesdk.otaManager.AndroidVersion;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

public class OtaServer {

    /** A build the server holds. */
    private static final class Build {
        final String version;
        final long utc;
        final byte[] buildProp;
        final byte[] status;
        final byte[] zip;

        Build(String version, long utc, byte[] buildProp, byte[] status, byte[] zip) {
            this.version = version;
            this.utc = utc;
            this.buildProp = buildProp;
            this.status = status;
            this.zip = zip;
        }
    }

    private final SdkCloud cloud;
    private final Map<AndroidVersion, Map<String, Build>> builds = new ConcurrentHashMap<>();

    /** Serves on the (started) cloud. */
    public OtaServer(SdkCloud cloud) {
        this.cloud = cloud;
        cloud.route("/ota/", this::ota);
        cloud.route("/devices/", this::devices);
    }

    /** The platform's name in the server's paths: oreo_gms for ANDROID_OREO_GMS. */
    public static String platform(AndroidVersion version) {
        return version.name().substring("ANDROID_".length()).toLowerCase();
    }

    /** Holds a new build of the platform, built at utc (seconds, as ro.build.date.utc). */
    public OtaServer publish(AndroidVersion platform, String version, long utc) throws Exception {
        String buildProp = "ro.build.version.incremental=" + version + "\nro.build.date.utc=" + utc
                + "\nro.product.name=" + platform.label + "\n";
        // Only the four-byte magic at the start matches the header of a real A/B payload. The
        // other 60 bytes are random, so update_engine could not parse or apply this payload.
        byte[] payload = new byte[64];
        new SecureRandom().nextBytes(payload);
        System.arraycopy("CrAU".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
        // A payload_properties.txt from a real A/B build also carries METADATA_HASH and
        // METADATA_SIZE, which this one leaves out.
        String properties = "FILE_HASH=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload))
                + "\nFILE_SIZE=" + payload.length + "\n";
        byte[] unsigned;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("system/build.prop"));
            zip.write(buildProp.getBytes(StandardCharsets.UTF_8));
            Matcher release = Pattern.compile("_(\\d[\\d.]*)_(GMS|AOSP)_").matcher(platform.label);
            if (release.find()) {
                zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
                zip.write(("current-build=" + release.group(1) + "_" + release.group(2).toLowerCase() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            zip.write(properties.getBytes(StandardCharsets.UTF_8));
            ZipEntry stored = new ZipEntry("payload.bin");
            CRC32 crc = new CRC32();
            crc.update(payload);
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(payload.length);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(payload);
        }
        unsigned = bytes.toByteArray();
        String status = "{\"build-version\":\"" + version + "\",\"build-timestamp\":" + utc + "}";
        builds.computeIfAbsent(platform, p -> new ConcurrentHashMap<>()).put(version, new Build(version, utc,
                buildProp.getBytes(StandardCharsets.UTF_8), status.getBytes(StandardCharsets.UTF_8), sign(unsigned)));
        return this;
    }

    /** The package of a build, as the server serves it. */
    public byte[] packageOf(AndroidVersion platform, String version) {
        return builds.get(platform).get(version).zip;
    }

    private static byte[] sign(byte[] unsigned) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = OtaServer.class.getResourceAsStream("ota-signing.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keys.getEntry("ota", new KeyStore.PasswordProtection("standin".toCharArray()));
        File file = File.createTempFile("ota", ".zip");
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(unsigned);
            }
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            try (ZipFile zip = new ZipFile(file)) {
                // JarSigner writes only the JAR signature entries under META-INF. It does not
                // write the whole-file signature that Android's RecoverySystem.verifyPackage reads
                // from the zip comment at the end of an OTA package.
                new JarSigner.Builder(key).signerName("OTA").build().sign(zip, signed);
            }
            return signed.toByteArray();
        } finally {
            file.delete();
        }
    }

    /** /ota/<platform>/versions?user=&org=, /ota/<platform>/<version or latest>/<file>. */
    private void ota(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        AndroidVersion platform = path.length > 3 ? byName(path[2]) : null;
        if (platform != null && path.length == 4 && path[3].equals("versions")) {
            Map<String, String> query = query(exchange);
            if (!tokenFor(exchange, query.get("user"), query.get("org"))) {
                reply(exchange, 401, "{\"success\":false}");
                return;
            }
            StringBuilder data = new StringBuilder();
            for (String version : new TreeMap<>(builds.getOrDefault(platform, Map.of())).keySet()) {
                data.append(data.length() == 0 ? "" : ",").append("{\"otaVersion\":\"").append(version).append("\"}");
            }
            reply(exchange, 200, "{\"success\":true,\"data\":[" + data + "]}");
            return;
        }
        Build build = platform == null || path.length != 5 ? null
                : path[3].equals("latest") ? latest(platform) : builds.getOrDefault(platform, Map.of()).get(path[3]);
        byte[] file = build == null ? null
                : path[4].equals("build.prop") ? build.buildProp
                : path[4].endsWith(".json") ? build.status
                : path[4].endsWith(".zip") ? build.zip : null;
        if (file == null) {
            reply(exchange, 404, "{}");
        } else {
            send(exchange, 200, file);
        }
    }

    /**
     * Polaris (Bearer token): /devices/ota/updates?model=&serial= lists the versions of the model;
     * /devices/ota-updates?model=&version=&serial=&vendor= gives the version's (or else the
     * latest) build: its status/configuration ("build") and package ("download").
     */
    private void devices(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (bearer == null || !bearer.startsWith("Bearer ") || !cloud.issued(bearer.substring(7))
                || query.get("serial") == null || query.get("serial").isEmpty()) {
            reply(exchange, 401, "{\"result\":null}");
            return;
        }
        AndroidVersion platform = byLabel(query.get("model"));
        Map<String, Build> held = platform == null ? Map.of() : builds.getOrDefault(platform, Map.of());
        if (path.equals("/devices/ota/updates")) {
            StringBuilder result = new StringBuilder();
            for (String version : new TreeMap<>(held).keySet()) {
                result.append(result.length() == 0 ? "" : ",").append("{\"version\":\"").append(version).append("\"}");
            }
            reply(exchange, 200, "{\"result\":[" + result + "]}");
        } else if (path.equals("/devices/ota-updates") && !held.isEmpty()) {
            Build build = held.containsKey(query.get("version")) ? held.get(query.get("version")) : latest(platform);
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/ota/" + platform(platform) + "/" + build.version;
            reply(exchange, 200, "{\"result\":{\"ota\":{\"build\":\"" + base
                    + "/config.json\",\"download\":\"" + base + "/ota.zip\"}}}");
        } else {
            reply(exchange, 404, "{\"result\":null}");
        }
    }

    private Build latest(AndroidVersion platform) {
        return builds.getOrDefault(platform, Map.of()).values().stream().max(Comparator.comparingLong(b -> b.utc)).orElse(null);
    }

    private static AndroidVersion byName(String name) {
        return Arrays.stream(AndroidVersion.values()).filter(v -> platform(v).equals(name)).findFirst().orElse(null);
    }

    private static AndroidVersion byLabel(String label) {
        return Arrays.stream(AndroidVersion.values()).filter(v -> v.label.equals(label)).findFirst().orElse(null);
    }

    /** Whether the request's token (authpayload) was issued by the cloud to this user and organisation. */
    private boolean tokenFor(HttpExchange exchange, String user, String org) {
        String token = exchange.getRequestHeaders().getFirst("authpayload");
        if (!cloud.issued(token)) return false;
        String claims = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        return claims.contains("\"sub\":\"" + user + "\"") && claims.contains("\"iss\":\"" + org + "\"");
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return fields;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The body, or (to a HEAD request) only the status. */
    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
