/*
 * Forwards firmware-upgrade broadcasts to the listener, but only for the device set last: it drops
 * everything before a device is set and anything addressed to another MAC. An upgrading flag
 * decides whether a generic BLE error also ends the upgrade as a failure. The start or upgrading
 * action raises that flag, and completion, failure or setDevice clears it.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qn.device.listener.QNBleOTAListener;

/**
 * Turns the firmware-upgrade broadcasts of the WSP scale into QNBleOTAListener calls. A general
 * error broadcast counts as an OTA failure only while an upgrade is running.
 */
public class OtaReceiver extends BroadcastReceiver {

    private static final String BLE_PREFIX = "com.dravanex.ble.";

    private final QNBleOTAListener listener;
    private QNBleDevice device;
    /**
     * Raised by the start or upgrading action; while it is set, a generic error is reported once
     * as an OTA failure.
     */
    private boolean upgrading;

    public OtaReceiver(QNBleOTAListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
        // A newly set device has no upgrade running, so any error seen before its OTA starts is
        // ignored.
        upgrading = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once so that every check and callback below uses the same device, even if setDevice
        // runs meanwhile.
        QNBleDevice device = this.device;
        if (device == null) return;
        String mac = intent.getStringExtra(BLE_PREFIX + "EXTRA_DEVICE_ADDRESS");
        boolean isError = (BLE_PREFIX + "BROADCAST_ERROR").equals(intent.getAction());
        // Errors raised without a known address still belong to the device being upgraded.
        if (!(isError && TextUtils.isEmpty(mac)) && !device.getMac().equalsIgnoreCase(mac)) {
            return;
        }
        switch (intent.getAction()) {
            case "action_ota_start":
                upgrading = true;
                listener.onOTAStart(device);
                break;
            case "action_ota_upgrading":
                upgrading = true;
                listener.onOTAUpgrading(device);
                break;
            case "action_ota_progress":
                listener.onOTAProgress(device, intent.getIntExtra("extra_ota_progress", 0));
                break;
            case "action_ota_completed":
                upgrading = false;
                listener.onOTACompleted(device);
                break;
            case "action_ota_failed":
                upgrading = false;
                listener.onOTAFailed(device, intent.getIntExtra("extra_ota_error", -1));
                break;
            case BLE_PREFIX + "BROADCAST_ERROR":
                // Clearing the flag means a second error during the same upgrade reports no second
                // failure.
                if (!upgrading) return;
                upgrading = false;
                listener.onOTAFailed(device, intent.getIntExtra(BLE_PREFIX + "EXTRA_ERROR_CODE", -1));
                break;
            default:
                break;
        }
    }
}
