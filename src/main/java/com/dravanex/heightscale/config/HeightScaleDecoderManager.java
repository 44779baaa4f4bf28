package com.dravanex.heightscale.config;

/**
 * Holds the decoder of the connected height scale (null when none is connected).
 */
public class HeightScaleDecoderManager {
    private static final HeightScaleDecoderManager INSTANCE = new HeightScaleDecoderManager();
    private HeightScaleWifiDecoder heightScaleWifiDecoder;

    public static HeightScaleDecoderManager getInstance() {
        return INSTANCE;
    }

    public void setHeightScaleWifiDecoder(HeightScaleWifiDecoder decoder) {
        heightScaleWifiDecoder = decoder;
    }
}
