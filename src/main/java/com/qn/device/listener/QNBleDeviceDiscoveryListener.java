package com.qn.device.listener;

import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;

public interface QNBleDeviceDiscoveryListener {
    void onStartScan();

    /** Called for every advertisement of a scale, not only for new addresses. */
    void onDeviceDiscover(QNBleDevice device);

    void onBroadcastDeviceDiscover(QNBleBroadcastDevice device);

    void onKitchenDeviceDiscover(QNBleKitchenDevice device);

    void onStopScan();

    /**
     * @param code 1 Bluetooth off or unsupported, 2 location permission missing, 3 location service
     *             off, otherwise 100 + the system scan error code
     */
    void onScanFail(int code);
}
