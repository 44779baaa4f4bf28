package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * GATT layout of the scales' OTA service: 16-bit service 8018 with the firmware (8020), progress
 * (8021), command (8022) and customer (8023) characteristics, on the Bluetooth base UUID. This is
 * the layout of Espressif's public BLE OTA component, whose packet format OTADecoderImpl follows.
 */
public final class OTAConst {
    public static final UUID UUID_OTA_SERVICES = UUID.fromString("00008018-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_RECV = UUID.fromString("00008020-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_PROGRESS = UUID.fromString("00008021-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_COMMAND = UUID.fromString("00008022-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_CUSTOMER = UUID.fromString("00008023-0000-1000-8000-00805f9b34fb");

    private OTAConst() {
    }
}
