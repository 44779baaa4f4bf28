/*
 * Every report becomes a local broadcast: each public method builds an intent through intent(),
 * which stamps the current device address, fills extras named from two fixed prefixes, and hands
 * it to send(). Measurements pass a generate() check first, so readings that fail it never reach
 * receivers. setDeviceAddress may be called at any time and affects only broadcasts sent after it.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns what a decoder reports into local broadcasts, each tagged with the device address, for
 * the receivers registered in QNBleApi.
 */
public class MeasurePresenter {
    private static final String TAG = "MeasurePresenter";
    /**
     * Action and extra names are built by string concatenation, so receivers must match these full
     * strings exactly; link-level names use BLE_PREFIX and measurement names use SCALE_PREFIX.
     */
    private static final String BLE_PREFIX = "com.dravanex.ble.";
    private static final String SCALE_PREFIX = "com.dravanex.scale.constant.";
    protected String mDeviceAddress;
    protected Context mCtx;

    public MeasurePresenter(String deviceAddress, Context ctx) {
        mDeviceAddress = deviceAddress;
        mCtx = ctx;
    }

    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    /** Measure states share the connection-state broadcast and its number space. */
    public void onMeasureStateChange(int newState) {
        Intent intent = intent(BLE_PREFIX + "BROADCAST_CONNECTION_STATE");
        intent.putExtra(BLE_PREFIX + "EXTRA_CONNECTION_STATE", newState);
        send(intent);
    }

    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        Intent intent = intent(SCALE_PREFIX + "BROADCAST_GET_REAL_TIME_WEIGHT");
        // This extra is always 1 here, whatever the decoder's measure state is.
        intent.putExtra(BLE_PREFIX + "EXTRA_CONNECTION_STATE", 1);
        intent.putExtra(SCALE_PREFIX + "EXTRA_WEIGHT", allWeight);
        intent.putExtra(SCALE_PREFIX + "EXTRA_WEIGHT_LEFT", leftWeight);
        send(intent);
    }

    /** Readings that generate() rejects (no weight) are dropped. */
    public void onGetData(ScaleMeasuredBean scaleData) {
        if (scaleData.generate() == null) {
            QNLogUtils.log(TAG, "dropped a measurement without weight");
            return;
        }
        Intent intent = intent(SCALE_PREFIX + "BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra(SCALE_PREFIX + "EXTRA_MEASURED_DATA", scaleData);
        send(intent);
    }

    /**
     * Stored measurements go out in one broadcast; nothing is sent when none is left. WSP scales
     * may hand on a null list.
     */
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        if (storeBeanList == null) {
            return;
        }
        // Only beans whose generate() is non-null are kept. For example, three stored beans with
        // one lacking weight send a broadcast of two; if all three lack weight, nothing is sent.
        ArrayList<ScaleMeasuredBean> list = new ArrayList<>();
        for (ScaleMeasuredBean item : storeBeanList) {
            if (item.generate() != null) {
                list.add(item);
            }
        }
        if (list.isEmpty()) {
            return;
        }
        Intent intent = intent(SCALE_PREFIX + "BROADCAST_GET_STORE_DATA");
        // This call needs an ArrayList, which is why the filtered items go into a new ArrayList
        // rather than reusing the incoming List.
        intent.putParcelableArrayListExtra(SCALE_PREFIX + "EXTRA_STORE_DATA", list);
        send(intent);
    }

    public void onError(String msg, int type) {
        Intent intent = intent(BLE_PREFIX + "BROADCAST_ERROR");
        intent.putExtra(BLE_PREFIX + "EXTRA_ERROR_CODE", type);
        intent.putExtra(BLE_PREFIX + "EXTRA_ERROR_MESSAGE", msg);
        send(intent);
    }

    private Intent intent(String action) {
        // The address is read at send time, so a changed address shows up from the next broadcast
        // on.
        return new Intent(action).putExtra(BLE_PREFIX + "EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only to receivers inside this app process.
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
