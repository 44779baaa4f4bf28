package sdk.internal.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * Checks and normalises the longitude and latitude that connectWspDevice hands to a scale with
 * location support. The same check serves both, so it accepts the longitude range.
 */
public final class CoordinateUtils {

    private static final Pattern DECIMAL = Pattern.compile("[+-]?\\d{1,3}(\\.\\d+)?");

    private CoordinateUtils() {
    }

    /** A plain decimal degree value within -180..180. */
    public static boolean isValid(String value) {
        String v = value.trim();
        return DECIMAL.matcher(v).matches() && new BigDecimal(v).abs().compareTo(BigDecimal.valueOf(180)) <= 0;
    }

    /** The canonical form sent to the scale: six decimals, no sign for positive values. */
    public static String convert(String value) {
        return new BigDecimal(value.trim()).setScale(6, RoundingMode.HALF_UP).toPlainString();
    }
}
