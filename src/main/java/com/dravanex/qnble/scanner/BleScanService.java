/*
 * Static entry points for Bluetooth scanning: each start or stop call first announces itself as a
 * local broadcast carrying the scan id, then forwards to the BleScanner singleton for the given
 * context. A scan listener can be stored through the listener overload and is reapplied to the
 * scanner on every later start through the two-argument overload. stop ends all scans without
 * sending a broadcast.
 */
package com.dravanex.qnble.scanner;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

public class BleScanService {

    public static final String TAG = "BleScanService";

    /**
     * Action and extra names used in the broadcasts below; receivers registered with
     * LocalBroadcastManager must use the same strings.
     */
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";

    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";

    public static final String ACTION_STOP_SCAN = "action_stop_scan";

    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";

    public static final String EXTRA_NOT_CHECK_GPS_PERMISSION = "extra_not_check_gps_permission";

    /**
     * Shared by all calls in the process; only the listener overload assigns it, and nothing here
     * clears it.
     */
    private static BleScanner.ScanListener deviceScanListener;

    public static void startScan(Context context, String scanId) {
        boolean notCheckGpsPermission = false;

        Intent startIntent = new Intent(ACTION_START_SCAN);
        startIntent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(startIntent);
        QNLogUtils.logAndWrite(TAG, "onHandleWork广播启动扫描：" + scanId);

        notCheckGpsPermission = startIntent.getBooleanExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, false);

        // Reapplied before every start made through this overload; with no stored listener the
        // scanner keeps whatever listener it already has.
        if (deviceScanListener != null) {
            BleScanner.getInstance(context);
            BleScanner.setScanListener(deviceScanListener);
        }
        BleScanner.getInstance(context).startScan(scanId, notCheckGpsPermission);
    }

    /**
     * Same steps as startScan(Context, String), after storing the listener for this and later
     * scans.
     */
    public static void startScan(Context context, String scanId, BleScanner.ScanListener deviceScanListener) {
        // Stored before starting, so later calls to the two-argument startScan reuse this
        // listener.
        BleScanService.deviceScanListener = deviceScanListener;
        boolean notCheckGpsPermission = false;

        Intent startIntent = new Intent(ACTION_START_SCAN);
        startIntent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(startIntent);
        QNLogUtils.logAndWrite(TAG, "onHandleWork广播启动扫描：" + scanId);

        notCheckGpsPermission = startIntent.getBooleanExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, false);

        if (BleScanService.deviceScanListener != null) {
            BleScanner.getInstance(context);
            BleScanner.setScanListener(BleScanService.deviceScanListener);
        }
        BleScanner.getInstance(context).startScan(scanId, notCheckGpsPermission);
    }

    /**
     * Passes the permission flag both in the broadcast and to the scanner, and leaves the
     * scanner's listener as it is.
     */
    public static void startScan(Context context, String scanId, boolean notCheckGpsPermission) {
        Intent startIntent = new Intent(ACTION_START_SCAN);
        startIntent.putExtra(EXTRA_SCAN_ID, scanId);
        startIntent.putExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, notCheckGpsPermission);
        LocalBroadcastManager.getInstance(context).sendBroadcast(startIntent);

        QNLogUtils.logAndWrite(TAG, "广播开始扫描：" + scanId);
        BleScanner.getInstance(context).startScan(scanId, notCheckGpsPermission);
    }

    public static void stopScan(Context context, String scanId) {
        Intent stopIntent = new Intent(ACTION_STOP_SCAN);
        stopIntent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
        QNLogUtils.logAndWrite(TAG, "广播停止扫描：" + scanId);

        // Stops by id through the scanner; stop below ends every scan instead.
        BleScanner.getInstance(context).stopScan(scanId);
    }

    public static void stop(Context context) {
        // Unlike stopScan, no broadcast is sent here.
        BleScanner.getInstance(context).stopAll();
    }

}
