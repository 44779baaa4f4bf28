package com.dravanex.scale.model;

/**
 * What a decoder knows about the connected scale. The unit starts at 0 (none yet), so the first
 * comparison with the configured unit always differs.
 */
public class ScaleInfo {
    private int scaleCategory;
    private int scaleUnit;

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
