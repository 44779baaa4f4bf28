package com.dravanex.heightscale.model;

/**
 * Network a height scale should join. It only types HeightScaleWifiDecoder.sendWIFIInfo: no
 * height-scale model takes Wi-Fi details, so nothing builds one.
 */
public class HeightScaleWiFIInfo {
}
