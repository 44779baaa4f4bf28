package com.dravanex.scale.measure.broadcast;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.MacUtils;

import java.util.Arrays;

/**
 * Phone-side LE advertisement that broadcast scales listen for: it tells them the unit to show
 * and, for two-way scales, which phone pairs with them. Non-connectable manufacturer data under
 * company id 0xFFFF, 12 bytes:
 * <pre>
 * [0-5]  target scale MAC, in written order (00 x6 = every scale)
 * [6-7]  target model id, the 4 hex digits as 2 bytes (00 00 = any)
 * [8]    unit code (UnitTransform.bleToBroadcast: 1 kg, 2 lb, 4 jin, 8 st:lb, 16 st)
 * [9-11] this phone's MAC octets 4-6, which paired scales echo back
 * </pre>
 * One advertisement runs at a time: a different payload replaces it, the same one is left as is.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("MissingPermission")
public class QNAdvertiseManager {
    private static final String TAG = "QNAdvertiseManager";
    private static final int COMPANY_ID = 0xFFFF;
    private static QNAdvertiseManager instance;

    private AdvertiseStatusCallback statusCallback;
    private BluetoothLeAdvertiser advertiser;
    private byte[] currentPayload;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            QNLogUtils.logAndWrite(TAG, "广播发送成功");
            statusCallback.onStartSuccess();
        }

        @Override
        public void onStartFailure(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "广播发送失败:" + errorCode);
            currentPayload = null;
            statusCallback.onStartFailure();
        }
    };

    /**
     * Each call brings the callback for the next start, replacing the previous one.
     */
    public static synchronized QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        instance.statusCallback = callback;
        return instance;
    }

    public synchronized void advertise(Context context, String mac, String modelId, int unit) {
        byte[] payload = buildPayload(mac, modelId, unit);
        if (Arrays.equals(payload, currentPayload)) {
            return;
        }
        stop(context);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        advertiser = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            QNLogUtils.logAndWrite(TAG, "不支持广播或蓝牙未开启");
            statusCallback.onStartFailure();
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addManufacturerData(COMPANY_ID, payload)
                .build();
        QNLogUtils.logAndWrite(TAG, "发送广播:" + ConvertUtils.bytesToHexStr(payload));
        try {
            currentPayload = payload;
            advertiser.startAdvertising(settings, data, advertiseCallback);
        } catch (RuntimeException e) {
            // SecurityException without the advertise permission (Android 12+).
            QNLogUtils.logAndWrite(TAG, "发送广播异常:" + e.getMessage());
            currentPayload = null;
            statusCallback.onStartFailure();
        }
    }

    /**
     * Safe when nothing is advertising.
     */
    public synchronized void stop(Context context) {
        if (advertiser != null && currentPayload != null) {
            try {
                advertiser.stopAdvertising(advertiseCallback);
            } catch (RuntimeException e) {
                QNLogUtils.logAndWrite(TAG, "停止广播异常:" + e.getMessage());
            }
        }
        currentPayload = null;
    }

    private static byte[] buildPayload(String mac, String modelId, int unit) {
        byte[] payload = new byte[12];
        putHex(payload, 0, mac, 6);
        putHex(payload, 6, modelId, 2);
        payload[8] = (byte) unit;
        putHex(payload, 9, MacUtils.getMacFromHardware().substring(9), 3);
        return payload;
    }

    /** Hex digits of {@code hex} (separators skipped) into {@code count} bytes; bad input leaves zeros. */
    private static void putHex(byte[] out, int offset, String hex, int count) {
        String digits = hex == null ? "" : hex.replaceAll("[^0-9A-Fa-f]", "");
        for (int i = 0; i < count && 2 * i + 2 <= digits.length(); i++) {
            out[offset + i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
    }
}
