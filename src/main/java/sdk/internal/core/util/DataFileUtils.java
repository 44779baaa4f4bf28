package sdk.internal.core.util;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the app's licence data file and keeps the copy fetched from the cloud in the app's
 * files dir. Contents stay encrypted on disk; callers decrypt.
 */
public final class DataFileUtils {

    private static final String TAG = "DataFileUtils";
    private static final String FETCHED_FILE = "sdk_licence_data";

    private DataFileUtils() {
    }

    public static boolean exists(Context context, String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    /**
     * Returns the file's text, or "" when it cannot be read: initFromFile calls replaceAll on the
     * result before its null check, and reports an empty result as a bad data file.
     */
    public static String readFile(Context context, String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            QNLogUtils.logAndWrite(TAG, "readFile failed: " + e);
            return "";
        }
    }

    public static String getFilePath(Context context) {
        return new File(context.getFilesDir(), FETCHED_FILE).getAbsolutePath();
    }

    /** Replaces the fetched copy with content; false when it could not be written. */
    public static boolean writeFile(Context context, String content) {
        if (content == null) return false;
        try (FileOutputStream out = new FileOutputStream(getFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            QNLogUtils.logAndWrite(TAG, "writeFile failed: " + e);
            return false;
        }
    }

    /** True once a fetched copy exists that initSdk can fall back to. */
    public static boolean hasOfflineData(Context context) {
        return new File(getFilePath(context)).length() > 0;
    }
}
