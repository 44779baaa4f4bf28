/*
 * Receives kitchen-scale callbacks keyed by MAC: each weight with its peel, negative, overload and
 * steady flags and supported units, plus link states and errors.
 */
package com.qn.device.listener;

import java.util.ArrayList;

public interface QNBleKitchenDataListener {
    void onGetBleKitchenWeight(String mac, double weight, boolean isPeel, boolean isNegative,
                               boolean isOverload, boolean isSteady, ArrayList<Integer> supportUnits);

    void onBleKitchenConnectState(String mac, int state);

    void onBleKitchenError(String mac, int errorCode);
}
