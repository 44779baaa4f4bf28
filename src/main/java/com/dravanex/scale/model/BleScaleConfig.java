package com.dravanex.scale.model;

/**
 * Scale settings: unit (1 kg, 2 lb, 4 jin, 8 st:lb, 16 st), the company id the scales advertise
 * (hex string; empty means the default "ffff") and the screen-on time in seconds. Only the unit
 * is ever set; the other two stay at these defaults.
 */
public class BleScaleConfig {
    private int scaleUnit = 1;
    private final String companyId = "";
    private final int lightInterval = 16;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public String getCompanyId() {
        return companyId;
    }

    public int getLightInterval() {
        return lightInterval;
    }
}
