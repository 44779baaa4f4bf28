package sdk.internal.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;

import sdk.internal.core.util.ScaleBroadcastFilter;

/**
 * Turns the scanner's broadcasts into QNBleDeviceDiscoveryListener calls, posted through the given
 * handler. Start and stop count only for QNBleApi.SCAN_ID. Advertisements carry no scan id, so they
 * are passed on only while that scan runs. Each one is sorted by ScaleBleUtils.checkScaleType:
 * kitchen categories (101 BLE, 123 and 125 broadcast) become a QNBleKitchenDevice, broadcast scales
 * (120, 121) a QNBleBroadcastDevice and also a QNBleDevice (connectDevice takes type 120), and every
 * other scale a QNBleDevice.
 */
public class DiscoveryReceiver extends BroadcastReceiver {

    private final QNBleDeviceDiscoveryListener listener;
    private final Handler handler;
    private final Context context;
    /**
     * Whether the SDK scan runs. Shared, because the scan outlives a receiver that QNBleApi
     * replaces when the app sets a new listener.
     */
    private static volatile boolean scanning;

    public DiscoveryReceiver(QNBleDeviceDiscoveryListener listener, Handler handler, Context context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context.getApplicationContext();
    }

    /** Stops the SDK's scan; the scanner's stop broadcast then reports onStopScan. */
    public void stop() {
        // Cleared here too: QNBleApi may unregister this receiver before the stop broadcast arrives.
        scanning = false;
        BleScanService.stopScan(context, QNBleApi.SCAN_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BleScanService.ACTION_START_SCAN:
                if (!QNBleApi.SCAN_ID.equals(intent.getStringExtra(BleScanService.EXTRA_SCAN_ID))) return;
                scanning = true;
                handler.post(listener::onStartScan);
                break;
            case BleScanService.ACTION_STOP_SCAN:
                if (!QNBleApi.SCAN_ID.equals(intent.getStringExtra(BleScanService.EXTRA_SCAN_ID))) return;
                scanning = false;
                handler.post(listener::onStopScan);
                break;
            case BleScanService.ACTION_SCAN_FAIL:
                int code = intent.getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0);
                // Failures carry no scan id; any failure also ends this scan.
                scanning = false;
                handler.post(() -> listener.onScanFail(code));
                break;
            case BleScanService.ACTION_DEVICE_APPEAR:
                ScanResult result = intent.getParcelableExtra(BleScanService.EXTRA_DEVICE_APPEAR);
                if (scanning) deliver(result);
                break;
            default:
                break;
        }
    }

    private void deliver(ScanResult result) {
        if (!ScaleBroadcastFilter.accept(result)) return;
        int category = ScaleBleUtils.checkScaleType(result);
        if (category == 101 || category == 123 || category == 125) {
            QNBleKitchenDevice kitchen = new QNBleKitchenDevice();
            kitchen.buildData(result, category == 101);
            handler.post(() -> listener.onKitchenDeviceDiscover(kitchen));
            return;
        }
        if (category == 120 || category == 121) {
            QNBleBroadcastDevice broadcast = new QNBleBroadcastDevice();
            broadcast.buildData(context, result);
            handler.post(() -> listener.onBroadcastDeviceDiscover(broadcast));
        }
        QNBleDevice device = new QNBleDevice().parseScan(result);
        if (device != null) handler.post(() -> listener.onDeviceDiscover(device));
    }
}
