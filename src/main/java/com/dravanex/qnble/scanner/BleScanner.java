package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The scan engine behind BleScanService. Several
 * clients scan at once, each under its own scan id; one hardware scan runs while any id is
 * active, so the system's limit on scan starts is not hit by restarts. Every advertisement is
 * sent as action_device_appear, without de-duplication. Failures are sent as action_scan_fail:
 * 1 Bluetooth off or unsupported, 2 location permission missing, 3 location service off,
 * 100 + the ScanCallback error code when the system fails the scan.
 */
public final class BleScanner {
    private static final String TAG = "BleScanner";
    private static final int FAIL_BLUETOOTH = 1;
    private static final int FAIL_LOCATION_PERMISSION = 2;
    private static final int FAIL_LOCATION_OFF = 3;
    private static final int FAIL_SCAN_CALLBACK_BASE = 100;

    private static BleScanner instance;

    /**
     * BleScanService's type for a scan listener. Nothing implements it: the scan is heard through
     * the local broadcasts only.
     */
    public interface ScanListener {
    }

    private final Context context;
    private final Set<String> scanIds = new HashSet<>();
    private volatile boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            report(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            onHardwareFailure(errorCode);
        }
    };

    private BleScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }
        return instance;
    }

    /**
     * BleScanService calls this with the listener it holds. ScanListener declares no callback, so
     * there is nothing to call on it.
     */
    public static void setScanListener(ScanListener scanListener) {
    }

    /**
     * Starts scanning for this id. The location checks are skipped when notCheckGpsPermission;
     * a failed check sends action_scan_fail and the id is not added.
     */
    public synchronized void startScan(String scanId, boolean notCheckGpsPermission) {
        int fail = checkEnvironment(notCheckGpsPermission);
        if (fail != 0) {
            sendFail(fail);
            return;
        }
        scanIds.add(scanId);
        if (!scanning) {
            startHardwareScan();
        }
    }

    /** Stops this id; the hardware scan stops with the last one. */
    public synchronized void stopScan(String scanId) {
        scanIds.remove(scanId);
        if (scanIds.isEmpty()) {
            stopHardwareScan();
        }
    }

    /** Stops every id, without any broadcast. */
    public synchronized void stopAll() {
        scanIds.clear();
        stopHardwareScan();
    }

    private int checkEnvironment(boolean notCheckGpsPermission) {
        if (!BleUtils.isSupportBLE(context) || !BleUtils.isEnable(context)) {
            return FAIL_BLUETOOTH;
        }
        if (!notCheckGpsPermission) {
            if (!BleUtils.hasLocationPermission(context)) {
                return FAIL_LOCATION_PERMISSION;
            }
            if (!BleUtils.isLocationOpen(context)) {
                return FAIL_LOCATION_OFF;
            }
        }
        return 0;
    }

    /** checkEnvironment has just found Bluetooth on, so the adapter has a scanner. */
    private void startHardwareScan() {
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanConfigManager.getInstance().getConfig().getScanMode())
                .build();
        // Set first: results may be delivered before startScan returns.
        scanning = true;
        // No filters, so every advertisement of every device is reported.
        leScanner().startScan(null, settings, scanCallback);
        QNLogUtils.logAndWrite(TAG, "hardware scan started for " + scanIds);
    }

    private void stopHardwareScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothLeScanner scanner = leScanner();
        if (scanner == null) {
            // Bluetooth is off, and the system has ended the scan already.
            return;
        }
        scanner.stopScan(scanCallback);
        QNLogUtils.logAndWrite(TAG, "hardware scan stopped");
    }

    private BluetoothLeScanner leScanner() {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }

    private synchronized void onHardwareFailure(int errorCode) {
        QNLogUtils.error(TAG, "scan failed: " + errorCode);
        scanning = false;
        scanIds.clear();
        sendFail(FAIL_SCAN_CALLBACK_BASE + errorCode);
    }

    private void report(android.bluetooth.le.ScanResult result) {
        // Results still queued after a stop are dropped.
        if (!scanning) {
            return;
        }
        android.bluetooth.le.ScanRecord record = result.getScanRecord();
        byte[] bytes = record != null ? record.getBytes() : null;
        ScanResult scanResult = new ScanResult(result.getDevice(),
                ScanRecord.parseFromBytes(bytes != null ? bytes : new byte[0]), result.getRssi());
        Intent intent = new Intent(BleScanService.ACTION_DEVICE_APPEAR);
        intent.putExtra(BleScanService.EXTRA_DEVICE_APPEAR, scanResult);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendFail(int failType) {
        QNLogUtils.logAndWrite(TAG, "scan fail type " + failType);
        Intent intent = new Intent(BleScanService.ACTION_SCAN_FAIL);
        intent.putExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, failType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
