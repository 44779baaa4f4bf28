package sdk.internal.core.util;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.bean.FileData;

import org.json.JSONObject;

/**
 * Turns decrypted licence JSON into FileData. The local data file holds the fields at the top
 * level; the cloud's answer also carries "code" and may wrap the same fields in "data". Both
 * shapes are accepted because a fetched answer is cached and re-read as a data file.
 */
public final class FileDataParser {

    private static final String TAG = "FileDataParser";

    private FileDataParser() {
    }

    /** Returns null for null or malformed JSON, and for data without an appId. */
    public static FileData parse(String json) {
        if (json == null) return null;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject o = root.optJSONObject("data") != null ? root.getJSONObject("data") : root;
            String appId = o.optString("appId", "");
            if (appId.isEmpty()) return null;
            // A missing serverType means 0, the stricter online check.
            return new FileData(appId, o.optLong("updateTimeStamp", 0L), o.optString("packageNameArray", ""),
                    o.optInt("serverType", 0), o.optBoolean("physique", false));
        } catch (Exception e) {
            QNLogUtils.logAndWrite(TAG, "parse failed: " + e);
            return null;
        }
    }
}
