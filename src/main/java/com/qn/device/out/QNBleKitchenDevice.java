package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * A kitchen scale: connectable over BLE (category 101) or broadcast only (123, 125).
 */
public class QNBleKitchenDevice {

    private String mac;
    private boolean bluetooth;

    /**
     * @param bluetooth true for a scale that is connected over BLE, false for a broadcast one
     */
    public void buildData(ScanResult scanResult, boolean bluetooth) {
        mac = scanResult.getMac();
        this.bluetooth = bluetooth;
    }

    public String getMac() {
        return mac;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }
}
