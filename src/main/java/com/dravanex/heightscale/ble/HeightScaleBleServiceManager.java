/*
 * Ties the height scale's BLE link to a data decoder and a measurement presenter, as one shared
 * instance. startConnect stores the scale and user, sets the CP30A flag on the link manager,
 * points the presenter at the device and starts connecting. On connection a decoder is built for
 * the model and registered globally. Received bytes go to that decoder. Its results go to the
 * presenter or out as local broadcasts, and its write requests go into the link manager's command
 * queue. onDestroy undoes all of this and clears the shared instance, so the next getInstance
 * builds a fresh one.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.config.HeightScaleDecoderManager;
import com.dravanex.heightscale.decoder.HeightCP30ACallback;
import com.dravanex.heightscale.decoder.HeightCP30ADecoderImpl;
import com.dravanex.heightscale.decoder.HeightScaleDecoder;
import com.dravanex.heightscale.decoder.HeightScaleDecoderCallBack;
import com.dravanex.heightscale.decoder.HeightScaleDecoderImpl;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class HeightScaleBleServiceManager extends BleProfileServiceManager implements HeightScaleBleManager.ScaleBleManagerCallback, HeightScaleDecoderCallBack, ScaleServiceManagerCallBack, HeightCP30ACallback {
    private static final String TAG = "HeightScaleBleServiceManager";
    /**
     * Cleared at the end of onDestroy.
     */
    private static HeightScaleBleServiceManager instance;
    private HeightScaleBleManager mBleManager;
    private BleScale mScale;
    private BleUser mUser;
    private MeasurePresenter mPresenter;
    private HeightScaleDecoder mDecoder;


    /**
     * 初始化服务管理。需要传入Context。
     *
     * @param mContext Context
     */
    protected static HeightScaleBleServiceManager getInstance(Context mContext) {
        // Built on first use; the Context passed to later calls is ignored until onDestroy clears
        // instance.
        if (null == instance) {
            instance = new HeightScaleBleServiceManager(mContext);
        }
        return instance;
    }

    private HeightScaleBleServiceManager(Context mContext) {
        super(mContext);
    }

    @Override
    protected BleManager initializeManager() {
        // One link manager is kept per instance and handed back on each call.
        if (mBleManager == null) {
            mBleManager = new HeightScaleBleManager(mContext);
        }

        return mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // Missing data aborts the connect: with no link manager the whole service is torn down,
        // otherwise only the link is dropped.
        if (bleUser == null || bleScale == null) {
            if (mBleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }
        this.mUser = bleUser;
        this.mScale = bleScale;
        mDeviceAddress = mScale.getMac();
        // 设置是否走CP30A的逻辑
        mBleManager.setCp30A(mScale.isCP30A());
        // The presenter is kept across connects and only pointed at the new address.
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
        // The decoder is chosen per connection from the scale stored by startConnect.
        if (mScale.isCP30A()) {
            QNLogUtils.logAndWrite(TAG, "CP30A逻辑解析器");
            mDecoder = new HeightCP30ADecoderImpl(mScale, mUser, this);
        } else {
            QNLogUtils.logAndWrite(TAG, "非CP30A逻辑解析器");
            mDecoder = new HeightScaleDecoderImpl(mScale, mUser, this);
        }
        // Registered globally so other code can reach the active decoder; onDestroy sets it back
        // to null.
        HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(mDecoder);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data arriving before onDeviceConnected or after onDestroy is dropped.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onDestroy() {
        // The decoder is cleared first so no further data is decoded during teardown.
        mDecoder = null;
        if (null != mScale) {
            HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(null);
        }
        // The link is only dropped when connected; mConnected is then reset either way.
        if (null != mBleManager && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;

        if (mPresenter != null) {
            // The presenter gets state 0 before it is released below.
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("身高一体机连接服务onDestroy");
        super.onDestroy();
        // Cleared after the base teardown so the next getInstance creates a new manager.
        instance = null;
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // Decoder state changes are ignored while not connected.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        if (mPresenter != null) {
            mPresenter.onGetData(scaleData);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(scaleDataList);
        }
    }

    @Override
    public void onWriteScaleData(UUID uuid, byte[] value) {
        if (null != mBleManager) {
            // The UUID is not used; the link manager writes every command to its single write
            // characteristic, in order.
            mBleManager.addCmd(value);
        }
    }

    /**
     * 请求设备电池信息，用于发送指令后读取的那种
     */
    @Override
    public void readBattery(UUID serviceUuid) {
        // 读电量指令，没有可以不写
    }

    @Override
    public void onGetBatteryInfo(int value) {
        // Battery, support flag, weight and height results go out through LocalBroadcastManager,
        // so only receivers in this process get them.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", value);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void isHeartRateScale(boolean isHS) {
        // Unlike the other broadcasts, this one carries no device address.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHS);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getStableWeightData(double weight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getRealTimeHeight(double height) {
        // 实时身高，通知广播
        final Intent intent = new Intent("com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT", height);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    @Override
    public void getRealTimeHeightFail() {
        final Intent intent = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onGetCP30AData(ScaleHeightBean scaleHeightBean) {
        // The CP30A result goes out as a whole object extra, so ScaleHeightBean has to be
        // Parcelable or Serializable to fit an Intent.
        final Intent intent = new Intent("com.dravanex.heightscale.ACTION_HEIGHT_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_HEIGHT_RESULT", scaleHeightBean);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
