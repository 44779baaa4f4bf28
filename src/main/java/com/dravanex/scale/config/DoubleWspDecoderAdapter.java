package com.dravanex.scale.config;

import com.dravanex.scale.model.WSPWiFIInfo;

/**
 * A WSP decoder that can run the WiFi setup handshake. Returns false when the settings are refused
 * before anything is sent.
 */
public interface DoubleWspDecoderAdapter {
    boolean sendWIFIInfo(WSPWiFIInfo wifiInfo);
}
