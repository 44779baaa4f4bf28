package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * Holds the scale settings shared by every decoder. The config is never null, because several
 * callers dereference it without a check.
 */
public class ScaleConfigManager {
    private static final ScaleConfigManager INSTANCE = new ScaleConfigManager();
    private BleScaleConfig scaleConfig = new BleScaleConfig();

    private ScaleConfigManager() {
    }

    public static ScaleConfigManager getInstance() {
        return INSTANCE;
    }

    public BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }

    /** Null restores the defaults. */
    public void setScaleConfig(BleScaleConfig config) {
        scaleConfig = config == null ? new BleScaleConfig() : config;
    }
}
