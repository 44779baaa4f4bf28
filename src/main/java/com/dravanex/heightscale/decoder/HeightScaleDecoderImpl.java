package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Date;
import java.util.UUID;

/**
 * 身高一体机 (non-CP30A model) 测量解析.
 * <p>
 * Frames are laid out as CmdBuilder.buildCmd builds them: [cmd, total length, type, payload...,
 * checksum]; two-byte values are big-endian. What this decoder reads:
 * <pre>
 * 10 07 type wH wL stable cs             weight, 0.01 kg; stable 1 = the weight settled
 * 11 07 type hH hL status cs             height, 0.1 cm; status 0 = measuring, 1 = height failed
 * 12 0A type wH wL hH hL fH fL cs        result: weight 0.01 kg, height 0.1 cm,
 *                                        body fat 0.1 %, 0 = not measured
 * 14 06 type battery flags cs            battery %, flags bit 0 = heart-rate scale
 * </pre>
 * The result is acknowledged with CmdBuilder.buildOverCmd(type, 0x12) every time it arrives, and
 * reported once until a new unsettled weight starts the next measurement. Like the CP30A model's,
 * the result goes out as a ScaleHeightBean, which carries the height with the measurement.
 */
public class HeightScaleDecoderImpl extends MeasureDecoder implements HeightScaleDecoder {
    private static final String TAG = "HeightScaleDecoderImpl";

    /** The object passed to super, kept with its narrower type. */
    private final HeightCP30ACallback callback;

    public HeightScaleDecoderImpl(BleScale mScale, BleUser mUser, HeightCP30ACallback mCallBack) {
        super(mScale, mUser, mCallBack);
        callback = mCallBack;
    }

    /**
     * This model has no Wi-Fi, so nothing is sent.
     */
    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo wiFIInfo) {
        return false;
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        decodeData(uuid, data);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        // Cut frames fail the length byte; each command below checks its own minimum length.
        if (data == null || data.length < 4 || (data[1] & 0xFF) != data.length) {
            QNLogUtils.logAndWrite(TAG, "数据长度异常:" + ConvertUtils.bytesToHexStr(data));
            return;
        }
        if (mBleState == 1) {
            changeMeasureState(5);
        }
        int type = data[2];
        switch (data[0]) {
            case 0x10:
                if (data.length < 7) {
                    return;
                }
                double weight = ConvertUtils.bytes2Int(data[3], data[4]) * 0.01;
                if (data[5] == 1) {
                    callback.getStableWeightData(weight);
                } else {
                    // An unsettled weight starts a new measurement, which re-arms the result below.
                    if (mBleState != 6) {
                        changeMeasureState(6);
                    }
                    callback.onGetRealTimeWeight(weight, 0);
                }
                break;
            case 0x11:
                if (data.length < 7) {
                    return;
                }
                if (data[5] == 1) {
                    callback.getRealTimeHeightFail();
                } else {
                    callback.getRealTimeHeight(ConvertUtils.bytes2Int(data[3], data[4]) * 0.1);
                }
                break;
            case 0x12:
                if (data.length < 10) {
                    return;
                }
                if (mBleState != 9) {
                    ScaleHeightBean bean = new ScaleHeightBean();
                    bean.setWeight(ConvertUtils.bytes2Int(data[3], data[4]) * 0.01);
                    bean.setHeight(ConvertUtils.bytes2Int(data[5], data[6]) * 0.1);
                    bean.setBodyfat(ConvertUtils.bytes2Int(data[7], data[8]) * 0.1);
                    bean.setMac(mScale.getMac());
                    bean.setMeasureDate(new Date());
                    bean.setUserId(mUser.getUserId());
                    bean.setMethod(mScale.getAlgorithm());
                    // The state is set before the callback so a resent result is not reported twice.
                    changeMeasureState(9);
                    callback.onGetCP30AData(bean);
                }
                callback.onWriteScaleData(uuid, CmdBuilder.buildOverCmd(type, 0x12));
                break;
            case 0x14:
                if (data.length < 6) {
                    return;
                }
                callback.onGetBatteryInfo(data[3] & 0xFF);
                callback.isHeartRateScale((data[4] & 1) == 1);
                break;
            default:
                break;
        }
    }
}
