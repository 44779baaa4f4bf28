package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * Parameters of the hardware scan. Low latency: broadcast scales send each weight in a new
 * advertisement, and every one is wanted. QNBleApi only ever builds the defaults.
 */
public class ScanConfig {

    private ScanConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** One of the ScanSettings.SCAN_MODE_* values. */
    public int getScanMode() {
        return ScanSettings.SCAN_MODE_LOW_LATENCY;
    }

    public static final class Builder {
        public ScanConfig build() {
            return new ScanConfig();
        }
    }
}
