/*
 * Connects to a kitchen food scale over BLE, decodes its packets and rebroadcasts the results
 * inside the app as local broadcasts. startConnect stores the scale and its MAC, reuses or creates
 * a MeasurePresenter and starts the base service, which builds a FoodietBleManager through
 * initializeManager. onDeviceConnected creates the QNFoodDecoderImpl, onReceiveData feeds it raw
 * characteristic values, and its callbacks come back here: weight as getFoodScaleData, tare as
 * onFetchIsStartPeel, outgoing bytes as writBleData. onDeviceReady pushes any stored kitchen
 * config to the scale. onDestroy clears the shared state and the singleton, so the next
 * getInstance starts over.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.ble.QNFoodDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.out.KitchenConfigStore;
import com.qn.device.out.QNBleKitchenConfig;

import java.util.ArrayList;
import java.util.List;

public class ScaleFoodietManager extends BleProfileServiceManager implements FoodietBleManager.FoodBleCallBack, FoodMeasureBleCallback {
    private final static String TAG = "ScaleFoodManager";
    /**
     * Process-wide singleton, cleared by onDestroy; the next getInstance after that builds a new
     * manager with its own BLE manager, presenter and decoder.
     */
    private static ScaleFoodietManager instance;
    private FoodietBleManager foodManager;
    private BleScale mScale;
    /**
     * Exists only between onDeviceConnected and onDestroy; setStandby, setPeel, setUnit and
     * turnOff call it directly, so they are meant for a connected scale.
     */
    private QNFoodDecoderImpl qnFoodDecoder;
    private MeasurePresenter mPresenter;
    /**
     * Set by the two-argument startConnect and reset to null by the one-argument one;
     * getFoodScaleData sends this field as the scan-result extra.
     */
    private ScanResult scanResult;

    private ScaleFoodietManager(final Context context) {
        super(context);
    }

    /**
     * Not synchronized; while an instance exists, the context passed to later calls is ignored.
     */
    public static ScaleFoodietManager getInstance(final Context context) {
        if (null == instance) {
            instance = new ScaleFoodietManager(context);
        }
        return instance;
    }

    @Override
    protected BleManager initializeManager() {
        // Built once per instance and reused, so disconnect and writeScaleData always reach the
        // same BLE manager.
        if (null == foodManager)
            foodManager = new FoodietBleManager(mContext);
        return foodManager;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The decoder is built per connection from the scale passed to the latest startConnect,
        // and gets its callbacks through this manager's FoodMeasureBleCallback methods.
        qnFoodDecoder = new QNFoodDecoderImpl(mScale,
                null, ScaleFoodietManager.this);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        if (!mConnected) return;  //如果此时已经断开连接就不用回调了
        if (mPresenter != null)
            mPresenter.onMeasureStateChange(newState);
    }

    /**
     * These body-scale callbacks do nothing here; weight reaches listeners only through the
     * getFoodScaleData broadcast.
     */
    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
    }

    public void startConnect(BleScale bleScale) {
        // Cleared so that a scan result from an earlier connection is not attached to this
        // connection's broadcasts.
        scanResult = null;
        QNLogUtils.logAndWrite(TAG, "startConnect没有传递scanResult对象");
        // With no scale, an existing link is dropped; if no BLE manager was ever built, the whole
        // singleton is torn down instead.
        if (bleScale == null) {
            if (foodManager == null)
                onDestroy();
            else
                foodManager.disconnect();
            QNLogUtils.logAndWrite(TAG, "blescale 为空");
            return;
        }
        mScale = bleScale;
        mDeviceAddress = mScale.getMac();
        QNLogUtils.logAndWrite(TAG, "连接传入的秤端信息：" + bleScale.toString());
        // The presenter is kept across connections and only its address is updated, so broadcasts
        // carry the new MAC.
        if (mPresenter == null)
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        else
            mPresenter.setDeviceAddress(mDeviceAddress);
        super.onStart(mDeviceAddress);
    }

    /**
     * Same flow as the one-argument overload, except that the given scan result is kept for
     * getFoodScaleData.
     */
    public void startConnect(BleScale bleScale, ScanResult scanResult) {
        this.scanResult = scanResult;
        if (bleScale == null) {
            if (foodManager == null)
                onDestroy();
            else
                foodManager.disconnect();
            QNLogUtils.logAndWrite(TAG, "blescale 为空");
            return;
        }
        mScale = bleScale;
        mDeviceAddress = mScale.getMac();
        QNLogUtils.logAndWrite(TAG, "连接传入的秤端信息：" + bleScale.toString());
        if (mPresenter == null)
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        else
            mPresenter.setDeviceAddress(mDeviceAddress);
        super.onStart(mDeviceAddress);
    }

    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDestroy() {
        // mConnected goes false first, so decoder state changes arriving during teardown are
        // dropped by the guard in onMeasureStateChange; the presenter gets state 0 directly
        // instead.
        mConnected = false;
        if (mPresenter != null) mPresenter.onMeasureStateChange(0);
        mDeviceAddress = null;
        mPresenter = null;
        qnFoodDecoder = null;
        super.onDestroy();
        // Cleared last, after the base service has shut down, so getInstance during teardown still
        // returns this object.
        instance = null;
    }

    @Override
    public void getFoodScaleData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload,
                                 double foodWeightContinuous, int scaleVersionInfo, boolean isSteady,
                                 ScanResult scanResult, double foodWeightAfterTare, boolean isStandbySupported, ArrayList<Integer> supportUnitList) {
        // Every reading becomes one local broadcast tagged with the current MAC; the scanResult
        // parameter is not used, and the extra comes from the field.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isWeightPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isWeightNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isWeightOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", foodWeightContinuous);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersionInfo);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isSteady);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", this.scanResult);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", foodWeightAfterTare);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", isStandbySupported);
        intent.putIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST", supportUnitList);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onScanScale(ScanResult scanResult) {
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // Tells the scale the config saved by QNBleApi.setBleKitchenDeviceConfig, once it is ready.
        QNBleKitchenConfig config = KitchenConfigStore.getInstance().get();
        // With no stored config nothing is sent; otherwise unit, tare and standby are written in
        // that order through the decoder.
        if (config != null) {
            setUnit();
            setPeel(config.isTare());
            setStandby(config.getStandbyTime());
        }
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic bgc) {
        // A null characteristic, an empty value or a missing decoder (before onDeviceConnected or
        // after onDestroy) drops the packet without decoding.
        if (bgc == null) return;
        byte[] datas = bgc.getValue();
        if (datas == null || datas.length == 0)
            return;
        if (null == qnFoodDecoder) return;
        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(datas));
        qnFoodDecoder.decodeData(bgc.getUuid(), bgc.getValue());
    }

    @Override
    public void writBleData(byte[] data) {
        // Decoder output is dropped when no BLE manager exists yet.
        if (null != foodManager) {
            foodManager.writeScaleData(data);
        }
    }

    @Override
    public void setStandby(int minutes) {
        qnFoodDecoder.setStandby(minutes);
    }

    public void setPeel(boolean weightPeel) {
        qnFoodDecoder.setPeel(weightPeel);
    }

    public void setUnit() {
        qnFoodDecoder.setUnit();
    }

    public void turnOff() {
        qnFoodDecoder.turnOff();
    }

    @Override
    public void onFetchIsStartPeel(boolean isWeightPeel) {
        // Carries only the tare flag, with no device address, unlike the weight broadcast.
        Intent pIntent = new Intent("com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL");
        pIntent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isWeightPeel);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(pIntent);
    }

}
