package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

public interface QNWspScaleDataListener extends QNScaleDataListener {
    void wspReadSnComplete(QNBleDevice device, String sn);

    void wspLocationSyncStatus(QNBleDevice device, boolean isSuccess);

    /** The user carries the index the scale assigned. */
    void wspRegisterUserComplete(QNBleDevice device, QNUser user);
}
