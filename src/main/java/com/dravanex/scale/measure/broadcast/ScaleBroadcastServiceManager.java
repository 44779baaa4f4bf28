/*
 * Control runs from startConnect, which registers the scan receiver once and starts the scan, to
 * mScanReceiver, which filters each device that appears and hands its manufacturer data to the
 * decoder, to the MeasureCallback methods that pass every result on to the presenter. The receiver
 * and the silence timer both run on the main thread, so mDecoder is only changed there, and a null
 * decoder means no scale is being measured. stopConnect clears the singleton, so the next
 * getInstance builds a new manager with a new presenter.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.broadcast.BroadcastScaleDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.List;

/**
 * 广播秤测量 (categories 120, 121, 124): scans under its own id, decodes the advertisements of
 * its scale's MAC and reports through a MeasurePresenter: 1 on the first frame, then what the
 * decoder reports, and 0 once the scale has been silent for BROADCAST_SCAN_OVER_TIME.
 */
public class ScaleBroadcastServiceManager implements MeasureCallback {
    private static final String TAG = "ScaleBroadcastServiceManager";
    private static final String SCAN_ID = "BODY_BROADCAST_SCAN_ID";
    /**
     * Milliseconds; every accepted frame restarts this timer, so the scale counts as gone 3 s
     * after its last advertisement.
     */
    private static final long BROADCAST_SCAN_OVER_TIME = 3000L;
    private static ScaleBroadcastServiceManager instance;

    private final Context mContext;
    /**
     * On the main looper, so the silence runnable never runs at the same time as the receiver,
     * which LocalBroadcastManager also calls on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BleScale mScale;
    private BleUser mUser;
    private MeasurePresenter mPresenter;
    /** Rebuilt on the first frame after a silence, so each appearance starts from state 1. */
    private BroadcastScaleDecoderImpl mDecoder;
    /**
     * True while mScanReceiver is registered: a repeated startConnect does not register it twice,
     * and stopConnect only unregisters what was registered.
     */
    private boolean started;

    private final Runnable broadcastScanOverRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before state 0 is reported, so the next frame builds a new decoder and
            // reports 1 again.
            mDecoder = null;
            onMeasureStateChange(0);
        }
    };

    /**
     * The first context passed is kept; later contexts are ignored until stopConnect clears the
     * instance.
     */
    public static ScaleBroadcastServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleBroadcastServiceManager(context);
        }
        return instance;
    }

    private ScaleBroadcastServiceManager(Context context) {
        mContext = context;
    }

    /**
     * Can be called again to switch scale or user: the decoder is dropped and a pending silence
     * timer cancelled, while the presenter is kept and pointed at the new MAC.
     */
    public void startConnect(BleScale scale, BleUser user, boolean notCheckGPS) {
        mScale = scale;
        mUser = user;
        mDecoder = null;
        mHandler.removeCallbacks(broadcastScanOverRunnable);
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(scale.getMac(), mContext);
        } else {
            mPresenter.setDeviceAddress(scale.getMac());
        }
        if (!started) {
            started = true;
            IntentFilter filter = new IntentFilter(BleScanService.ACTION_DEVICE_APPEAR);
            filter.addAction(BleScanService.ACTION_SCAN_FAIL);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanReceiver, filter);
        }
        QNLogUtils.logAndWrite(TAG, "开始广播秤测量:" + scale);
        BleScanService.startScan(mContext, SCAN_ID, notCheckGPS);
    }

    /**
     * Safe on a fresh instance: only what startConnect began is undone.
     */
    public void stopConnect() {
        mHandler.removeCallbacks(broadcastScanOverRunnable);
        // mDecoder is null before the first frame and after the silence timer has already reported
        // 0, so 0 is only sent while a scale is being measured.
        if (mDecoder != null) {
            onMeasureStateChange(0);
        }
        if (started) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
            BleScanService.stopScan(mContext, SCAN_ID);
        }
        started = false;
        mDecoder = null;
        mPresenter = null;
        // A later getInstance therefore starts from a fresh manager, so mPresenter is null again
        // until startConnect runs.
        instance = null;
    }

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BleScanService.ACTION_SCAN_FAIL.equals(intent.getAction())) {
                // The failure type comes from the intent extra, 0 when it is absent.
                mPresenter.onError("scan failed", intent.getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0));
                return;
            }
            ScanResult result = intent.getParcelableExtra(BleScanService.EXTRA_DEVICE_APPEAR);
            // Case is ignored, so "aa:bb:…" from the scanner matches "AA:BB:…" in the scale
            // record.
            if (!result.getMac().equalsIgnoreCase(mScale.getMac())) {
                return;
            }
            int category = ScaleBleUtils.checkScaleType(result);
            // Only the broadcast-scale categories are decoded; a connectable scale with the same
            // MAC is skipped.
            if (category != 120 && category != 121 && category != 124) {
                return;
            }
            // A one-to-one scale paired with another phone is measuring for that phone.
            if (category == 124 && ScaleBleUtils.checkoutBroadCastConnected(result)) {
                QNLogUtils.logAndWrite(TAG, "广播秤已被其它手机连接");
                return;
            }
            // True on the first frame after startConnect or after a silence.
            if (mDecoder == null) {
                mDecoder = new BroadcastScaleDecoderImpl(mScale, mUser, ScaleBroadcastServiceManager.this);
                onMeasureStateChange(1);
            }
            mHandler.removeCallbacks(broadcastScanOverRunnable);
            // Example: frames every 500 ms keep pushing the deadline out; 3000 ms after the last
            // one the runnable reports 0.
            mHandler.postDelayed(broadcastScanOverRunnable, BROADCAST_SCAN_OVER_TIME);
            // checkScaleType gives these categories only to records with manufacturer data.
            mDecoder.decodeData(null, result.getScanRecord().getManufacturerSpecificData().valueAt(0));
        }
    };

    /**
     * These forwards use mPresenter, which exists only between startConnect and stopConnect.
     */
    @Override
    public void onMeasureStateChange(int newState) {
        mPresenter.onMeasureStateChange(newState);
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        mPresenter.onGetData(scaleData);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        mPresenter.onGetStoreData(storeBeanList);
    }
}
