// Stand-in (tests only): the scale vendor's cloud, a small HTTP server on 127.0.0.1 whose licence part always refuses.
package stubs;

import com.kitnew.ble.utils.EncryptUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the scale vendor's cloud, for tests only: a small HTTP server on 127.0.0.1 with
 * an ephemeral port (point SdkConfig.setBaseUrl at {@link #baseUrl()}). It never contacts any
 * other address and never produces licence data:
 * - the licence/config request (GET /sdk/config) is always refused with code 50000;
 * - device registration (POST /device/register, form app_id, mac, model_id) records the MAC per
 *   app id and answers code 20000, or 50000 when a field is missing;
 * - {@link #seal} produces the sealed measurement string QNBleApi.generateScaleData takes.
 * Answers are encrypted the way EncryptUtils.decrypt reads them, since this plays the server.
 */
public final class StandInCloud implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Set<String>> macsByApp = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    private StandInCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInCloud start() throws IOException {
        return new StandInCloud();
    }

    /** For example "http://127.0.0.1:54321". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received, of any kind. */
    public int requestCount() {
        return requests.get();
    }

    /** The MACs registered so far under appId. */
    public Set<String> registeredMacs(String appId) {
        return new HashSet<>(macsByApp.getOrDefault(appId, Set.of()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Seals one measurement record. The time is sent as whole seconds, which generateScaleData
     * compares with its timestamp argument's milliseconds / 1000.
     */
    public static String seal(String modelId, double weight, Date measureTime, int resistance50,
                              int resistance500, int heartRate) {
        try {
            JSONObject record = new JSONObject().put("model_id", modelId).put("weight", weight)
                    .put("measure_time", measureTime.getTime() / 1000).put("resistance_50", resistance50)
                    .put("resistance_500", resistance500).put("heart_rate", heartRate);
            return encrypt(record.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        String code;
        if ("GET".equals(exchange.getRequestMethod()) && "/sdk/config".equals(path)) {
            code = "50000";
        } else if ("POST".equals(exchange.getRequestMethod()) && "/device/register".equals(path)) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String appId = form.get("app_id"), mac = form.get("mac"), modelId = form.get("model_id");
            if (isEmpty(appId) || isEmpty(mac) || isEmpty(modelId)) {
                code = "50000";
            } else {
                macsByApp.computeIfAbsent(appId, k -> ConcurrentHashMap.newKeySet()).add(mac);
                code = "20000";
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = encrypt("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Base64 of a random 12-byte IV and the AES-GCM ciphertext, under EncryptUtils' own key. */
    private static String encrypt(String plain) {
        try {
            Field keyField = EncryptUtils.class.getDeclaredField("KEY");
            keyField.setAccessible(true);
            byte[] key = ((String) keyField.get(null)).getBytes(StandardCharsets.UTF_8);
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length)
                    .put(iv).put(sealed).array());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
