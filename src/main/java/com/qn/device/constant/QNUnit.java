package com.qn.device.constant;

/**
 * Public weight units. QNBleApi implements this interface for the constants only, so it declares no
 * methods. UnitConverter.toScaleUnit turns these into the scale's own unit codes.
 */
public interface QNUnit {
    int UNIT_KG = 0;
    int UNIT_LB = 1;
    int UNIT_JIN = 2;
    /** stone and pound, e.g. 11:0.3 */
    int UNIT_ST_LB = 3;
    int UNIT_ST = 4;
}
