package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.decoder.ble.ota.OTADecoderCallback;
import com.dravanex.scale.decoder.ble.ota.OTADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.decoder.NewWspDecoderCallback;
import com.dravanex.scale.wsp.decoder.NewWspDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspMeasurePresenter;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.send.WspSendManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Connection service for WSP scales of the old protocol (standard weight, body-composition and user
 * data services, see WspSendManager and WspDecoderImpl for the frames).
 * <p>
 * When the link is ready it syncs the time, sends the bow location, SN read, delayed screen-off,
 * device-info read and the display unit the BleScale asks for, then runs either the WiFi setup (the
 * new protocol's handshake over the WiFi characteristics) or the user flow: pending deletions, then
 * register, consent or visitor, then the user data, then measurement indications. When the scale has
 * the OTA service and the app gave firmware, the link is used for the upgrade instead.
 */
public class ScaleWspServiceManager extends BleProfileServiceManager implements ScaleWspBleManager.ScaleWspBleManagerCallback,
        NewWspDecoderCallback, OTADecoderCallback, ScaleServiceManagerCallBack {

    private static final String TAG = "ScaleWspServiceManager";
    /** extra_ota_error codes besides the scale's own ack status (1..3). */
    private static final int OTA_ERROR_UNSUPPORTED = -1;
    private static final int OTA_ERROR_LINK_CLOSED = -2;

    private static ScaleWspServiceManager instance;
    private ScaleWspBleManager wspBleManager;
    private WspDecoderImpl wspDecoder;
    // The WiFi handshake is the new protocol's, so its decoder handles the WiFi replies.
    private NewWspDecoderImpl wifiDecoder;
    private WspSendManager wspSendManager;
    private OTADecoderImpl otaDecoder;
    private WspMeasurePresenter mPresenter;
    private BleScale mScale;
    private BleUser mUser;
    private boolean supportOTA;
    private volatile boolean otaRunning;
    private int pendingDeletes;

    public static ScaleWspServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleWspServiceManager(context);
        }
        return instance;
    }

    private ScaleWspServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        if (null == wspBleManager) {
            wspBleManager = new ScaleWspBleManager(mContext);
        }
        return wspBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        mUser = bleUser;
        mScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        QNLogUtils.logAndWrite(TAG, "start " + bleScale + " " + bleUser);
        if (mPresenter == null) {
            mPresenter = new WspMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    /** Factory reset of the scale on the open link. */
    public void reset() {
        if (wspSendManager != null) {
            wspSendManager.reset();
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        wspDecoder = new WspDecoderImpl(mScale, mUser, this);
        wifiDecoder = new NewWspDecoderImpl(mScale, mUser, this);
        wspSendManager = new WspSendManager(wspBleManager);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        WspOTAInfo otaInfo = mScale.getWspOTAInfo();
        if (otaInfo != null) {
            if (supportOTA) {
                // The upgrade starts once the MTU is known (onMtuChanged).
                otaDecoder = new OTADecoderImpl(mScale, otaInfo.getOTAData(), this);
                wspBleManager.requestMtu();
                return;
            }
            sendOTAFailed(OTA_ERROR_UNSUPPORTED);
        }
        wspSendManager.syncTime(new Date());
        if (mScale.isSupportBow() && !TextUtils.isEmpty(mScale.getLongitude()) && !TextUtils.isEmpty(mScale.getLatitude())) {
            wspSendManager.setScaleLocationInfo(mScale.getLongitude(), mScale.getLatitude());
        }
        if (mScale.isReadSN()) {
            wspSendManager.readSN();
        }
        if (mScale.isDelayScreenOff()) {
            wspSendManager.notifyScaleDelayDisconnectTime();
        }
        if (mScale.isSupportWSPReadDeviceInfo()) {
            wspSendManager.readWspDeviceInfo();
        }
        // Config units 8 (st:lb) and 16 (st) are scale codes 3 and 5; 1, 2 and 4 pass through.
        int unit = ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit();
        wspSendManager.writeWeightUnit(unit == 8 ? 3 : unit == 16 ? 5 : unit);

        List<VisitUser> users = WspUserDeleteConfig.getInstance().getDeleteUser();
        pendingDeletes = users == null ? 0 : users.size();
        if (pendingDeletes > 0) {
            ArrayList<VisitUser> deleteUser = new ArrayList<>(users);
            users.clear();
            WspUserDeleteConfig.getInstance().setDeleteUser(null);
            wspSendManager.deleteUserWithDefined(deleteUser);
        }
        WSPWiFIInfo wifiInfo = mScale.getWspWiFIInfo();
        if (wifiInfo != null) {
            wifiDecoder.sendWIFIInfo(wifiInfo);
        } else if (pendingDeletes == 0) {
            startUserFlow();
        }
    }

    /**
     * A visitor (or a user without a key) only measures; a user without a place registers with its
     * key; any other consents to its place with its key.
     */
    private void startUserFlow() {
        if (mUser.isVisitorMode() || mUser.getUserKey() <= 0) {
            readWeightData();
            readBodyData();
        } else if (mUser.getUserIndex() <= 0) {
            wspSendManager.registerUser(mUser.getUserKey());
        } else {
            visitUser();
        }
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int currentUserIndex) {
        byte[] value = characteristic.getValue();
        // Dropped before onDeviceConnected and after onDestroy, which null the decoders.
        if (wspDecoder == null || value == null || value.length == 0) {
            return;
        }
        UUID uuid = characteristic.getUuid();
        QNLogUtils.logAndWrite(TAG, uuid + " -> " + ConvertUtils.bytesToHexStr(value));
        // An upgrading link runs nothing else; the OTA decoder ignores other characteristics.
        if (otaDecoder != null) {
            checkOTAFailure(uuid, value);
            otaDecoder.decode(uuid, value);
            return;
        }
        // WiFi replies (0x56..0x77) share the custom characteristic when the scale has ffe0.
        String name = uuid.toString();
        int op = value[0] & 0xFF;
        if ((name.startsWith("0000fff1") || name.startsWith("0000ffe1")) && op >= 0x56 && op <= 0x77) {
            wifiDecoder.decode(characteristic, currentUserIndex);
        } else {
            wspDecoder.decode(characteristic, currentUserIndex);
        }
    }

    /**
     * OTADecoderImpl stops silently on a refused start (command ack for id 1) or a bad sector ack,
     * so those are reported here before it sees them.
     */
    private void checkOTAFailure(UUID uuid, byte[] v) {
        int status = 0;
        if (OTAConst.UUID_OTA_COMMAND.equals(uuid) && v[0] == 3 && v[2] == 1) {
            status = (v[4] & 0xFF) | (v[5] & 0xFF) << 8;
        } else if (OTAConst.UUID_OTA_RECV.equals(uuid)) {
            status = (v[2] & 0xFF) | (v[3] & 0xFF) << 8;
        }
        if (status != 0 && otaRunning) {
            sendOTAFailed(status);
        }
    }

    /** A link that ends while the firmware is still being sent fails the upgrade. */
    private void otaLinkEnded() {
        if (otaRunning) {
            sendOTAFailed(OTA_ERROR_LINK_CLOSED);
        }
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        otaLinkEnded();
    }

    @Override
    public void onLinklossOccur() {
        super.onLinklossOccur();
        otaLinkEnded();
    }

    private void sendOTAFailed(int errorCode) {
        otaRunning = false;
        Intent intent = new Intent("action_ota_failed");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("extra_ota_error", errorCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onSupportBleOTA(boolean isSupport) {
        supportOTA = isSupport;
    }

    @Override
    public void onMtuChanged(int mtuSizeUse) {
        if (otaDecoder != null) {
            otaRunning = true;
            otaDecoder.onMtuChanged(mtuSizeUse);
            otaDecoder.postCommandStart();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (otaDecoder != null) {
            otaDecoder.onCharacteristicWrite(gatt, characteristic);
        }
    }

    /** Called from the decoder's transfer thread too; writes are made on the main thread. */
    @Override
    public void onWriteOTAData(UUID uuid, byte[] data) {
        mHandler.post(() -> {
            if (otaDecoder != null) {
                wspBleManager.writeOTAData(uuid, data);
            }
        });
    }

    @Override
    public void onStartOTA() {
        if (mPresenter != null) {
            mPresenter.onStartOTA();
        }
    }

    @Override
    public void onUpgradingOTA() {
        if (mPresenter != null) {
            mPresenter.onUpgradingOTA();
        }
    }

    @Override
    public void onProgressOTA(int progress) {
        if (mPresenter != null) {
            mPresenter.onProgressOTA(progress);
        }
    }

    @Override
    public void onEndOTA() {
        otaRunning = false;
        if (mPresenter != null) {
            mPresenter.onEndOTA();
        }
    }

    @Override
    public void onReadyReadWeightAndBodyData() {
        if (mPresenter != null) {
            mPresenter.onReadyReadWeightAndBodyData();
        }
        onMeasureStateChange(5);
    }

    @Override
    public void syncUserInfoComplete(boolean isSuccess) {
        if (mPresenter != null) {
            mPresenter.syncUserInfoComplete(mUser.getUserId(), mUser.getUserIndex(), isSuccess);
        }
    }

    @Override
    public void onNeedSyncUserInfo(BleUser user) {
        wspSendManager.syncUserInfo(user);
    }

    @Override
    public void visitUser() {
        wspSendManager.visitUser(mUser.getUserIndex(), mUser.getUserKey());
    }

    @Override
    public void readWeightData() {
        wspSendManager.readWeight();
    }

    @Override
    public void readBodyData() {
        wspSendManager.readBody();
    }

    @Override
    public void getUserRegisterResult(UserRegisterResult userRegisterResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserRegisterResult(userRegisterResult);
        }
    }

    /**
     * Not reached on this link, nor are onReadWspDeviceInfo, writeWeightUnit and the two-argument
     * onGetRealTimeWeight: the old decoder reports deletions one by one (getUserDefinedDeleteResult),
     * only logs the device-info reply and reports real-time weight with three arguments; the WiFi
     * decoder only sees WiFi replies.
     */
    @Override
    public void getUserDeleteResult(UserDeleteResult userDeleteResult) {
    }

    @Override
    public void getUserVisitResult(UserVisitResult userVisitResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserVisitResult(userVisitResult);
        }
    }

    /** The user flow waits for the last deletion's reply, unless WiFi is being set up instead. */
    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult userDefinedDeleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDefinedDeleteResult(userDefinedDeleteResult);
        }
        if (--pendingDeletes == 0 && mScale.getWspWiFIInfo() == null) {
            startUserFlow();
        }
    }

    @Override
    public void getStableWeightData(double weight) {
        if (mUser.isVisitorMode() && mPresenter != null) {
            mPresenter.onGetStableWeight(weight);
        }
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
    public void onReadWspDeviceInfo(boolean isSupportST, boolean isSupportReset, boolean isSupportDisSwitch) {
    }

    @Override
    public void writeWeightUnit(int unitType) {
    }

    @Override
    public void onWriteWIFIData(byte[] command) {
        wspSendManager.sendWIFIData(command);
    }

    @Override
    public void getWIFIConnectStatus(boolean connectStatus) {
        if (mPresenter != null) {
            mPresenter.onGetWIFIConnectStatus(connectStatus);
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

    /** The old protocol has no OTA gate frame; the OTA service's start ack plays that role. */
    @Override
    public void onStartBleOTA(boolean isStart) {
    }

    @Override
    public void onGetRealTimeWeight(double weight, boolean isPregnant, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, isPregnant, leftWeight);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double leftWeight) {
    }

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
        if (mConnected && mPresenter != null) {
            mPresenter.onMeasureStateChange(measureState);
        }
    }

    @Override
    public void onDestroy() {
        otaLinkEnded();
        otaDecoder = null;
        wspDecoder = null;
        wifiDecoder = null;
        wspBleManager.closeAllNotifyOrIndication();
        wspBleManager.disconnect();
        mConnected = false;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        super.onDestroy();
        instance = null;
    }
}
