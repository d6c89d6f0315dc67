// Replaces the vendor's did server, which can't be had here, for tests and the example.
// Run from the project's folder: java stubs/DidServer.java APPID=APPKEY... [--update VERSION FILE]
// HTTPS on 127.0.0.1:443; on first start it makes its key with keytool in stubs/did.p12.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DidServer {
    static final String KEYSTORE = "stubs/did.p12";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Set<String> NOT_DEVICE_INFO = Set.of("appId", "tid", "sessionId", "tag", "versionType", "uuid");

    static final Map<String, String> apps = new HashMap<>();
    static final Map<String, String> deviceOfUuid = new HashMap<>();
    static final Map<String, Set<String>> uuidsOfDevice = new HashMap<>();
    static String updateVersion;
    static byte[] updateFile;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--update")) {
                updateVersion = args[++i];
                updateFile = Files.readAllBytes(new File(args[++i]).toPath());
            } else {
                String[] pair = args[i].split("=", 2);
                apps.put(pair[0], pair[1]);
            }
        }
        if (!new File(KEYSTORE).exists()) {
            new ProcessBuilder("keytool", "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12",
                    "-storepass", "changeit", "-alias", "did", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=pws.did-vendor.example",
                    "-ext", "SAN=dns:pws.did-vendor.example,dns:localhost,ip:127.0.0.1").inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/did/", DidServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("did server listening on 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String appId = exchange.getRequestHeaders().getFirst("app-id");
            String sign = exchange.getRequestHeaders().getFirst("sign");
            String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
            if (appId == null || !apps.containsKey(appId)) {
                reply(exchange, 401, "{\"code\":202,\"message\":\"unknown app\"}");
            } else if (sign == null || timestamp == null || !sign.equals(hmac(apps.get(appId), appId + timestamp))) {
                reply(exchange, 401, "{\"code\":201,\"message\":\"sign error\"}");
            } else if (path.equals("/did/download/" + updateVersion)) {
                exchange.sendResponseHeaders(200, updateFile.length);
                exchange.getResponseBody().write(updateFile);
            } else {
                Map<String, String> form = readForm(exchange);
                switch (path) {
                    case "/did/rest/did/generate": reply(exchange, 200, generate(form)); break;
                    case "/did/rest/did/quick": reply(exchange, 200, quick(form.get("uuid"))); break;
                    case "/did/rest/update/sdk": reply(exchange, 200, update(form, exchange.getRequestHeaders().getFirst("Host"))); break;
                    default: reply(exchange, 404, "{\"code\":404,\"message\":\"not found\"}");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** The deviceId comes from the posted device info; a request without a known uuid gets a new one. */
    static synchronized String generate(Map<String, String> form) throws Exception {
        Map<String, String> info = new TreeMap<>(form);
        info.keySet().removeAll(NOT_DEVICE_INFO);
        String deviceId = "D" + hex(MessageDigest.getInstance("SHA-256").digest(info.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 31);
        String uuid = form.get("uuid");
        if (uuid == null || !deviceOfUuid.containsKey(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        deviceOfUuid.put(uuid, deviceId);
        uuidsOfDevice.computeIfAbsent(deviceId, k -> new HashSet<>()).add(uuid);
        return answer(deviceId, uuid);
    }

    static synchronized String quick(String uuid) {
        if (uuid == null || !deviceOfUuid.containsKey(uuid)) {
            return "{\"code\":301,\"message\":\"unknown uuid\"}";
        }
        return answer(deviceOfUuid.get(uuid), uuid);
    }

    /** The score loses 10 points for each further uuid that the device has come with. */
    static String answer(String deviceId, String uuid) {
        int repScore = Math.max(0, 100 - 10 * (uuidsOfDevice.get(deviceId).size() - 1));
        return "{\"code\":0,\"message\":\"success\",\"deviceId\":\"" + deviceId + "\",\"repScore\":\"" + repScore
                + "\",\"uuid\":\"" + uuid + "\"}";
    }

    static String update(Map<String, String> form, String host) throws Exception {
        if (updateVersion == null || !newer(updateVersion, form.get("sdk_version")) || !newer(updateVersion, form.get("dynamic_version"))) {
            return "{\"status\":\"0\"}";
        }
        return "{\"status\":\"1\",\"data\":{\"version\":\"" + updateVersion + "\",\"url\":\"https://" + host + "/did/download/"
                + updateVersion + "\",\"md5\":\"" + hex(MessageDigest.getInstance("MD5").digest(updateFile)) + "\"}}";
    }

    /** Compares dotted versions number by number; an empty version counts as 0. */
    static boolean newer(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = (than == null || than.isEmpty() ? "0" : than).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    static Map<String, String> readForm(HttpExchange exchange) throws Exception {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static void reply(HttpExchange exchange, int status, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
