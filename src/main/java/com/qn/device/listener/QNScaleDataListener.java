package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.List;

public interface QNScaleDataListener {
    /** A weight in kg that is still changing. */
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    void onGetElectric(QNBleDevice device, int electric);

    /**
     * @param state the connection or measure state: -1 link loss, 0 disconnected, 1 connected,
     *              2 connecting, 3 disconnecting, 5 measuring, 6 real-time weight, 7 body fat,
     *              8 heart rate, 9 result delivered, others are WiFi and server steps
     */
    void onScaleStateChange(QNBleDevice device, int state);

    /** WiFi and WSP user events; see ScaleEventReceiver for the codes. */
    void onScaleEventChange(QNBleDevice device, int scaleEvent);

    void onMeasureHeightFail(QNBleDevice device);
}
