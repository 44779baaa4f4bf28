/*
 * Receives BLE, scale and height-scale broadcasts, keeps only those for one device and only while
 * a user is set, and turns each into a QNScaleDataListener call. The device and user can be
 * replaced at any time through the setters. Live measurements become QNScaleData filled with the
 * user held at receipt. Stored records become QNScaleStoreData without a user, and
 * QNScaleStoreData.generateScaleData later returns the scale's own record from them.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the measurement broadcasts of the connected scale into QNScaleDataListener calls. Only
 * broadcasts for the device it was given (by MAC) are passed on, and only while a user is set.
 */
public class ScaleDataReceiver extends BroadcastReceiver {

    /**
     * Action and extra names are built from these prefixes. An action that matches no case falls
     * to the default branch and is dropped without a listener call.
     */
    private static final String BLE_PREFIX = "com.dravanex.ble.";
    private static final String SCALE_PREFIX = "com.dravanex.scale.constant.";

    private QNBleDevice device;
    private QNUser user;
    private final QNScaleDataListener listener;

    public ScaleDataReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A local copy, so the null check, the MAC match and the listener calls all use the same
        // device even if setDevice runs during this call.
        QNBleDevice device = this.device;
        if (device == null || user == null) return;
        String address = intent.getStringExtra(BLE_PREFIX + "EXTRA_DEVICE_ADDRESS");
        // The MACs are compared ignoring case. A broadcast without an address extra gives null
        // here, which never matches, so it is dropped.
        if (!device.getMac().equalsIgnoreCase(address)) return;

        switch (intent.getAction()) {
            case BLE_PREFIX + "BROADCAST_CONNECTION_STATE":
                // A state extra that is missing reads as 0 and is passed on like any other state.
                int state = intent.getIntExtra(BLE_PREFIX + "EXTRA_CONNECTION_STATE", 0);
                // WiFi setting states reach the app as events through ScaleEventReceiver.
                if (state == 20 || state == 21 || state == 22) return;
                listener.onScaleStateChange(device, state);
                break;
            case SCALE_PREFIX + "BROADCAST_GET_REAL_TIME_WEIGHT":
                listener.onGetUnsteadyWeight(device, intent.getDoubleExtra(SCALE_PREFIX + "EXTRA_WEIGHT", 0));
                break;
            case SCALE_PREFIX + "BROADCAST_GET_REAL_TIME_DATA":
                ScaleMeasuredBean bean = intent.getParcelableExtra(SCALE_PREFIX + "EXTRA_MEASURED_DATA");
                // Fills the result with the user held now, so a later setUser does not change data
                // that has already been delivered.
                listener.onGetScaleData(device, new QNScaleData().fill(bean.getData(), user));
                break;
            case SCALE_PREFIX + "BROADCAST_GET_STORE_DATA":
                ArrayList<ScaleMeasuredBean> beans = intent.getParcelableArrayListExtra(SCALE_PREFIX + "EXTRA_STORE_DATA");
                List<QNScaleStoreData> storeData = new ArrayList<>();
                for (ScaleMeasuredBean item : beans) {
                    // fromBean takes the weight from the bean's record and keeps the record
                    // itself.
                    storeData.add(QNScaleStoreData.fromBean(item));
                }
                listener.onGetStoredScale(device, storeData);
                break;
            case SCALE_PREFIX + "BROADCAST_GET_BATTERY_DATA":
                // A battery extra that is missing is reported as 0.
                listener.onGetElectric(device, intent.getIntExtra(SCALE_PREFIX + "EXTRA_BATTERY_DATA", 0));
                break;
            case "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL":
                listener.onMeasureHeightFail(device);
                break;
            case "com.dravanex.heightscale.ACTION_HEIGHT_RESULT":
                // A height scale sends its whole result in one bean, height included.
                ScaleHeightBean heightBean = intent.getParcelableExtra("com.dravanex.heightscale.EXTRA_HEIGHT_RESULT");
                // The height-bean fill copies weight, body fat and time into a scale record and
                // then sets the height.
                listener.onGetScaleData(device, new QNScaleData().fill(heightBean, user));
                break;
            default:
                break;
        }
    }
}
