package com.qn.device.constant;

/**
 * The phone's Bluetooth state. QNBleApi.getCurSystemBleState returns the ordinal, so the order is
 * part of the API: Unknown is 0 and the values then rise towards a usable adapter.
 */
public enum QNBLEState {
    Unknown,
    Unsupported,
    Unauthiorized,
    PoweredOff,
    PoweredOn
}
