package com.qn.device.out;

/**
 * What a BLE kitchen scale is told once it is ready: tare, display unit and standby time.
 */
public class QNBleKitchenConfig {

    private boolean tare;
    /** A unit code from the scale's supported-unit list. */
    private int unit;
    /** Minutes of inactivity before the scale sleeps. */
    private int standbyTime;

    public boolean isTare() {
        return tare;
    }

    public void setTare(boolean tare) {
        this.tare = tare;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getStandbyTime() {
        return standbyTime;
    }

    public void setStandbyTime(int standbyTime) {
        this.standbyTime = standbyTime;
    }
}
