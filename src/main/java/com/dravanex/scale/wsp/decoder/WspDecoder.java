package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Decoder of one WSP link.
 */
public interface WspDecoder {
    /**
     * A value notified, indicated or read on the link; userIndex is the user of the last command
     * that named one.
     */
    void decode(BluetoothGattCharacteristic characteristic, int userIndex);
}
