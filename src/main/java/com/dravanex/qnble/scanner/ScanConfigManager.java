package com.dravanex.qnble.scanner;

/**
 * Holds the scan configuration the next hardware scan starts with.
 */
public final class ScanConfigManager {
    private static final ScanConfigManager INSTANCE = new ScanConfigManager();

    private volatile ScanConfig config;

    private ScanConfigManager() {
    }

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    public void setConfig(ScanConfig config) {
        this.config = config;
    }

    /** The default configuration when none was set. */
    public ScanConfig getConfig() {
        ScanConfig current = config;
        return current != null ? current : ScanConfig.builder().build();
    }
}
