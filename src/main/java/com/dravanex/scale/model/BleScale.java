/*
 * Holds no logic besides accessors and a toString; every field keeps its Java default (null, 0 or
 * false) until its setter runs. In the code shown, ScaleBleService.start picks the manager from
 * isVA, ScaleBleServiceManager connects to getMac, and ScaleBroadcastServiceManager matches scan
 * results against getMac.
 */
package com.dravanex.scale.model;

/**
 * The scale a connection is made to: its address, category (from ScaleBleUtils.checkScaleType),
 * algorithm and model, plus the flags that pick the protocol and its options.
 */
public class BleScale {
    /**
     * Used both as the GATT connect address and as the key that scan results are matched against,
     * ignoring case.
     */
    private String mac;
    /**
     * For broadcast scales this is 120, 121 or 124, the categories ScaleBroadcastServiceManager
     * accepts.
     */
    private int scaleCategory;
    private int algorithm;
    private String modelId;
    /**
     * When true, ScaleBleService.start hands the scale to ScaleVAManagerService instead of
     * ScaleBleServiceManager, and stop later tears that manager down.
     */
    private boolean VA;
    private boolean CP30A;
    private boolean newWspProtocol;
    private WSPWiFIInfo wspWiFIInfo;
    /**
     * Has a getter but no setter here, so it stays false.
     */
    private boolean startWifiScan;
    private boolean supportWSPEight;
    /**
     * Has a setter but no getter here.
     */
    private boolean resistanceDisrupt;
    private boolean supportBow;
    /**
     * Coordinates are kept as strings, exactly as given to the setters.
     */
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;
    private WspOTAInfo wspOTAInfo;
    private boolean supportWSPReadDeviceInfo;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public boolean isVA() {
        return VA;
    }

    public void setVA(boolean VA) {
        this.VA = VA;
    }

    public boolean isCP30A() {
        return CP30A;
    }

    public void setCP30A(boolean CP30A) {
        this.CP30A = CP30A;
    }

    public boolean isNewWspProtocol() {
        return newWspProtocol;
    }

    public void setNewWspProtocol(boolean newWspProtocol) {
        this.newWspProtocol = newWspProtocol;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    public boolean isStartWifiScan() {
        return startWifiScan;
    }

    public boolean isSupportWSPEight() {
        return supportWSPEight;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        this.supportWSPEight = supportWSPEight;
    }

    public void setResistanceDisrupt(boolean resistanceDisrupt) {
        this.resistanceDisrupt = resistanceDisrupt;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public void setSupportBow(boolean supportBow) {
        this.supportBow = supportBow;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public WspOTAInfo getWspOTAInfo() {
        return wspOTAInfo;
    }

    public void setWspOTAInfo(WspOTAInfo wspOTAInfo) {
        this.wspOTAInfo = wspOTAInfo;
    }

    public boolean isSupportWSPReadDeviceInfo() {
        return supportWSPReadDeviceInfo;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        this.supportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }

    @Override
    public String toString() {
        // Reports wspWiFIInfo only as whether it is set and leaves out the location, OTA and other
        // option fields; both service managers log this string when a measurement starts.
        return "BleScale{mac=" + mac + ", scaleCategory=" + scaleCategory + ", algorithm=" + algorithm
                + ", modelId=" + modelId + ", VA=" + VA + ", CP30A=" + CP30A + ", newWspProtocol=" + newWspProtocol
                + ", supportWSPEight=" + supportWSPEight + ", wifi=" + (wspWiFIInfo != null) + "}";
    }
}
