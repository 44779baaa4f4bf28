package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * Parameters of the hardware scan. Low latency by default: broadcast scales send each weight in
 * a new advertisement, and every one is wanted.
 */
public class ScanConfig {
    private final int scanMode;

    private ScanConfig(Builder builder) {
        scanMode = builder.scanMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** One of the ScanSettings.SCAN_MODE_* values. */
    public int getScanMode() {
        return scanMode;
    }

    public static final class Builder {
        private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
