package com.dravanex.heightscale.config;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;

import java.util.UUID;

/**
 * What HeightScaleBleServiceManager needs of a height-scale decoder: frames in. Both decoders
 * override sendWIFIInfo, but no height-scale model takes Wi-Fi details and nothing calls it.
 */
public interface HeightScaleWifiDecoder {
    /**
     * @return true when the details were sent to the scale, false when the model has no Wi-Fi
     */
    boolean sendWIFIInfo(HeightScaleWiFIInfo wiFIInfo);

    void decode(UUID uuid, byte[] data);
}
