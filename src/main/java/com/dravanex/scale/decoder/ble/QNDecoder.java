package com.dravanex.scale.decoder.ble;

import java.util.UUID;

/**
 * A connected-scale decoder: takes the frames the scale sends and can send body fat and BMI back
 * for the scale to show.
 */
public interface QNDecoder {
    void decode(UUID uuid, byte[] data);

    void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel);
}
