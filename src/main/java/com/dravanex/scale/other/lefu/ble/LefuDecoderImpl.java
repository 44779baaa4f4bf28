/*
 * Decodes measurement frames from a Lefu scale. decode drops null input and calls decodeData,
 * which ignores frames shorter than 11 bytes. The first accepted frame also triggers a one-time
 * unit frame, built by setScaleConfig and sent through onWriteScaleData. Frames starting with 0xCF
 * branch on byte 9: 1 reports a live weight, and 0 builds a stable record from the weight, the
 * impedance and the user fields that buildUser reads from the frame. Repeated stable frames are
 * skipped by comparing them with lastData.
 */
package com.dravanex.scale.other.lefu.ble;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * 乐福秤的解析类
 */

public class LefuDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "LefuDecoderImpl";
    protected LefuDecoderCallback callback;

    /**
     * The last stable frame handled, used to skip identical repeats.
     */
    private byte[] lastData;

    private ScaleInfo mScaleInfo;

    /**
     * Makes the unit frame go out once per decoder instance.
     */
    private boolean unitSent = false;


    public LefuDecoderImpl(BleScale scale, BleUser user, LefuDecoderCallback callback) {
        super(scale, user, callback);

        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {

    }

    /**
     * Starts from a copy of mUser's fields, then overrides them with the values the scale stores
     * when the frame is long enough.
     */
    private BleUser buildUser(byte[] data) {
        BleUser bleUser = new BleUser();
        bleUser.setAthleteType(mUser.getAthleteType());
        bleUser.setBirthday(mUser.getBirthday());
        bleUser.setHeight(mUser.getHeight());
        bleUser.setGender(mUser.getGender());
        bleUser.setUserId(mUser.getUserId());
        bleUser.setClothesWeight(mUser.getClothesWeight());
        if (data.length > 14) {
            // Byte 11 is used as a signed decimal string, so 0x05 gives "5".
            bleUser.setScaleUserId(data[11] + "");
            // A value of 1 maps to gender 0; every other value maps to 1.
            bleUser.setGender((data[12] & 0xff) == 1 ? 0 : 1);
            bleUser.setHeight((data[13] & 0xff));
            int age = (data[14] & 0xff);
            // The scale sends an age; getBirthdayByAge turns it into the birthday the model holds.
            bleUser.setBirthday(mUser.getBirthdayByAge(age));
            // fat and bmi occupy bytes 15..18
            if (data.length > 18) {
                int fat = ConvertUtils.bytes2Int(data[15], data[16]);
                // Both values are in tenths, so a raw 235 gives 23.5.
                bleUser.setFat(fat * 0.1);
                int bmi = ConvertUtils.bytes2Int(data[17], data[18]);
                bleUser.setBmi(bmi * 0.1);
            }
        }
        return bleUser;
    }

    // 设置计量单位
    private void setScaleConfig(UUID uuid, int unit) {
        // An 11-byte frame: header 0xfd 0x00, a unit flag in byte 2, zero padding, and a checksum
        // in the last byte.
        byte[] configData = new byte[11];
        configData[0] = (byte) 0xfd;
        configData[1] = 0x00;
        // Only unit 2 sets the flag to 1; 4 and every other value give 0.
        switch (unit) {
            case 2:
                configData[2] = 1;
                break;
            case 4:
                configData[2] = 0;
                break;
            default:
                configData[2] = 0;
                break;
        }
        configData[3] = 0x00;
        configData[4] = 0x00;
        configData[5] = 0x00;
        configData[6] = 0x00;
        configData[7] = 0x00;
        configData[8] = 0x00;
        configData[9] = 0x00;
        // XOR checksum over bytes 0..9
        int checksum = configData[0];
        for (int i = 1; i < configData.length - 1; i++) {
            checksum ^= configData[i];
        }
        // Only bytes 0 and 2 are nonzero, so the checksum is 0xfd ^ flag: 0xfc for unit 2 and 0xfd
        // otherwise.
        configData[10] = (byte) (checksum & 0xff);
        callback.onWriteScaleData(uuid, configData);
    }

    @Override
    public void decodeData(final UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }

        if (data.length < 11) {  // 长度位置错误
            return;
        }

        // Sent on the first frame of at least 11 bytes, whatever its header; a missing config
        // sends unit 1, which gives flag 0.
        if (!unitSent) {
            BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
            int unitToTrans = config == null ? 1 : config.getScaleUnit();
            setScaleConfig(uuid, unitToTrans);
            unitSent = true;
        }

        if (data[0] == (byte) 0xCF) {
            final ScaleMeasuredBean bean;

            switch (data[9]) {
                case 1:
                    // Weight in hundredths, little-endian in bytes 3 (low) and 4 (high): 0x2C and
                    // 0x1A give 0x1A2C = 6700, which is 67.00.
                    int rawWeight = ((0xff00 & (data[4] << 8)) + (0xff & data[3]));
                    final double liveWeight = rawWeight / 100.0;
                    changeMeasureState(6);
                    callback.onGetRealTimeWeight(liveWeight, 0.0d);
                    break;
                case 0:
                    // Compares contents, not references; while lastData is null its string is
                    // "null", so the first stable frame always passes.
                    if (Arrays.toString(data).equals(Arrays.toString(lastData))) {
                        return;
                    }
                    lastData = data;

                    final double stableWeight = ((0xff00 & (data[4] << 8)) + (0xff & data[3])) / 100.0;

                    int resistance50 = 0;
                    int resistance500 = 0;
                    boolean measured = false;
                    // Bytes 5..7 form a 24-bit little-endian value, the impedance. Any nonzero
                    // value marks the record as measured.
                    int impedance = ((((0x00ff & data[7]) << 16) + ((0x00ff & data[6]) << 8)) + (0x00ff & data[5]));

                    // Only resistance50 is filled; resistance500 stays 0. For example, bytes 5..7
                    // of 0x10, 0x02, 0x00 give 528.
                    if (impedance > 0) {
                        measured = true;
                        resistance50 = impedance;
                    }

                    QNLogUtils.logAndWrite(TAG, "乐福秤阻抗值：resistance50=" + resistance50
                            + "，resistance500=" + resistance500);

                    QNLogUtils.logAndWrite(TAG, "weightFinal=" + stableWeight);

                    // The stable weight is reported before the record is built, even when
                    // onGetData is skipped below.
                    callback.getStableWeightData(stableWeight);

                    BleScaleData bleScaleData = buildData(stableWeight, Calendar.getInstance().getTime(), resistance50, resistance500, measured);
                    BleUser bleUser = buildUser(data);
                    bean = buildBean(bleScaleData, bleUser);

                    // onGetData fires only when mBleState is not already 9, so a result already
                    // reported in state 9 is not delivered again.
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(bean);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
