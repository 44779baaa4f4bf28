package com.dravanex.scale.decoder.broadcast;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Date;
import java.util.UUID;

/**
 * Body-fat broadcast scales (categories 120, 121 and one-to-one 124). It reads the manufacturer
 * data after the company id, where both families keep the measurement at the same place, around
 * the marks ScaleBleUtils looks for (120/121: byte 6 bit 7 = double flag, model at 13-14;
 * 124: AA BB / AA CC at 0-1, paired phone at 12-14, model at 20-21):
 * <pre>
 * [2-3] weight, 0.01 kg, little-endian
 * [4-5] impedance, ohm, little-endian (0 = none measured)
 * [6]   bit 0 = the measurement is finished (weight settled, impedance done)
 * </pre>
 * Unfinished frames are real-time weights. The first finished frame is the result; the scale
 * repeats it, so the next result is taken only after a real-time weight came in between.
 */
public class BroadcastScaleDecoderImpl extends MeasureDecoder {

    public BroadcastScaleDecoderImpl(BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }

    /**
     * @param data the manufacturer data of one advertisement; the uuid is unused
     */
    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data.length < 7) {
            return;
        }
        if (mBleState == 1) {
            changeMeasureState(5);
        }
        double weight = ConvertUtils.bytes2Int(data[3], data[2]) / 100.0;
        int resistance = ConvertUtils.bytes2Int(data[5], data[4]);
        if ((data[6] & 1) == 0) {
            if (mBleState != 6) {
                changeMeasureState(6);
            }
            mCallback.onGetRealTimeWeight(weight, 0);
        } else if (mBleState != 9 && weight > 0) {
            changeMeasureState(9);
            // One impedance, so it fills both frequencies.
            mCallback.onGetData(buildBean(buildData(weight, new Date(), resistance, resistance, resistance > 0), mUser));
        }
    }
}
