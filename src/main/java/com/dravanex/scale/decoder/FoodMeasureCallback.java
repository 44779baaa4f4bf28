package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

import java.util.ArrayList;

/**
 * What the kitchen-scale decoders report, on top of the measure callbacks.
 */
public interface FoodMeasureCallback extends MeasureCallback {
    /**
     * One weight frame. Weights in g; scanResult is the advertisement it came from (null over
     * BLE); supportUnits holds the kitchen unit codes the scale offers.
     */
    void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight,
                          int scaleVersion, boolean isSteady, ScanResult scanResult,
                          double weightAfterTare, boolean isStandby, ArrayList<Integer> supportUnits);

    /** An advertisement from a scale that is not a kitchen scale. */
    void onScanScale(ScanResult scanResult);
}
