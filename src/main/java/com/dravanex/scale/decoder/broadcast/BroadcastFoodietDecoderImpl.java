package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.ble.QNFoodDecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

/**
 * One-way broadcast kitchen scale (category 123). Built anew for every advertisement, so it keeps
 * no state. Raw advertisement bytes it reads (the manufacturer AD structure comes first):
 * <pre>
 * [0] length  [1] FF  [2-3] 7A 5F  [4] scale version  [5-7] reserved  [8-9] model
 * [10] flags  [11-12] weight, 0.1 g, big-endian  [13] unit mask
 * </pre>
 * flags and unit mask mean what they mean in the BLE weight frame (see QNFoodDecoderImpl).
 */
public class BroadcastFoodietDecoderImpl implements FoodietMeaureDecoder {
    private static final String TAG = "BroadcastFoodietDecoder";
    private final FoodMeasureCallback callback;

    public BroadcastFoodietDecoderImpl(Context context, BleScale scale, BleUser user, FoodMeasureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void decodeData(byte[] raw, ScanResult scanResult) {
        if (raw.length < 14) {
            QNLogUtils.logAndWrite(TAG, "厨房秤广播长度不对:" + ConvertUtils.bytesToHexStr(raw));
            return;
        }
        QNFoodDecoderImpl.reportFrame(callback, raw[4] & 0xFF, raw[10],
                ConvertUtils.bytes2Int(raw[11], raw[12]), raw[13], scanResult);
    }
}
