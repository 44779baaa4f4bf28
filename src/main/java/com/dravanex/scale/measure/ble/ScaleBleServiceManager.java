package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * Runs one connection to a standard-protocol body scale: ScaleBleManager carries the frames,
 * YolandaDecoderImpl decodes them and MeasurePresenter broadcasts the results. The decoder calls
 * back only from mDecoder.decode, so the decoder and the presenter exist in those callbacks.
 */
public class ScaleBleServiceManager extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback,
        QNDecoderCallback, ScaleServiceManagerCallBack {
    private static final String TAG = "ScaleBleServiceManager";
    private static final String SCALE_PREFIX = "com.dravanex.scale.constant.";
    private static final String EXTRA_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    private static ScaleBleServiceManager instance;
    private ScaleBleManager mBleManager;
    private BleScale mScale;
    private BleUser mUser;
    private MeasurePresenter mPresenter;
    private YolandaDecoderImpl mDecoder;

    static ScaleBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleBleServiceManager(context);
        }
        return instance;
    }

    private ScaleBleServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        mBleManager = new ScaleBleManager(mContext);
        return mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        QNLogUtils.logAndWrite(TAG, "connect " + bleScale + " for " + bleUser);
        mUser = bleUser;
        mScale = bleScale;
        mDeviceAddress = mScale.getMac();
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // One decoder per connection, so its measure state starts again at 1.
        mDecoder = new YolandaDecoderImpl(mScale, mUser, this);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        readBattery(ScaleBleManager.UUID_BATTERY_SERVICE);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (ScaleBleManager.UUID_BATTERY_LEVEL.equals(characteristic.getUuid())) {
            if (value != null && value.length > 0) {
                onGetBatteryInfo(value[0] & 0xFF);
            }
            return;
        }
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite(TAG, "收到 " + QNLogUtils.byte2hex(value));
        mDecoder.decode(characteristic.getUuid(), value);
    }

    @Override
    public void onDestroy() {
        // Cleared first so frames arriving during teardown are dropped.
        mDecoder = null;
        if (mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        mPresenter = null;
        super.onDestroy();
        mDeviceAddress = null;
        instance = null;
    }

    @Override
    public void onMeasureStateChange(int newState) {
        // States reported after a disconnect are stale.
        if (mConnected) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
    }

    /**
     * The presenter finishes the result (generate() fills the bean's data in place) and broadcasts
     * it; the finished body fat and BMI then go back so the scale can show them. Finishing here too
     * would work the indicators out twice.
     */
    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        mPresenter.onGetData(scaleData);
        BleScaleData data = scaleData.getData();
        if (data.getBmi() > 0) {
            mDecoder.sendFatAndBmiLevel(BleConst.UUID_IBT_WRITE, data.getBodyfat(),
                    fatLevel(data.getBodyfat(), scaleData.getUser()), data.getBmi(), bmiLevel(data.getBmi()));
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        mPresenter.onGetStoreData(storeBeanList);
    }

    @Override
    public void onWriteScaleData(UUID uuid, byte[] value) {
        // Every command goes to the one write characteristic, whatever the uuid.
        QNLogUtils.logAndWrite(TAG, "发送 " + QNLogUtils.byte2hex(value));
        mBleManager.addCmd(value);
    }

    @Override
    public void getStableWeightData(double weight) {
        Intent intent = new Intent(SCALE_PREFIX + "BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra(EXTRA_ADDRESS, mDeviceAddress);
        intent.putExtra(SCALE_PREFIX + "STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /** Reads the standard battery level when the scale offers it. */
    @Override
    public void readBattery(UUID serviceUuid) {
        mBleManager.readBattery();
    }

    @Override
    public void onGetBatteryInfo(int value) {
        Intent intent = new Intent(SCALE_PREFIX + "BROADCAST_GET_BATTERY_DATA");
        intent.putExtra(SCALE_PREFIX + "EXTRA_BATTERY_DATA", value);
        intent.putExtra(EXTRA_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /** YolandaDecoderImpl never reports it. */
    @Override
    public void isHeartRateScale(boolean isHS) {
    }

    /** WHO adult BMI classes: 1 under 18.5, 2 normal, 3 overweight from 25, 4 obese from 30. */
    private static int bmiLevel(double bmi) {
        return bmi < 18.5 ? 1 : bmi < 25 ? 2 : bmi < 30 ? 3 : 4;
    }

    /**
     * Body fat classes after Gallagher et al., Am J Clin Nutr 2000;72:694 (adult ranges): 1 low,
     * 2 healthy, 3 over, 4 obese; 0 when there is no body fat.
     */
    private static int fatLevel(double fat, BleUser user) {
        if (fat <= 0) {
            return 0;
        }
        boolean male = user.getGender() == 1;
        double low = male ? 8 : 21, over = male ? 20 : 33, obese = male ? 25 : 39;
        return fat < low ? 1 : fat < over ? 2 : fat < obese ? 3 : 4;
    }
}
