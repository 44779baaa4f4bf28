package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * Measure callbacks plus the link services a connected-scale decoder needs.
 */
public interface QNDecoderCallback extends MeasureCallback {
    /** Bytes to write to the scale. */
    void onWriteScaleData(UUID uuid, byte[] value);

    void getStableWeightData(double weight);

    /** Asks the link to read the battery level; the result comes back via onGetBatteryInfo. */
    void readBattery(UUID serviceUuid);

    void onGetBatteryInfo(int value);

    void isHeartRateScale(boolean isHS);
}
