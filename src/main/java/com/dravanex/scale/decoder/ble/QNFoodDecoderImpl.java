package com.dravanex.scale.decoder.ble;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;
import com.qn.device.out.KitchenConfigStore;
import com.qn.device.out.QNBleKitchenConfig;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 蓝牙厨房秤 (category 101) 解析. Frames are laid out as CmdBuilder.buildCmd builds them:
 * [cmd, total length, type, payload..., checksum].
 * <pre>
 * scale -> phone (notification):
 *   10 08 type flags wH wL units cs   weight frame
 *     flags: bit 0 steady, bit 1 negative, bit 2 overload, bit 3 tare on, bit 4 standby supported
 *     weight: magnitude in 0.1 g, big-endian; the negative flag gives the sign
 *     units: bit n set = the scale offers kitchen unit code n
 * phone -> scale (type = the type byte of the scale's last frame, 0 before any):
 *   20 05 type on cs       tare on (1) / off (0)
 *   21 05 type unit cs     show unit code `unit`
 *   22 05 type minutes cs  standby after `minutes`
 *   23 04 type cs          turn off
 * </pre>
 * The type byte is also reported as the scale version.
 */
public class QNFoodDecoderImpl extends MeasureDecoder {
    private static final String TAG = "QNFoodDecoderImpl";

    private final FoodMeasureBleCallback callback;
    private int scaleType;
    /** Tare flag of the last frame; null until the first frame. */
    private Boolean lastPeel;

    public QNFoodDecoderImpl(BleScale scale, BleUser user, FoodMeasureBleCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null || data.length < 8 || data[0] != 0x10 || (data[1] & 0xFF) != data.length) {
            QNLogUtils.logAndWrite(TAG, "不是重量帧:" + ConvertUtils.bytesToHexStr(data));
            return;
        }
        if (mBleState == 1) {
            changeMeasureState(5);
        }
        scaleType = data[2] & 0xFF;
        boolean peel = (data[3] & 0x08) != 0;
        // Reported on the first frame and whenever the scale's tare state flips.
        if (lastPeel == null || lastPeel != peel) {
            lastPeel = peel;
            callback.onFetchIsStartPeel(peel);
        }
        reportFrame(callback, scaleType, data[3], ConvertUtils.bytes2Int(data[4], data[5]), data[6], null);
    }

    /**
     * Reports one kitchen weight. Shared with the broadcast kitchen decoders, which carry the
     * same flags, weight and unit fields in their advertisements.
     */
    public static void reportFrame(FoodMeasureCallback cb, int version, int flags, int weightRaw,
                                   int unitMask, ScanResult scanResult) {
        boolean negative = (flags & 0x02) != 0;
        double weight = (negative ? -weightRaw : weightRaw) / 10.0;
        ArrayList<Integer> units = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            if ((unitMask >> i & 1) == 1) {
                units.add(i);
            }
        }
        // The scale sends one weight, the one it shows after tare, so it fills both fields.
        cb.getFoodScaleData((flags & 0x08) != 0, negative, (flags & 0x04) != 0, weight, version,
                (flags & 0x01) != 0, scanResult, weight, (flags & 0x10) != 0, units);
    }

    public void setPeel(boolean peel) {
        callback.writBleData(CmdBuilder.buildCmd(0x20, scaleType, peel ? 1 : 0));
    }

    /**
     * Sends the unit saved with QNBleApi.setBleKitchenDeviceConfig; nothing when none is saved.
     */
    public void setUnit() {
        QNBleKitchenConfig config = KitchenConfigStore.getInstance().get();
        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "没有设置厨房秤单位");
            return;
        }
        callback.writBleData(CmdBuilder.buildCmd(0x21, scaleType, config.getUnit()));
    }

    public void setStandby(int minutes) {
        callback.writBleData(CmdBuilder.buildCmd(0x22, scaleType, minutes));
    }

    public void turnOff() {
        callback.writBleData(CmdBuilder.buildCmd(0x23, scaleType));
    }
}
