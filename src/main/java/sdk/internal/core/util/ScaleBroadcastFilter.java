package sdk.internal.core.util;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * Drops advertisements the app cannot use: pairing broadcast scales (124, 125) that are already
 * bound to another phone, and records too short for the checks.
 */
public class ScaleBroadcastFilter {

    private ScaleBroadcastFilter() {
    }

    public static boolean accept(ScanResult result) {
        try {
            return !ScaleBleUtils.checkoutBroadCastConnected(result);
        } catch (RuntimeException e) {
            // ScaleBleUtils indexes some records without length checks.
            return false;
        }
    }
}
