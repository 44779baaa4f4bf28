package com.qn.device.out;

import com.qn.device.constant.QNUnit;

/**
 * App settings held by ConfigManager.
 */
public class QNConfig {

    /** A QNUnit constant. */
    private int unit = QNUnit.UNIT_KG;
    /** Skips the location permission and location service checks before scanning. */
    private boolean notCheckGPS;
    /** Advertises from the phone while scanning, which wakes some broadcast scales. */
    private boolean enhanceBleBroadcast;
    /** Scan duration in ms. connectDevice sets it to 0; no scan in this version reads it. */
    private int duration;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
