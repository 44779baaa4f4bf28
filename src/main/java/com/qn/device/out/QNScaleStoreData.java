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

    static QNScaleStoreData fromBean(ScaleMeasuredBean bean, QNBleDevice device, QNUser user) {
        QNScaleStoreData storeData = new QNScaleStoreData();
        BleScaleData data = bean.getData();
        storeData.scaleData = data;
        storeData.device = device;
        storeData.user = user;
        if (data != null) {
            storeData.weight = data.getWeight();
            storeData.measureTime = data.getMeasureTime();
            storeData.resistance50 = data.getResistance50();
            storeData.resistance500 = data.getResistance500();
            storeData.heartRate = data.getHeartRate();
        }
        return storeData;
    }

    /**
     * Body indicators are computed from weight and resistances for the stored user. Without a
     * usable user only the weight and time are filled.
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
            if (algorithm <= 0 || algorithm == 10) {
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

    public QNUser getUser() {
        return user;
    }

    public double getWeight() {
        return weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public String getMac() {
        return device == null ? null : device.getMac();
    }
}
