package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * GATT UUIDs of the body scales, all 16-bit values in the Bluetooth base UUID. They must stay
 * apart from 0xFFA0 and 0x181D, which ScaleBleUtils tests on their own to tell the WSP scales.
 */
public class BleConst {
    /** Standard-protocol body scale and BLE kitchen scale: notifications on READ, commands to WRITE. */
    public static final UUID UUID_IBT_SERVICES = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_READ = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /** VA body scale. */
    public static final UUID UUID_IBT_SERVICES_1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_READ_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_WRITE_1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** Advertised by scales made for the Ali platform; only used to recognise them. */
    public static final UUID UUID_ALI_SERVICES = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");
}
