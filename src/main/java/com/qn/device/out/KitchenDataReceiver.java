package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.listener.QNBleKitchenDataListener;

/**
 * Turns kitchen-scale broadcasts into QNBleKitchenDataListener calls. Weights pass from every
 * kitchen scale, BLE or broadcast, each with its MAC. Connection states and errors, whose actions
 * the body scales share, pass only for the BLE kitchen device once one is set (the broadcast
 * kitchen scan sets none).
 */
public class KitchenDataReceiver extends BroadcastReceiver {

    private static final String BLE_PREFIX = "com.dravanex.ble.";
    private static final String SCALE_PREFIX = "com.dravanex.scale.constant.";

    private final QNBleKitchenDataListener listener;
    private QNBleKitchenDevice device;

    public KitchenDataReceiver(QNBleKitchenDataListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleKitchenDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String mac = intent.getStringExtra(BLE_PREFIX + "EXTRA_DEVICE_ADDRESS");
        QNBleKitchenDevice device = this.device;
        // The device stays set after its link ends, so weights are not tied to it: the broadcast
        // kitchen scan must still reach the listener after a BLE kitchen scale was used.
        if (!(SCALE_PREFIX + "BROADCAST_GET_FOOD_SCALE_DATA").equals(intent.getAction()) && device != null
                && !device.getMac().equalsIgnoreCase(mac)) return;

        switch (intent.getAction()) {
            case SCALE_PREFIX + "BROADCAST_GET_FOOD_SCALE_DATA":
                listener.onGetBleKitchenWeight(mac,
                        intent.getDoubleExtra(SCALE_PREFIX + "EXTRA_WEIGHT", 0),
                        intent.getBooleanExtra(SCALE_PREFIX + "EXTRA_IS_WEIGHT_PEEL", false),
                        intent.getBooleanExtra(SCALE_PREFIX + "EXTRA_IS_WEIGHT_NEGATIVE", false),
                        intent.getBooleanExtra(SCALE_PREFIX + "EXTRA_IS_WEIGHT_OVERLOAD", false),
                        intent.getBooleanExtra(SCALE_PREFIX + "EXTRA_IS_STEADY", false),
                        intent.getIntegerArrayListExtra(SCALE_PREFIX + "EXTRA_SUPPORT_UNIT_LIST"));
                break;
            case BLE_PREFIX + "BROADCAST_CONNECTION_STATE":
                listener.onBleKitchenConnectState(mac, intent.getIntExtra(BLE_PREFIX + "EXTRA_CONNECTION_STATE", 0));
                break;
            case BLE_PREFIX + "BROADCAST_ERROR":
                listener.onBleKitchenError(mac, intent.getIntExtra(BLE_PREFIX + "EXTRA_ERROR_CODE", 0));
                break;
            default:
                break;
        }
    }
}
