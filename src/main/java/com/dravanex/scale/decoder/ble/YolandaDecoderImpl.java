/*
 * Turns notification packets from a body-fat scale into weight and impedance results, and answers
 * packets by writing commands through the callback. decodeData switches on the first byte. A 0x12
 * packet records scaleType and sends the unit and user configuration. 0x14 and 0x10 packets are
 * acknowledged with buildOverCmd, and 0x10 packets also carry live, stable and final weights.
 * scaleType, the impedance values and hasMeasuredResistance are filled by earlier packets and read
 * when the final packet builds the result; until a 0x12 packet arrives, every command carries
 * scaleType 0.
 */
package com.dravanex.scale.decoder.ble;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

/**
 * 体脂秤数据解码类
 */
public class YolandaDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "YolandaDecoderImpl";
    protected QNDecoderCallback callback;
    private boolean hasSendStartMeasure;
    // 是否有完整的阻抗测量
    private boolean hasMeasuredResistance = false;
    private double weightRatio = 10.0; // 重量去小数点偏移
    /**
     * resistance50 and resistance500 are both set from the same stable-weight packet and kept
     * until the final packet builds the result.
     */
    private int resistance50;
    private int resistance500;
    private ScaleInfo mScaleInfo;
    private int scaleType; // 体脂秤类型

    public YolandaDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        // The category comes from the scale, and the unit comes from the ScaleConfigManager config
        // as it stands at construction time.
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    /**
     * 解析数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        // decodeData repeats the null check, so it is also guarded when called directly.
        decodeData(uuid, data);
    }

    /**
     * 指令--设置用户信息（称单位配置）
     */
    private void setScaleConfig(UUID uuid, int targetUnit) {
        byte unit;
        // Maps the configured unit to the scale's unit code: 2 and 8 give 2, while 4, 1 and any
        // other value give 1; for example, targetUnit 8 sends unit 2.
        switch (targetUnit) {
            case 2:
                unit = 2;
                break;
            case 4:
                unit = 1;
                break;
            case 8:
                unit = 2;
                break;
            case 1:
            default:
                unit = 1;
                break;
        }
        // Gender 1 is sent as 0 and any other gender as 1; scaleType is whatever the last 0x12
        // packet held.
        byte[] cmd = CmdBuilder.buildCmd(
                0x13,
                scaleType,
                mUser.getHeight(),
                mUser.calcAge(),
                (mUser.getGender() == 1) ? 0 : 1,
                unit
        );
        callback.onWriteScaleData(uuid, cmd);
    }

    /**
     * 指令--下发体脂率和BMI及其等级
     */
    @Override
    public void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        // Both values are scaled to tenths, truncated toward zero, and then sent high byte first;
        // for example, bodyfat 23.45 becomes 234 and is sent as 0x00, 0xEA.
        int bodyfatTenths = (int) (bodyfat * 10d);
        int bmiTenths = (int) (bmi * 10d);
        byte[] cmd = CmdBuilder.buildCmd(
                0x1F,
                scaleType,
                0x10,
                bodyfatTenths >> 8,
                bodyfatTenths & 0xFF,
                bodyfatLevel,
                bmiTenths >> 8,
                bmiTenths & 0xFF,
                bmiLevel
        );
        callback.onWriteScaleData(uuid, cmd);
    }

    /**
     * 解析接受数据的具体方法
     */
    @Override
    public void decodeData(final UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        switch (data[0]) {
            case 0x12:
                // scaleType is stored before the length check, so even a packet shorter than 10
                // bytes updates it.
                scaleType = ConvertUtils.byte2Int(data[2]);
                if (data.length < 10) {
                    return;
                }
                // The change to state 5 happens at most once per decoder, and only if mBleState is
                // 1 when the packet arrives.
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(5);
                }
                BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                // A missing config falls back to unit 1.
                int targetUnit = bleScaleConfig == null ? 1 : bleScaleConfig.getScaleUnit();
                setScaleConfig(uuid, targetUnit);
                break;
            case 0x14:
                // A 0x14 packet only gets an acknowledgement that echoes 0x14.
                callback.onWriteScaleData(uuid, CmdBuilder.buildOverCmd(scaleType, 0x14));

                break;
            case 0x10:
                // The raw weight is the 16-bit value in bytes 3 and 4 and goes to decodeWeight
                // with weightRatio; data[5] then picks the phase.
                int rawWeight = ConvertUtils.bytes2Int(data[3], data[4]);
                double weight = decodeWeight(rawWeight, weightRatio);
                if (data[5] == 0x00) { // data[5]==0：实时重量；data[5]==1：稳定重量；data[5]==2：测量结束
                    changeMeasureState(6);
                    callback.onGetRealTimeWeight(weight, 0.0);
                } else if (data[5] == 0x01) {
                    byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(uuid, receiveCmd);
                    // Impedance is bytes 6 and 7; a zero value leaves hasMeasuredResistance
                    // unchanged.
                    resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                    resistance500 = resistance50;
                    if (resistance50 > 0) {
                        hasMeasuredResistance = true;
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance + ",阻抗值为：" + resistance50);

                    // send user info
                    byte[] userCmd = CmdBuilder.buildUserInfoCmd(0x11, scaleType, mUser);
                    // The user info goes out after the acknowledgement and before the stable
                    // weight is reported.
                    callback.onWriteScaleData(uuid, userCmd);

                    callback.getStableWeightData(weight);
                } else if (data[5] == 0x2) {
                    byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(uuid, receiveCmd);

                    // The result uses the impedance saved from the stable packet and the current
                    // time as the measurement time.
                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasuredResistance);
                    ScaleMeasuredBean bean = buildBean(scaleData, mUser);
                    // A repeated final packet is still acknowledged, but this state check reports
                    // it through onGetData only once.
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(bean);
                    }
                }
                break;
            default:
                break;
        }
    }
}
