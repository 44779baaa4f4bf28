/*
 * Keeps one process-wide SharedPreferences file of long values, opened lazily by a double-checked
 * singleton built from the application context.
 */
package sdk.internal.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's small persistent values, such as the time of the last licence fetch per appId. */
public final class PrefsStore {

    /**
     * Volatile, so the unlocked first null check in getInstance never sees a half-built instance.
     */
    private static volatile PrefsStore instance;
    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences("scale_sdk_prefs", Context.MODE_PRIVATE);
    }

    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                // The application context is kept, so the singleton holds on to no activity.
                if (instance == null) instance = new PrefsStore(context.getApplicationContext());
            }
        }
        return instance;
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply writes to disk in the background, but a getLong right after already returns the
        // new value.
        prefs.edit().putLong(key, value).apply();
    }
}
