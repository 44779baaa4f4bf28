package com.qn.device.listener;

/**
 * Supplied by an app that does the Bluetooth I/O itself and hands it to QNBleProtocolHandler.
 */
public interface QNBleProtocolDelegate {
}
