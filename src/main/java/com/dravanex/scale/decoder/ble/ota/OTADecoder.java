package com.dravanex.scale.decoder.ble.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Drives a firmware upgrade over the OTA service of an open link.
 */
public interface OTADecoder {
    /** A notification from one of the OTA characteristics. */
    void decode(UUID uuid, byte[] data);

    void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel);

    /** Every completed characteristic write; a firmware-packet write releases the next packet. */
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /** Usable payload per write (MTU minus 3); must be known before the start command is acked. */
    void onMtuChanged(int mtuSize);

    /** Sends the start command with the firmware length. */
    void postCommandStart();
}
