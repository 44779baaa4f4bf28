package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * What every decoder reports while a scale measures.
 */
public interface MeasureCallback {
    void onMeasureStateChange(int newState);

    void onGetRealTimeWeight(double allWeight, double leftWeight);

    void onGetData(ScaleMeasuredBean scaleData);

    void onGetStoreData(List<ScaleMeasuredBean> storeBeanList);
}
