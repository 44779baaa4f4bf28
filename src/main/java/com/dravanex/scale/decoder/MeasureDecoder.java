package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;
import java.util.UUID;

/**
 * Base of the frame decoders: keeps the measure state and builds the measurement objects.
 * The user may be null (OTA, kitchen scales).
 */
public abstract class MeasureDecoder {
    protected BleScale mScale;
    protected BleUser mUser;
    protected MeasureCallback mCallback;
    /** Starts at 1 (connected); 9 means the result of this measurement was delivered. */
    protected int mBleState = 1;
    /** Main looper, the thread BleManager delivers the frames on. */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public MeasureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        mScale = scale;
        mUser = user;
        mCallback = callback;
    }

    /** Stores the state first (the "!= 9" guards read it), then reports it. */
    protected void changeMeasureState(int newState) {
        mBleState = newState;
        mCallback.onMeasureStateChange(newState);
    }

    /**
     * Raw weight to kg. Callers give the ratio in one of two forms: a divisor of 1 or more (10.0
     * for tenths) or a step below 1 (0.1, 0.01) to multiply by; both mean the same scaling.
     */
    protected double decodeWeight(int raw, double ratio) {
        return round(ratio >= 1 ? raw / ratio : raw * ratio);
    }

    protected double decodeWeightByMultiplication(int raw, double ratio) {
        return round(raw * ratio);
    }

    /** Drops the binary noise of the scaling (725 * 0.1 is 72.5, not 72.50000000000001). */
    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    protected BleScaleData buildData(double weight, Date time, int resistance50, int resistance500,
                                     boolean measuredResistance) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(time);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setMeasuredResistance(measuredResistance);
        data.setMethod(mScale.getAlgorithm());
        return data;
    }

    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }

    public abstract void decodeData(UUID uuid, byte[] data);
}
