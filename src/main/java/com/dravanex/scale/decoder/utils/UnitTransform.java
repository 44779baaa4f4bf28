package com.dravanex.scale.decoder.utils;

/**
 * Unit codes for what the phone advertises to broadcast scales.
 */
public class UnitTransform {

    /**
     * Public unit (0 kg, 1 lb, 2 jin, 3 st:lb, 4 st) to the scales' unit code (1 kg, 2 lb, 4 jin,
     * 8 st:lb, 16 st), the code the scales also use over BLE; anything else gives kg.
     */
    public static int bleToBroadcast(int unit) {
        return unit >= 0 && unit <= 4 ? 1 << unit : 1;
    }
}
