/*
 * Singleton that ties the scale connection lifecycle to decoding and to the presenter that reports
 * results. startConnect stores the user, the scale and its Wi-Fi settings, points the presenter at
 * the scale's MAC and starts the connection. onDeviceConnected builds a new decoder and send
 * manager around the BLE manager, and onDeviceReady picks the opening commands: a Wi-Fi scan, or a
 * time sync followed by pending user deletions or a user sync, or a delayed send of the Wi-Fi
 * settings. Raw values from the BLE manager go to the decoder, whose results come back through the
 * decoder callbacks and are forwarded to the presenter whenever one exists.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.decoder.NewWspDecoderCallback;
import com.dravanex.scale.wsp.decoder.NewWspDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspMeasurePresenter;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.send.NewWspSendManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScaleNewWspServiceManager extends BleProfileServiceManager implements ScaleNewWspBleManager.ScaleNewWspBleManagerCallback,
        NewWspDecoderCallback, ScaleServiceManagerCallBack {

    private static final String TAG = "ScaleNewWspServiceManager";

    private ScaleNewWspBleManager newWspBleManager;
    private NewWspDecoderImpl newWspDecoder;
    private NewWspSendManager wspSendManager;
    private WspMeasurePresenter mPresenter;
    private WSPWiFIInfo wspWiFIInfo;
    private BleUser mUser;
    private BleScale mScale;
    /**
     * Cleared at the end of onDestroy, so the next getInstance builds a fresh manager.
     */
    private static ScaleNewWspServiceManager instance;

    public static ScaleNewWspServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleNewWspServiceManager(context);
        }
        return instance;
    }

    private ScaleNewWspServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        if (null == newWspBleManager) {
            newWspBleManager = new ScaleNewWspBleManager(mContext);
        }
        return newWspBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        if (bleUser != null && bleScale != null) {
            mUser = bleUser;
            mScale = bleScale;
            mDeviceAddress = bleScale.getMac();
            wspWiFIInfo = bleScale.getWspWiFIInfo();
            QNLogUtils.logAndWrite(TAG, "wsp\u8fde\u63a5\u4f20\u5165\u7684\u7528\u6237\u4fe1\u606f\uff1a" + bleUser.toString());
            QNLogUtils.logAndWrite(TAG, "wsp\u8fde\u63a5\u4f20\u5165\u7684\u79e4\u7aef\u4fe1\u606f\uff1a" + bleScale.toString());
            // One presenter is kept across connections and only re-targeted to the new address;
            // onDestroy nulls it, so a new one is built after teardown.
            if (mPresenter == null) {
                mPresenter = new WspMeasurePresenter(mDeviceAddress, mContext);
            } else {
                mPresenter.setDeviceAddress(mDeviceAddress);
            }
            super.onStart(mDeviceAddress);
        } else {
            if (newWspBleManager == null) {
                onDestroy();
            } else {
                newWspBleManager.disconnect();
            }
        }
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        newWspDecoder = new NewWspDecoderImpl(mScale, mUser, this);
        wspSendManager = new NewWspSendManager(newWspBleManager);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(newWspDecoder);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // When the scale asks for a Wi-Fi scan, nothing else is sent on this connection: no time
        // sync, user sync or deletion.
        if (mScale.isStartWifiScan()) {
            wspSendManager.startWifiScan();
            QNLogUtils.logAndWrite(TAG, "wsp\u79e4\u5f00\u542f\u4e86wifi\u626b\u63cf");
        } else {
            wspSendManager.syncTime(new Date());
            // With no Wi-Fi settings this is a normal measuring connection, so the user is synced
            // right after the time.
            if (null == wspWiFIInfo) {
                //pending user deletions take precedence over syncing the user
                List<VisitUser> users = WspUserDeleteConfig.getInstance().getDeleteUser();
                if (null != users && !users.isEmpty()) {
                    // The pending deletions are copied, and the stored list is cleared and removed
                    // from the config before sending, so each deletion is sent on one connection
                    // only.
                    ArrayList<VisitUser> deleteUser = new ArrayList<>();
                    deleteUser.addAll(users);
                    users.clear();
                    WspUserDeleteConfig.getInstance().setDeleteUser(null);
                    wspSendManager.deleteUserWithDefined(deleteUser);
                } else {
                    wspSendManager.newSyncUserInfo(mUser);
                }
            } else {
                //Wi-Fi configuration: send pending deletions and the Wi-Fi info after a delay
                if (null != mHandler) {
                    // After 2000 ms the decoder is checked again because onDestroy may have nulled
                    // it in the meantime. This branch sends pending deletions and then the Wi-Fi
                    // settings, but never syncs the user.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != newWspDecoder) {
                                List<VisitUser> users = WspUserDeleteConfig.getInstance().getDeleteUser();
                                if (null != users && !users.isEmpty()) {
                                    ArrayList<VisitUser> deleteUser = new ArrayList<>();
                                    deleteUser.addAll(users);
                                    users.clear();
                                    WspUserDeleteConfig.getInstance().setDeleteUser(null);
                                    wspSendManager.deleteUserWithDefined(deleteUser);
                                }
                                newWspDecoder.sendWIFIInfo(wspWiFIInfo);
                            }
                        }
                    }, 2000);
                }
            }
        }
    }

    @Override
    public void onNeedSyncUserInfo(BleUser user) {
        if (null == wspWiFIInfo) {
            wspSendManager.newSyncUserInfo(mUser);
        }
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex) {
        if (characteristic == null) {
            return;
        }
        byte[] datas = characteristic.getValue();
        if (datas != null && datas.length != 0) {
            if (newWspDecoder == null) {
                return;
            }
            QNLogUtils.logAndWrite(TAG, "\u6536\u5230\u79e4\u6570\u636e:" + QNLogUtils.byte2hex(datas));
            newWspDecoder.decode(characteristic, userIndex);
        }
    }

    @Override
    public void onDestroy() {
        newWspDecoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        newWspBleManager.closeAllNotifyOrIndication();
        newWspBleManager.disconnect();
        mConnected = false;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("\u79e4\u8fde\u63a5\u670d\u52a1onDestroy");
        super.onDestroy();
        instance = null;
    }

    @Override
    public void getUserRegisterResult(UserRegisterResult userRegisterResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserRegisterResult(userRegisterResult);
        }
    }

    @Override
    public void getUserDeleteResult(UserDeleteResult userDeleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDeleteResult(userDeleteResult);
        }
    }

    @Override
    public void getUserVisitResult(UserVisitResult userVisitResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserVisitResult(userVisitResult);
        }
    }

    @Override
    public void readBodyData() {
    }

    @Override
    public void readWeightData() {
    }

    @Override
    public void writeWeightUnit(int unitType) {
        wspSendManager.writeWeightUnit(unitType);
    }

    @Override
    public void onWriteWIFIData(byte[] command) {
        wspSendManager.sendWIFIData(command);
    }

    @Override
    public void visitUser() {
    }

    @Override
    public void getWIFIConnectStatus(boolean connectStatus) {
        if (mPresenter != null) {
            mPresenter.onGetWIFIConnectStatus(connectStatus);
        }
    }

    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult userDefinedDeleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDefinedDeleteResult(userDefinedDeleteResult);
        }
    }

    @Override
    public void getStableWeightData(double weight) {
        //stable weight is only reported in visitor mode
        if (mUser.isVisitorMode()) {
            if (mPresenter != null) {
                mPresenter.onGetStableWeight(weight);
            }
        }
    }

    @Override
    public void getWifiException(int errCode) {
        CheckException.sendCheckException(mContext, errCode);
    }

    @Override
    public void setWIFISuccess() {
    }

    @Override
    public void getScaleLocationResult(boolean success) {
        if (mPresenter != null) {
            mPresenter.getScaleLocationResult(success);
        }
    }

    @Override
    public void getSNString(String snString) {
        if (mPresenter != null) {
            mPresenter.getSNResult(snString);
        }
    }

    @Override
    public void onFetchWifiInfo(WSPWiFIInfo wifiInfo) {
        if (mPresenter != null) {
            mPresenter.onFetchWifiInfo(wifiInfo);
        }
    }

    @Override
    public void writeWifiReply(byte cmd) {
        wspSendManager.writeWifiReply(cmd);
    }

    @Override
    public void writeWifiScanOver() {
        wspSendManager.writeWifiScanOver();
    }

    @Override
    public void onGetRealTimeWeight(double weight, boolean isPregnant, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, isPregnant, leftWeight);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, leftWeight);
        }
    }

    /**
     * Each result is tagged with whether the scale supports the eight-electrode format, so the
     * presenter can interpret it.
     */
    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (mPresenter != null) {
            mPresenter.onGetData(scaleMeasuredBean, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeData) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(storeData, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void onMeasureStateChange(int measureState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + measureState);
        if (!mConnected){
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(measureState);
        }
    }

    /**
     * Logs the connection state and sends the scan command whether or not the scale is connected.
     */
    public void searchWifi() {
        QNLogUtils.logAndWrite("\u53d1\u9001\u626b\u63cfwifi\u547d\u4ee4\u65f6\u79e4\u7aef\u7684\u8fde\u63a5\u72b6\u6001: " + mConnected);
        wspSendManager.startWifiScan();
    }

    @Override
    public void onStartBleOTA(boolean isStart) {
    }

    public void onReadWspDeviceInfo(boolean isSupportST) {
    }

    @Override
    public void onReadWspDeviceInfo(boolean isSupportST, boolean isSupportReset, boolean isSupportDisSwitch) {
    }
}
