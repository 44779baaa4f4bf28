package com.dravanex.qnble.blemanage.profile;

/**
 * Link events of one BleManager. All of them arrive on the main looper. A normal connection
 * reports connecting, connected, services discovered and ready, in that order; its end reports
 * disconnecting (when asked for) and disconnected, or link loss when the scale drops the link.
 */
public interface BleManagerCallbacks {

    void onDeviceConnecting();

    void onDeviceConnected();

    void onDeviceDisconnecting();

    void onDeviceDisconnected();

    void onLinklossOccur();

    void onServicesDiscovered();

    void onDeviceReady();

    /**
     * @param errorCode the GATT status (GATT_FAILURE when the scale lacks the required services),
     *                  or 133 when the connection could not be started
     */
    void onError(String message, int errorCode);
}
