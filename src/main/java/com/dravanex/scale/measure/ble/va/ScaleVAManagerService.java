/*
 * Manages a connection to a VA body scale for one user, and passes decoded results to a
 * VAMeasurePresenter that broadcasts them. startConnect needs both a scale and a user, keeps them,
 * and starts the base service, which builds a ScaleVAManager through initializeManager.
 * onDeviceConnected creates a VADecoderImpl from that scale and user, onReceiveData feeds it raw
 * characteristic values, and its callbacks are sent on to the presenter, except outgoing bytes,
 * which go back through ScaleVAManager's write queue. onDestroy disconnects, reports state 0 and
 * clears the singleton.
 */
package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ble.va.VADecoder;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;
import java.util.UUID;

public class ScaleVAManagerService extends BleProfileServiceManager implements ScaleVAManager.ScaleVAManagerCallback,
        VADecoderCallback {
    private static final String TAG = "ScaleBleVAManagerService";
    private VAMeasurePresenter mPresenter;
    private BleScale mScale;
    private ScaleVAManager mVAManager;
    /**
     * Process-wide singleton; cleared by onDestroy, so a later getInstance builds a new service.
     */
    private static ScaleVAManagerService instance;
    private VADecoder mDecoder;
    private BleUser mUser;

    public static ScaleVAManagerService getInstance(final Context context) {
        if (null == instance) {
            instance = new ScaleVAManagerService(context);
        }
        return instance;
    }

    private ScaleVAManagerService(final Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        if (mVAManager == null) {
            mVAManager = new ScaleVAManager(mContext);
        }
        return mVAManager;
    }

    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // Both the scale and the user are required; if either is null, an existing link is
        // dropped, or without a BLE manager the service is torn down.
        if (bleUser == null || bleScale == null) {
            if (mVAManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mVAManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }
        QNLogUtils.logAndWrite(TAG, "VA秤连接的信息 bleUser=" + bleUser);
        QNLogUtils.logAndWrite(TAG, "VA秤连接的信息 bleScale=" + bleScale);
        mUser = bleUser;
        mScale = bleScale;
        mDeviceAddress = mScale.getMac();
        // The presenter is reused across connections with only its address updated, so its
        // broadcasts carry the current MAC.
        if (mPresenter == null)
            mPresenter = new VAMeasurePresenter(mDeviceAddress, mContext);
        else
            mPresenter.setDeviceAddress(mDeviceAddress);
        super.onStart(mDeviceAddress);
    }

    public void stopConnect() {
        onDestroy();
        instance = null;
    }

    @Override
    public void onDestroy() {
        // Base teardown runs first, then an explicit disconnect if the link was still marked up;
        // mConnected is cleared before state 0 is reported, so decoder state changes that follow
        // are ignored.
        super.onDestroy();
        if (null != mVAManager && mConnected) {
            mVAManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) mPresenter.onMeasureStateChange(0);
        instance = null;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Built per connection from the scale and user given to the latest startConnect, so
        // startConnect must come before the link is up.
        mDecoder = new VADecoderImpl(mScale, mUser, this);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic bgc) {
        // Data that arrives before onDeviceConnected has built a decoder is logged and dropped.
        if (mDecoder == null) {
            QNLogUtils.logAndWrite("mDecoder为null 无法解析数据");
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(bgc.getValue()));
        mDecoder.decode(bgc.getUuid(), bgc.getValue());
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        if (!mConnected) return;  //如果此时已经断开连接就不用回调了
        if (mPresenter != null)
            mPresenter.onMeasureStateChange(newState);
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (mPresenter != null)
            mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        if (mPresenter != null)
            mPresenter.onGetData(scaleData);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        if (mPresenter != null)
            mPresenter.onGetStoreData(storeBeanList);
    }

    @Override
    public void onWriteBleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        mVAManager.writeBleData(data);
    }

    @Override
    public void onUserRegisterResult(UserRegisterResult userRegisterResult) {
        // Register, visit and delete results go straight to the presenter, which turns each into a
        // local broadcast.
        mPresenter.onUserRegisterResult(userRegisterResult);
    }

    @Override
    public void onUserVisitResult(UserVisitResult userVisitResult) {
        mPresenter.onUserVisitResult(userVisitResult);
    }

    @Override
    public void onDeleteUserResult(String userId) {
        mPresenter.onDeleteUserResult(userId);
    }
}
