package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * Link events of the device being connected, delivered on the main thread.
 */
public interface QNBleConnectionChangeListener {
    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onDeviceReady(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    /**
     * @param errorCode the GATT status, or -1 when the connection timed out
     */
    void onConnectError(QNBleDevice device, int errorCode);
}
