/*
 * Decodes frames from a VA body scale and drives its setup by writing commands back through the
 * callback. A 0x12 info frame sets the device type and capability flags, and the decoder then
 * sends unit and screen settings. The 0x14 reply leads to a time sync. The 0x21 reply leads to
 * either pending user deletes or a user sync. User replies (0xA1) chain into registration, visit
 * and stored-data requests. Live frames (0x10) report real-time weight and one final measurement,
 * while stored frames (0x23) collect in storeList and are handed over as one batch.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Everything read from the 0x12 frame (deviceType, weight ratios, support flags) feeds later
 * decoding and commands, so frames handled before it use the defaults: device type 0 and a 0.1 kg
 * ratio.
 */
public class VADecoderImpl extends MeasureDecoder implements VADecoder {

    private static final String TAG = "VADecoderImpl";
    /**
     * Records gathered across 0x23 frames; entries stay here between calls until a frame whose
     * current count equals the total empties the list.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    protected int bleVersion;
    /**
     * 硬件版本
     */
    protected int scaleVersion;

    private double kgWeightRatio = 0.1;
    private double lbWeightRatio = 0.2;
    private boolean isSupportJin, isSupportStLb, isSupportSt, isSupportUserSetting;
    private boolean isSupportHeart, isSupportBattery, isSupportLAR, isSupportRestScreenTime;
    private VADecoderCallback callback;
    private int deviceType;
    private ScaleInfo mScaleInfo;
    /**
     * Time and value of the latest live weight; the final 0x10 frame compares against both to
     * decide hasImpedance.
     */
    private long lastRealTimeWeightTime;
    private double lastRealTimeWeight;
    /**
     * Set on the first 0x14 and 0x21 replies and never cleared here, so the time sync and the user
     * sync or delete step run once per decoder instance.
     */
    private boolean isSyncTime;
    private boolean isSyncUser;

    /**
     * Seeds mScaleInfo with the scale's category and the configured unit; the scale's own
     * capabilities arrive later in the 0x12 frame.
     */
    public VADecoderImpl(BleScale scale, BleUser user, VADecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
         mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        // decodeData reads fixed byte offsets, so each frame must be long enough for its branch,
        // e.g. a 0x12 frame needs at least 17 bytes and a finished 0x10 frame at least 14.
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        switch (data[0]) {
            case (byte) 0xA1:
                // data[2] tells register, visit and delete replies apart, data[3] carries the user
                // slot and data[4] the outcome.
                int sn = data[3] & 0xff;
                if (data[2] == 0x01) {
                    UserRegisterResult userRegisterResult = new UserRegisterResult();
                    boolean isRegisterSuccess = data[4] == 0x01;
                    userRegisterResult.setSuccess(isRegisterSuccess);
                    if (isRegisterSuccess) {
                        userRegisterResult.setUserIndex(sn);
                        userRegisterResult.setUserId(mUser.getUserId());
                        // Storing the assigned index makes the following syncUserInfo take its
                        // code 2 branch with this slot instead of sending code 1 again.
                        mUser.setUserIndex(sn);
                        //标记需要同步用户信息
                        mUser.setNeedSyncUserInfo(true);
                        //成功后更新用户信息
                        syncUserInfo();
                        QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + sn);
                    }else{
                        // On failure no index is stored, so mUser keeps its previous index.
                        userRegisterResult.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                    }
                    callback.onUserRegisterResult(userRegisterResult);
                } else if (data[2] == 0x02) {
                    int result = data[4] & 0xff;
                    UserVisitResult userVisitResult = new UserVisitResult();
                    userVisitResult.setUserIndex(sn);
                    userVisitResult.setVisitResult(result);
                    callback.onUserVisitResult(userVisitResult);
                    QNLogUtils.logAndWrite(TAG, "用户"+"("+sn+")"+"访问结果："+result+"，1-访问成功 0-访问失败");
                    if (result == 1) {
                        // Bit 0 is always set. Bit sn is added unless the index is 254, the
                        // visitor index used in syncUserInfo. For example, sn = 3 gives mask = 9
                        // (binary 1001).
                        int mask = 1;
                        if (data[3] != (byte) 0xfe) {
                            mask |= 1 << sn;
                        }
                        // The mask is split into two bytes and sent with deviceType in a 0x22
                        // command, written to the same UUID the reply arrived on.
                        byte[] maskBytes = ConvertUtils.int2Bytes(mask, 2);
                        byte[] cmd = CmdBuilder.buildCmd(0x22, deviceType, maskBytes[0], maskBytes[1]);
                        callback.onWriteBleData(uuid, cmd);
                        QNLogUtils.logAndWrite(TAG, "发送读取用户存储数据指令："+ ConvertUtils.bytesToHexStr(cmd));
                    }
                } else {
                    // Any data[2] other than 0x01 or 0x02 is handled as a delete reply.
                    boolean isSuccess = data[4] == 0x01;
                    // Only a confirmed delete is reported; a failed one is only logged.
                    if (isSuccess) {
                        callback.onDeleteUserResult(mUser.getUserId());
                    }
                    QNLogUtils.logAndWrite(TAG, "删除用户结果： "+ isSuccess);
                    QNLogUtils.logAndWrite(TAG, "开始同步用户信息");
                    // The user sync runs whether or not the delete succeeded, continuing the flow
                    // the 0x21 reply began when it sent pending deletes.
                    syncUserInfo();
                }
                break;
            case 0x10:
                // data[4] is the stage: 0 live, 1 body-fat phase, 2 done; the weight is decoded
                // with the kg ratio for every stage, and other stage values do nothing more.
                int measureStatus = data[4];
                double weight = decodeWeightByMultiplication(ConvertUtils.bytes2Int(data[5], data[6]), kgWeightRatio);
                if (measureStatus == 0x00) {
                    // 实时称重
                    QNLogUtils.logAndWrite(TAG, "实时的重量数据");
                    // changeMeasureState gets 6 for live weight, 7 while measuring and 9 when the
                    // measurement is done.
                    changeMeasureState(6);
                    lastRealTimeWeight = weight;
                    // Each live frame resets this time, so the 4.5 s check below counts from the
                    // last live frame, not the first.
                    lastRealTimeWeightTime = System.currentTimeMillis();
                    callback.onGetRealTimeWeight(weight, 0.0);
                } else if (measureStatus == 0x01) {
                    // 体脂
                    QNLogUtils.logAndWrite(TAG, "正在测量体脂");
                    changeMeasureState(7);
                } else if (measureStatus == 0x02) {
                    QNLogUtils.logAndWrite(TAG, "本次测量完成");

                    // The finish is acknowledged before any parsing, so the over command is sent
                    // even when the result is not reported again.
                    byte[] overCmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                    callback.onWriteBleData(uuid, overCmd);
                    int z1 = ConvertUtils.bytes2Int(data[7], data[8]);
                    int z2 = ConvertUtils.bytes2Int(data[9], data[10]);

                    // Impedance of 60000 or more counts as no reading: 60000 becomes 0, 59999 is
                    // kept.
                    if (z1 >= 60000) {
                        z1 = 0;
                    }
                    if (z2 >= 60000) {
                        z2 = 0;
                    }
                    boolean hasImpedance = false;
                    // A full impedance run is assumed only when the final weight equals the last
                    // live weight exactly and at least 4500 ms have passed since that frame; last
                    // live 65.3 at t = 0 and done at t = 5000 gives true, done at t = 4000 gives
                    // false.
                    if (lastRealTimeWeight == weight) {
                        if (System.currentTimeMillis() - lastRealTimeWeightTime >= 4500) {
                            hasImpedance = true;
                        }
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量："+hasImpedance);
                    // Body fat comes in tenths: raw 215 gives 21.5.
                    double bodyfat = (ConvertUtils.bytes2Int(data[11], data[12]) * 0.1);
                    int heartRate = 0;
                    // Heart rate is read only when bit 5 of the 0x12 support byte was set;
                    // otherwise 0 is stored.
                    if (isSupportHeart) {
                        heartRate = data[13] & 0xff;
                    }
                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), z1, z2, hasImpedance);
                    scaleData.setMethod(mScale.getAlgorithm());
                    scaleData.setHeartRate(heartRate);
                    scaleData.setBodyfat(bodyfat);
                    // The bean gets a copy of selected profile fields rather than mUser itself,
                    // unlike stored records.
                    BleUser user = buildUser();
                    ScaleMeasuredBean bean = buildBean(scaleData, user);
                    // Reporting is skipped while mBleState is already 9, the state this branch
                    // moves to before the callback.
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(bean);
                    }
                }
                break;
            case 0x12:
                // deviceType is sent in the 0x13, 0x22 and over commands, so it must be read here
                // before those are built.
                deviceType = ConvertUtils.byte2Int(data[2]);
                /**
                 * 硬件版本
                 */
                scaleVersion = data[9];
                bleVersion = data[11];
                // Support bits: 0 finer kg ratio, 1 and 2 extra units, 3 user setting, 4 battery,
                // 5 heart rate, 7 LAR; e.g. 0x27 (0010 0111) gives ratio 0.01, all three extra
                // units and heart rate.
                byte support = data[10];
                kgWeightRatio = (support & 0x01) == 1 ? 0.01 : 0.1;
                // The units depend on two bits together: bit 1 alone enables jin only, bit 2 alone
                // enables jin and st:lb, and both enable jin, st:lb and st.
                isSupportJin = (support >> 1 & 1) == 1 || (support >> 2 & 1) == 1;
                isSupportStLb = (support >> 2 & 1) == 1;
                isSupportSt = (support >> 1 & 1) == 1 && (support >> 2 & 1) == 1;
                isSupportUserSetting = (support >> 3 & 1) == 1;
                isSupportBattery = (support >> 4 & 1) == 1;
                isSupportHeart = (support >> 5 & 1) == 1;
                isSupportLAR = (support >> 7 & 1) == 1;
                byte other1 = data[15];
                isSupportRestScreenTime = (other1 >> 5 & 1) == 1;
                byte other2 = data[16];
                // Bit 1 of data[16] picks a 0.1 lb ratio, otherwise 0.2.
                lbWeightRatio = (other2 >> 1 & 1) == 1 ? 0.1 : 0.2;

                // Settings are sent only after every flag is parsed, since the unit fallback in
                // setScaleConfig reads them.
                setScaleConfig(uuid);
                break;
            case 0x23:
                // data[3] is the total record count and data[4] this record's position in it.
                int totalCNT = data[3] & 0xff;
                if (totalCNT == 0) {
                    QNLogUtils.logAndWrite(TAG, "没有存储数据");
                } else {
                    int curCNT = data[4] & 0xff;
                    QNLogUtils.logAndWrite(TAG, "totalCNT: "+totalCNT);
                    QNLogUtils.logAndWrite(TAG, "curCNT: " + curCNT);
                    long seconds = 0;
                    // The seconds are little-endian in data[6] to data[9]: hex bytes 10 00 00 00
                    // give 16.
                    for (int i = 0; i < 4; i++) {
                        seconds = seconds | ((long) (data[i + 6] & 0xFF)) << (8 * i);
                    }
                    long now = System.currentTimeMillis();
                    // The seconds count is offset by 946656000 seconds, then converted to
                    // milliseconds. For example, seconds = 100 gives 946656100000.
                    long recordTime = (CmdBuilder.SCALE_EPOCH_SECONDS + seconds) * 1000;
                    // Records dated in the future or more than 31536000000 ms (365 days) old are
                    // dropped; if every record of a batch is dropped, the list stays empty and no
                    // batch is delivered.
                    if (now < recordTime || now - recordTime > 31536000000L) {
                        QNLogUtils.logAndWrite(TAG, "存储的测量时间不正确，则丢弃数据");
                    } else {
                        // Stored weight goes through decodeWeight instead of the multiplying
                        // decoder used for live frames, with the same kg ratio.
                        double storeWeight = decodeWeight(ConvertUtils.bytes2Int(data[10], data[11]), kgWeightRatio);
                        int z1 = ConvertUtils.bytes2Int(data[12], data[13]);
                        int z2 = ConvertUtils.bytes2Int(data[14], data[15]);
                        if (z1 >= 60000) {
                            z1 = 0;
                        }
                        if (z2 >= 60000) {
                            z2 = 0;
                        }
                        // Body fat is in tenths, as in live data.
                        double bodyfat = ConvertUtils.bytes2Int(data[16], data[17]) * 0.1;
                        // Stored records keep their own timestamp, never claim a full impedance
                        // run, and reference mUser directly.
                        BleScaleData scaleData = buildData(storeWeight, new Date(recordTime), z1, z2, false);
                        scaleData.setMethod(mScale.getAlgorithm());
                        scaleData.setBodyfat(bodyfat);
                        ScaleMeasuredBean bean = buildBean(scaleData, mUser);
                        storeList.add(bean);
                        QNLogUtils.log(TAG, "storeList:" + storeList.size());
                    }
                    // The batch is delivered when the current count reaches the total, also when
                    // that last record was discarded. The list is copied before clearing so the
                    // callback keeps its own list.
                    if (totalCNT == curCNT && storeList.size() > 0) {
                        List<ScaleMeasuredBean> records = new ArrayList<>(storeList);

                        storeList.clear();
                        callback.onGetStoreData(records);
                    }
                }
                break;
            case 0x14:
                // The result in data[5] is only logged; the time sync follows whether or not the
                // settings were accepted.
                boolean isSuccess = data[5] == 0x01;
                QNLogUtils.logAndWrite(TAG, "设置秤端单位与息屏时间的回复" + ": " + isSuccess);
                if (!isSyncTime) {
                    isSyncTime = true;
                    syncTime();
                }
                break;
            case 0x21:
                QNLogUtils.logAndWrite(TAG, "同步时间的回复: "+ (data[3] == 0x01));
                if (!isSyncUser) {
                    isSyncUser = true;
                    // Pending deletes are copied, then cleared and removed from the config before
                    // deleteUser runs, so they are requested once; the 0xA1 delete reply then
                    // starts syncUserInfo.
                    List<VisitUser> pendingDeletes = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (pendingDeletes != null && !pendingDeletes.isEmpty()) {
                        ArrayList<VisitUser> list = new ArrayList<>();
                        list.addAll(pendingDeletes);
                        pendingDeletes.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        deleteUser(list);
                    } else {
                        syncUserInfo();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies only the profile fields used with measurement data into a new BleUser, so reassigning
     * fields on mUser later does not change a reported bean.
     */
    private BleUser buildUser() {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        return user;
    }

    /**
     * Maps the configured unit to one the scale supports: config 16 without st support sends 2,
     * config 4 without jin sends 1, and any value other than 2, 4, 8 or 16 sends 1. With no
     * config, unit 1 and light time 16 are used.
     */
    private void setScaleConfig(UUID uuid) {
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        int weightUnit = bleScaleConfig == null ? 1 : bleScaleConfig.getScaleUnit();
        int lightTime = bleScaleConfig == null ? 16 : bleScaleConfig.getLightInterval();
        byte unit = 1;
        switch (weightUnit) {
            case 2:
                unit = 2;
                break;
            case 4:
                unit = isSupportJin ? (byte) 4 : 1;
                break;
            case 8:
                unit = isSupportStLb ? (byte) 8 : 2;
                break;
            case 16:
                unit = isSupportSt ? (byte) 16 : 2;
                break;
            default:
                break;
        }
        // The 0x13 command carries deviceType, the unit and light time, followed by three zero
        // bytes.
        byte[] cmd = CmdBuilder.buildCmd(0x13, deviceType, unit, lightTime, 0, 0, 0);
        callback.onWriteBleData(uuid, cmd);
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {

    }


    @Override
    public void syncTime() {
        // Sends the current time; like syncUserInfo and deleteUser it writes with a null UUID,
        // whereas writes triggered by replies in decodeData reuse the incoming UUID.
        byte[] cmd = CmdBuilder.buildTimeCmd(deviceType, System.currentTimeMillis());
        callback.onWriteBleData(null, cmd);
    }

    /**
     * 同步用户信息
     */
    @Override
    public void syncUserInfo() {
        int code, sn, userKeyH, userKeyL;
        // Visitor mode uses slot 254 with fixed key bytes FF EE; no stored index (0 or less) sends
        // code 1 with slot 0; a stored index sends code 2 with that slot. Both non-visitor cases
        // send the two bytes of getUserKey.
        if (mUser.isVisitorMode()) {
            code = 2;
            sn = 254;
            userKeyH = 0xFF;
            userKeyL = 0xEE;
        } else {
            int userIndex = mUser.getUserIndex();
            if (userIndex <= 0) {
                code = 1;
                sn = 0;
                byte[] keyBytes = ConvertUtils.int2Bytes(mUser.getUserKey(), 2);
                userKeyH = keyBytes[0];
                userKeyL = keyBytes[1];
            } else {
                code = 2;
                sn = userIndex;
                byte[] keyBytes = ConvertUtils.int2Bytes(mUser.getUserKey(), 2);
                userKeyH = keyBytes[0];
                userKeyL = keyBytes[1];
            }
        }
        // Gender is inverted: 1 is sent as 0, any other value as 1.
        int gender = (mUser.getGender() == 1) ? 0 : 1;
        int age = mUser.calcAge();
        // Height goes over two bytes in tenths: 170 becomes 1700.
        byte[] heightBytes = ConvertUtils.int2Bytes(mUser.getHeight() * 10, 2);
        int bodyShape = mUser.getAlgorithm();
        int fatGrade = mUser.getFatGrade();
        // Unlike the 0x13 and 0x22 commands, the 0xA0 command carries no deviceType.
        byte[] cmd = CmdBuilder.buildCmd(0xA0, code, sn, userKeyH, userKeyL, gender, age, heightBytes[0], heightBytes[1], bodyShape, fatGrade);
        QNLogUtils.logAndWrite(TAG, "syncUserInfo: "+ ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);
    }

    @Override
    public void deleteUser(ArrayList<VisitUser> visitUsers) {
        // Each user with an index above 0 sets bit index - 1, so indices 1 and 3 give mask 5;
        // other users are skipped, and an empty list gives 0.
        int indexMask = 0;
        for (VisitUser item : visitUsers) {
            if (item.getUserIndex() > 0) {
                indexMask |= 1 << (item.getUserIndex() - 1);
            }
        }
        deleteUser(indexMask, 0);
    }

    @Override
    public void deleteUser(int userSn, int userKey) {
        // Code 4 reuses the 0xA0 layout with userSn in the slot field and zero key bytes, filled
        // from the current user's profile and ending at bodyShape without a fat grade.
        int code = 4;
        int userKeyH = 0;
        int userKeyL = 0;
        int gender = (mUser.getGender() == 1) ? 0 : 1;
        int age = mUser.calcAge();
        byte[] heightBytes = ConvertUtils.int2Bytes(mUser.getHeight() * 10, 2);
        int bodyShape = mUser.getAlgorithm();
        byte[] cmd = CmdBuilder.buildCmd(0xA0, code, userSn, userKeyH, userKeyL, gender, age, heightBytes[0], heightBytes[1], bodyShape);
        QNLogUtils.logAndWrite(TAG, "deleteUser: "+ ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);
    }
}
