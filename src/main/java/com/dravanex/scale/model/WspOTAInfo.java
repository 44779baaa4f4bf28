package com.dravanex.scale.model;

/**
 * OTA details of a WSP scale: the firmware to send (from the app's OTA config) and the versions the
 * scale advertises. Only the firmware is read back.
 */
public class WspOTAInfo {
    private byte[] OTAData;
    private int OTAVer;
    private int hardware_model;
    private String internal_model;
    private int current_firmware_version;
    private int scaleVersion;
    private String mac;

    public byte[] getOTAData() {
        return OTAData;
    }

    public void setOTAData(byte[] OTAData) {
        this.OTAData = OTAData;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }

    public void setHardware_model(int hardware_model) {
        this.hardware_model = hardware_model;
    }

    public void setInternal_model(String internal_model) {
        this.internal_model = internal_model;
    }

    public void setCurrent_firmware_version(int current_firmware_version) {
        this.current_firmware_version = current_firmware_version;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
