package com.dravanex.scale.wsp.utils;

/**
 * Weight helpers shared by the WSP decoders.
 */
public final class WspUtils {

    private WspUtils() {
    }

    /**
     * Kilograms per raw count for a resolution code, using the table of the Bluetooth Weight Scale
     * Feature "Weight Measurement Resolution" field: 1 0.5, 2 0.2, 3 0.1, 4 0.05, 5 0.02, 6 0.01,
     * 7 0.005 kg. Any other code is unknown and gives 0, which callers treat as an error.
     */
    public static double transWeightKGRatio(int code) {
        switch (code) {
            case 1:
                return 0.5;
            case 2:
                return 0.2;
            case 3:
                return 0.1;
            case 4:
                return 0.05;
            case 5:
                return 0.02;
            case 6:
                return 0.01;
            case 7:
                return 0.005;
            default:
                return 0;
        }
    }

    /**
     * raw * ratio, rounded to grams so that 1401 * 0.05 gives 70.05 and not 70.05000000000001.
     */
    public static double decodeWeight(int raw, double ratio) {
        return Math.round(raw * ratio * 1000) / 1000.0;
    }
}
