package com.dravanex.heightscale.model;

/**
 * Network a height scale should join.
 */
public class HeightScaleWiFIInfo {
    private String wifiName;
    private String wifiPassword;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    @Override
    public String toString() {
        return "HeightScaleWiFIInfo{wifiName=" + wifiName + "}";
    }
}
