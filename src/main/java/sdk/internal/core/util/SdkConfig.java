package sdk.internal.core.util;

import com.qn.device.bean.FileData;

/**
 * The licence values the SDK checks against and its cloud setting. The compiled defaults grant
 * nothing: an empty appId and every feature off, until verified licence data is applied.
 */
public final class SdkConfig {

    /** Placeholder host; apps (and tests, with a local stand-in) set the real one. */
    private static final String DEFAULT_BASE_URL = "https://cloud.scale-vendor.example";

    public static String appId = "";
    public static long updateTimeStamp = 0L;
    public static boolean physiqueSupported = false;

    private static volatile String baseUrl = DEFAULT_BASE_URL;

    private SdkConfig() {
    }

    public static void apply(FileData fileData) {
        appId = fileData.getAppId();
        updateTimeStamp = fileData.getUpdateTimeStamp();
        physiqueSupported = fileData.isPhysiqueSupported();
    }

    public static boolean isPhysiqueSupported() {
        return physiqueSupported;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /** Sets the cloud's base URL (scheme, host, optional port and path, no trailing slash needed). */
    public static void setBaseUrl(String url) {
        baseUrl = url == null || url.isEmpty() ? DEFAULT_BASE_URL : url.replaceAll("/+$", "");
    }
}
