package com.dravanex.scale.decoder;

/**
 * The kitchen callbacks of a connected (BLE) kitchen scale.
 */
public interface FoodMeasureBleCallback extends FoodMeasureCallback {
    /** A complete frame to write to the scale (spelling kept). */
    void writBleData(byte[] data);

    /** Standby time in minutes. */
    void setStandby(int type);

    /** The tare flag of the scale changed, or was first seen. */
    void onFetchIsStartPeel(boolean isWeightPeel);
}
