package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A kitchen scale: connectable over BLE (category 101) or broadcast only (123, 125).
 */
public class QNBleKitchenDevice {

    private String mac;
    private String name;
    private int rssi;
    private String modeId;
    private boolean bluetooth;

    /**
     * @param bluetooth true for a scale that is connected over BLE, false for a broadcast one
     */
    public void buildData(ScanResult scanResult, boolean bluetooth) {
        mac = scanResult.getMac();
        name = scanResult.getLocalName();
        rssi = scanResult.getRssi();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        this.bluetooth = bluetooth;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getModeId() {
        return modeId;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }
}
