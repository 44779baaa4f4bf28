/*
 * Reports the course of a firmware upgrade: start, upgrading and progress, then completion or
 * failure. OtaReceiver turns the scale's broadcasts into these calls.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

public interface QNBleOTAListener {
    void onOTAStart(QNBleDevice device);

    void onOTAUpgrading(QNBleDevice device);

    void onOTACompleted(QNBleDevice device);

    /** @param progress 0..100 */
    void onOTAProgress(QNBleDevice device, int progress);

    void onOTAFailed(QNBleDevice device, int errorCode);
}
