package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.ble.QNFoodDecoderImpl;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * Two-way broadcast kitchen scale (category 125). Built anew for every advertisement. Raw
 * advertisement bytes it reads:
 * <pre>
 * [0-2] 02 01 06  [3] length  [4] FF  [5-6] company id  [7-8] 7A 60  [9] scale version
 * [10] flags  [11-12] weight, 0.1 g, big-endian  [13] unit mask  [14] unit shown
 * [15] reserved  [16-18] paired phone: its MAC octets 4-6, FF FF FF when none  [22-23] model
 * </pre>
 * With the two-way function on, frames of a scale paired with another phone are skipped; an
 * unpaired scale is asked to pair through QNAdvertiseManager (see its payload), and a scale paired
 * with this phone reports onDeviceConnected.
 */
public class BroadcastFoodietDoubleDecoderImpl implements FoodietMeaureDecoder {
    private static final String TAG = "BroadcastFoodietDouble";
    /** QNAdvertiseManager logs the outcome itself; nothing else depends on it. */
    private static final AdvertiseStatusCallback NO_OP = new AdvertiseStatusCallback() {
        @Override
        public void onStartSuccess() {
        }

        @Override
        public void onStartFailure() {
        }
    };

    private final Context context;
    private final BleScale scale;
    private final boolean useDoubleFunction;
    private final FoodMeasureCallback callback;
    private final BroadcastManagerCallbacks managerCallbacks;

    public BroadcastFoodietDoubleDecoderImpl(Context context, BleScale scale, BleUser user, boolean useDoubleFunction,
                                             FoodMeasureCallback callback, BroadcastManagerCallbacks managerCallbacks) {
        this.context = context;
        this.scale = scale;
        this.useDoubleFunction = useDoubleFunction;
        this.callback = callback;
        this.managerCallbacks = managerCallbacks;
    }

    @Override
    public void decodeData(byte[] raw, ScanResult scanResult) {
        if (raw.length < 19) {
            QNLogUtils.logAndWrite(TAG, "厨房秤广播长度不对:" + ConvertUtils.bytesToHexStr(raw));
            return;
        }
        if (useDoubleFunction) {
            if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
                QNLogUtils.logAndWrite(TAG, "厨房秤已与其它手机配对:" + scanResult.getMac());
                return;
            }
            boolean unpaired = (raw[16] & raw[17] & raw[18] & 0xFF) == 0xFF;
            if (!unpaired) {
                managerCallbacks.onDeviceConnected();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(NO_OP).advertise(context, scanResult.getMac(),
                        scale.getModelId(), raw[14] & 0xFF);
            }
        }
        QNFoodDecoderImpl.reportFrame(callback, raw[9] & 0xFF, raw[10],
                ConvertUtils.bytes2Int(raw[11], raw[12]), raw[13], scanResult);
    }
}
