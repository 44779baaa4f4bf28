/*
 * Turns CP30A height-scale frames into measurement beans: decode drops null input and calls
 * decodeData, which parses only function 0x10 frames of at least 12 bytes. It reports the bean
 * once per measure state 9 and writes an acknowledgement back for every such frame.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * 应用于身高体脂秤的测量解析过程
 */
public class HeightCP30ADecoderImpl extends MeasureDecoder implements HeightScaleDecoder {
    private final String TAG = "HeightCP30ADecoderImpl";

    protected HeightCP30ACallback callback;

    /**
     * The same callback goes to the base decoder and is also kept here with its CP30A type, so the
     * measurement method can be called on it.
     */
    public HeightCP30ADecoderImpl(BleScale mScale, BleUser mUser, HeightCP30ACallback mCallBack) {
        super(mScale, mUser, mCallBack);

        callback = mCallBack;

    }

    @Override
    public boolean sendWIFIInfo(final HeightScaleWiFIInfo wiFIInfo) {
        // This decoder sends no Wi-Fi setup; callers always get false.
        return false;
    }

    @Override
    public void decodeData(UUID uuid, byte[] datas) {
        if (null == datas) {
            return;
        }
        // Fields are read up to index 10, so shorter frames are dropped before any parsing.
        if (datas.length < 12) {
            QNLogUtils.logAndWrite(TAG, "数据长度异常，不进行测量数据的解析");
            return;
        }
        byte function = datas[0];
        switch (function) {
            case 0x10: // 接收到的是测量数据
                int sex = datas[2];
                int age = datas[3];
                // The raw two-byte value is in tenths; for example, a raw 1705 gives a height of
                // 170.5.
                double height = 0.1 * ConvertUtils.bytes2Int(datas[4], datas[5]);
                byte mode = datas[6];
                double fat = 0;
                // Fat is filled only in mode 0x01; any other mode reports 0.
                if (mode == 0x01) {
                    fat = 0.1 * ConvertUtils.bytes2Int(datas[7], datas[8]);
                }
                double weight = decodeWeight(ConvertUtils.bytes2Int(datas[9], datas[10]), 0.01);
                // The time stamp is the phone's clock when the frame arrives, not a value read
                // from the frame.
                Date date = Calendar.getInstance().getTime();

                ScaleHeightBean scaleData = new ScaleHeightBean();
                scaleData.setAge(age);
                scaleData.setBodyfat(fat);
                scaleData.setGender(sex);
                scaleData.setHeight(height);
                scaleData.setMac(mScale.getMac());
                scaleData.setMeasureDate(date);
                scaleData.setMode(mode);
                scaleData.setUserId(mUser.getUserId());
                scaleData.setWeight(weight);
                scaleData.setMethod(mScale.getAlgorithm());

                // 9: 测量数据已读取状态
                if (mBleState != 9) {
                    // The state is set before the callback, so repeated frames of the same
                    // measurement do not report again.
                    changeMeasureState(9);
                    callback.onGetCP30AData(scaleData);
                }

                // The acknowledgement is written for every 0x10 frame, even when the report was
                // skipped.
                byte[] cmd = CmdBuilder.buildCmd(0x1F, (byte) 0x01);
                callback.onWriteScaleData(uuid, cmd);
                break;
            default:
                break;
        }
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

}
