package sdk.internal.core.util;

import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * Drops advertisements the app cannot use: those without a record or address, and pairing
 * broadcast scales (124, 125) that are already bound to another phone.
 */
public class ScaleBroadcastFilter {

    private ScaleBroadcastFilter() {
    }

    public static boolean accept(ScanResult result) {
        if (result == null || result.getScanRecord() == null || TextUtils.isEmpty(result.getMac())) {
            return false;
        }
        try {
            return !ScaleBleUtils.checkoutBroadCastConnected(result);
        } catch (RuntimeException e) {
            // A record too short for the checks is not usable either.
            return false;
        }
    }
}
