package com.qn.device.out;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.listener.QNBleProtocolDelegate;

/**
 * What buildProtocolHandler returns for an app that does the Bluetooth I/O itself. This version
 * has no protocol calls for such an app, so the handler keeps none of what it is given.
 */
public class QNBleProtocolHandler {

    public QNBleProtocolHandler(BleScale scale, BleUser user, QNBleDevice device,
                                QNBleProtocolDelegate delegate, Context context) {
    }
}
