package com.dravanex.heightscale.constant;

import java.util.UUID;

/**
 * GATT UUIDs of the height scales. HeightScaleBleManager picks the CP30A set or the other set by
 * BleScale.isCP30A(); in each, READ carries the scale's frames (CP30A indicates, the other model
 * notifies) and WRITE takes the phone's commands.
 */
public class HeightScaleConstant {
    public static final UUID UUID_CP30A_HEIGHT_SCALE_SERVICES = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CP30A_HEIGHT_SCALE_READ = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CP30A_HEIGHT_SCALE_WRITE = UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_HEIGHT_SCALE_SERVICES = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HEIGHT_SCALE_READ = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HEIGHT_SCALE_WRITE = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
}
