package com.dravanex.heightscale.ble;

/**
 * Queues a complete frame for writing to the scale.
 */
public interface AddCmd {
    void addCmd(byte[] cmd);
}
