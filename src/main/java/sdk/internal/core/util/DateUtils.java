package sdk.internal.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Birthday checks and log formatting for buildUser. */
public final class DateUtils {

    private DateUtils() {
    }

    /** Below 0 when the date lies in the future, which no birthday can; 0 or above otherwise. */
    public static int compare(Date date) {
        return Long.compare(System.currentTimeMillis(), date.getTime());
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
