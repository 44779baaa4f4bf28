package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import sdk.internal.core.util.AlgorithmMatcher;

import java.util.Date;

/**
 * A measurement kept by the scale while no phone was connected, or one the app supplies for
 * QNBleApi.generateScaleData. generateScaleData turns it into a full QNScaleData.
 */
public class QNScaleStoreData {

    private double weight;
    private Date measureTime;
    private QNUser user;
    private QNBleDevice device;
    private int resistance50;
    private int resistance500;
    private int heartRate;
    /** The scale's own record when this came from a stored-data broadcast. */
    private BleScaleData scaleData;

    static QNScaleStoreData fromBean(ScaleMeasuredBean bean) {
        QNScaleStoreData storeData = new QNScaleStoreData();
        storeData.scaleData = bean.getData();
        storeData.weight = storeData.scaleData.getWeight();
        return storeData;
    }

    /**
     * A record from the scale is returned as it came. Otherwise the body indicators are computed
     * from weight and resistances for the user; without a usable user only the weight is filled.
     */
    public QNScaleData generateScaleData() {
        BleScaleData data = scaleData;
        if (data == null) {
            data = new BleScaleData();
            data.setWeight(weight);
            data.setMeasureTime(measureTime == null ? new Date() : measureTime);
            data.setResistance50(resistance50);
            data.setResistance500(resistance500);
            data.setHeartRate(heartRate);
            int algorithm = user == null ? 0 : AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
            if (algorithm <= 0 || algorithm == AlgorithmMatcher.DEFAULT_SHAPED) {
                algorithm = device == null ? 1 : device.getDefaultAlgorithm();
            }
            data.setMethod(algorithm);
            BleUser bleUser = user == null ? null : user.toBleUser(user);
            if (bleUser != null) {
                ScaleMeasuredBean bean = new ScaleMeasuredBean();
                bean.setData(data);
                bean.setUser(bleUser);
                ScaleMeasuredBean generated = bean.generate();
                if (generated != null && generated.getData() != null) data = generated.getData();
            }
        }
        return new QNScaleData().fill(data, user);
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public double getWeight() {
        return weight;
    }
}
