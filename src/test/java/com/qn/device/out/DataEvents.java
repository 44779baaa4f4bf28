/*
 * Records every callback of QNWspScaleDataListener in package-visible lists and fields that tests
 * read after idling the looper. The lists keep arrival order and duplicates, so a test can assert
 * how many times an event came and in what order.
 */
package com.qn.device.out;

import com.qn.device.listener.QNWspScaleDataListener;

import java.util.ArrayList;
import java.util.List;

/** Records what the SDK hands an app's data listener. */
class DataEvents implements QNWspScaleDataListener {
    final List<Double> unsteadyWeights = new ArrayList<>();
    final List<QNScaleData> scaleData = new ArrayList<>();
    final List<QNScaleStoreData> stored = new ArrayList<>();
    final List<Integer> states = new ArrayList<>();
    final List<Integer> events = new ArrayList<>();
    final List<String> wsp = new ArrayList<>();
    /**
     * This stays -1 until onGetElectric runs, which lets a test tell a reported level from none.
     */
    int electric = -1;
    int heightFails;
    /**
     * Only the latest registered user is kept.
     */
    QNUser registeredUser;

    @Override public void onGetUnsteadyWeight(QNBleDevice d, double weight) { unsteadyWeights.add(weight); }
    @Override public void onGetScaleData(QNBleDevice d, QNScaleData data) { scaleData.add(data); }
    /**
     * Every stored batch is merged into one list, so the batch boundaries are lost.
     */
    @Override public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { stored.addAll(list); }
    @Override public void onGetElectric(QNBleDevice d, int value) { electric = value; }
    @Override public void onScaleStateChange(QNBleDevice d, int state) { states.add(state); }
    @Override public void onScaleEventChange(QNBleDevice d, int event) { events.add(event); }
    @Override public void onMeasureHeightFail(QNBleDevice d) { heightFails++; }
    @Override public void wspReadSnComplete(QNBleDevice d, String sn) { wsp.add("sn " + sn); }
    @Override public void wspLocationSyncStatus(QNBleDevice d, boolean ok) { wsp.add("location " + ok); }
    @Override public void wspRegisterUserComplete(QNBleDevice d, QNUser user) { registeredUser = user; }
}
