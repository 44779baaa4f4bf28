package sdk.internal.core.network;

import com.dravanex.qnble.utils.QNLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import sdk.internal.core.util.SdkConfig;

/**
 * The SDK's two cloud calls, both against SdkConfig's base URL. Answers are returned as received
 * (encrypted text); callers decrypt them with EncryptUtils.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";
    private static final String CONFIG_PATH = "/sdk/config";
    private static final String REGISTER_PATH = "/device/register";
    private static final int TIMEOUT_MS = 10000;

    protected HttpClient() {
    }

    /** GET of the licence data for appId; the body, or null on any failure. */
    public static String get(String appId) {
        return request("GET", CONFIG_PATH + "?app_id=" + encode(appId), null);
    }

    /**
     * POST of a device registration. DeviceRegisterTask passes the appId, MAC and model id (its
     * own names for them are business URL, MAC and app secret). Returns the body, or null.
     */
    public static String registerDevice(String appId, String mac, String modelId) {
        String form = "app_id=" + encode(appId) + "&mac=" + encode(mac) + "&model_id=" + encode(modelId);
        return request("POST", REGISTER_PATH, form);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 is always present
        }
    }

    private static String request(String method, String path, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(SdkConfig.getBaseUrl() + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                QNLogUtils.logAndWrite(TAG, method + " " + path + " answered " + status);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                return body.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            QNLogUtils.logAndWrite(TAG, method + " " + path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
