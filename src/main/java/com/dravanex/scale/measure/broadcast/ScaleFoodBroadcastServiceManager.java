/*
 * Runs a scan-based kitchen-scale session: startFoodScan creates a MeasurePresenter and starts
 * BleScanService after 500 ms, and the local-broadcast receiver turns each KitchenScale
 * advertisement into a decoder call. The decoder reports back through the FoodMeasureCallback and
 * BroadcastManagerCallbacks methods, which pass state, weights and data to the presenter and
 * re-broadcast food readings locally. Liveness is tracked by a 3 s watchdog that restarts on every
 * reading. The constructor creates the singleton, receiver and handler together, and stopFoodScan
 * tears them down together, so the next getInstance builds a new manager.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDoubleDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播连接模式
 */
public class ScaleFoodBroadcastServiceManager implements FoodMeasureCallback, BroadcastManagerCallbacks {

    /**
     * Tags scans started here; the receiver ignores start and stop broadcasts that carry any other
     * id.
     */
    private static final String SCAN_ID = "FOODFIT_BROADCAST_SCAN_ID";

    private Context mContext;
    private FoodietMeaureDecoder mDecoder;
    /**
     * Filled in from each KitchenScale advertisement (MAC, model, category) and handed to the
     * decoder; bleUser stays as constructed here.
     */
    private BleScale bleScale = new BleScale();
    private BleUser bleUser = new BleUser();

    private Handler mHandler;
    private MeasurePresenter mPresenter;
    /**
     * MAC of the latest KitchenScale advertisement; it is the address in every food-data
     * broadcast, and onGetData empties it until the next advertisement sets it again.
     */
    private String currentDevice;

    /**
     * True from the first decoded reading until the watchdog fires or scanning stops; it keeps
     * state 1 from being reported more than once per run.
     */
    private boolean isConnected;
    protected long BROADCAST_SCAN_OVER_TIME = 3000L;
    /**
     * Watchdog: getFoodScaleData reposts it on every reading, so it only runs after 3000 ms of
     * silence, e.g. readings at 0 and 1000 ms make it fire at 4000 ms and report state 0.
     */
    protected Runnable broadcastScanOverRunnable = new Runnable() {
        @Override
        public void run() {
            isConnected = false;
            onMeasureStateChange(0);
        }
    };

    private boolean useDoubleFunction = false;

    /**
     * Lazily builds the shared instance; stopFoodScan nulls it, so a call after stopping creates a
     * new manager and registers a new receiver.
     */
    protected static ScaleFoodBroadcastServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleFoodBroadcastServiceManager(context);
        }
        return instance;
    }

    private ScaleFoodBroadcastServiceManager(Context context) {
        mContext = context;
        // Main-looper handler, so the delayed scan start and the watchdog run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(BleScanService.ACTION_DEVICE_APPEAR);
        scanFilter.addAction(BleScanService.ACTION_START_SCAN);
        scanFilter.addAction(BleScanService.ACTION_STOP_SCAN);
        // Registered once per instance and unregistered only in stopFoodScan.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanReceiver, scanFilter);
    }

    /**
     * 开始连接
     */
    public void startFoodScan(boolean isUserDoubleFunction) {
        useDoubleFunction = isUserDoubleFunction;
        // The presenter gets currentDevice as it stands now, which is null on a fresh instance;
        // the receiver supplies the real address later via setDeviceAddress.
        mPresenter = new MeasurePresenter(currentDevice, mContext);
        // Scanning starts 500 ms later; stopFoodScan removes this pending start if it has not run
        // yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(mContext, SCAN_ID);
            }
        }, 500);

    }

    /**
     * 断开连接
     */
    public void stopFoodScan() {

        // State 0 is reported only when a reading had been received, and before the presenter is
        // dropped.
        if (mPresenter != null && isConnected) {
            mPresenter.onMeasureStateChange(0);
        }
        isConnected = false;
        BleScanService.stop(mContext);

        if (mPresenter != null) {
            mPresenter = null;
        }

        if (mDecoder != null) {
            mDecoder = null;
        }

        // The delayed scan start of startFoodScan and the pending timeout go with the handler.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // A failing unregister is printed and swallowed so the singleton is still reset.
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance = null;
    }

    private static ScaleFoodBroadcastServiceManager instance;

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }
            String scanId;
            switch (action) {
                case BleScanService.ACTION_START_SCAN:
                    scanId = intent.getStringExtra(BleScanService.EXTRA_SCAN_ID);
                    // A scan-start broadcast reports state 5 only when it carries SCAN_ID.
                    if (scanId == null || !scanId.equals(SCAN_ID)) {
                        return;
                    }
                    onMeasureStateChange(5);
                    break;
                case BleScanService.ACTION_STOP_SCAN:
                    scanId = intent.getStringExtra(BleScanService.EXTRA_SCAN_ID);
                    if (scanId == null || !scanId.equals(SCAN_ID)) {
                        return;
                    }
                    break;
                case BleScanService.ACTION_SCAN_FAIL:

                    int failType = intent.getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0);
                    if (failType == 0) {
                        return;
                    }
                    break;
                case BleScanService.ACTION_DEVICE_APPEAR:
                    ScanResult scanResult = intent.getParcelableExtra(BleScanService.EXTRA_DEVICE_APPEAR);
                    if (scanResult == null) {
                        return;
                    }

                    // 非厨房秤只通知扫描结果
                    if (!"KitchenScale".equals(scanResult.getLocalName())) {
                        onScanScale(scanResult);
                        return;
                    }


                    currentDevice = scanResult.getMac();
                    if (TextUtils.isEmpty(currentDevice)) {
                        return;
                    }

                    // KitchenScale packets are dropped while no presenter exists, though
                    // currentDevice has already been updated above.
                    if (null == mPresenter) {
                        return;
                    }
                    mPresenter.setDeviceAddress(currentDevice);

                    bleScale.setMac(currentDevice);
                    bleScale.setModelId(ScaleBleUtils.decodeInternalModel(scanResult));
                    bleScale.setScaleCategory(ScaleBleUtils.checkScaleType(scanResult));


                    // A new decoder is built for every advertisement: category 125 gets the double
                    // decoder with useDoubleFunction and this manager as both callbacks, and any
                    // other category gets the single decoder.
                    if (bleScale.getScaleCategory() == 125) {
                        mDecoder = new BroadcastFoodietDoubleDecoderImpl(mContext, bleScale, bleUser, useDoubleFunction, ScaleFoodBroadcastServiceManager.this, ScaleFoodBroadcastServiceManager.this);
                    } else {
                        mDecoder = new BroadcastFoodietDecoderImpl(mContext, bleScale, bleUser, ScaleFoodBroadcastServiceManager.this);
                    }

                    if (TextUtils.isEmpty(currentDevice)) {
                        return;
                    }

                    if (!scanResult.getMac().equals(currentDevice)) {
                        return;
                    }
                    // State 5 is reported for every KitchenScale packet, before decoding.
                    onMeasureStateChange(5);
                    // The raw advertisement record is what gets decoded; a null or empty record
                    // skips decoding.
                    byte[] datas = scanResult.getScanRecord().getBytes();
                    if (datas != null && datas.length > 0) {
                        mDecoder.decodeData(datas, scanResult);
                    }
                    break;
            }


        }
    };

    @Override
    public void onMeasureStateChange(int code) {
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(code);
        }
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        // Emptying currentDevice makes later food-data broadcasts carry an empty address until the
        // next KitchenScale advertisement arrives.
        currentDevice = "";
        if (mPresenter != null) {
            mPresenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(storeBeanList);
        }
    }

    @Override
    public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion, boolean isSteady, ScanResult scanResult, double weightRadio, boolean isStandby, ArrayList<Integer> supportUnitList) {
        // The first reading of a run reports state 1, once.
        if (!isConnected) {
            isConnected = true;
            onMeasureStateChange(1);
        }
        // Removing and then reposting keeps a single pending watchdog, pushed 3000 ms past this
        // reading.
        mHandler.removeCallbacks(broadcastScanOverRunnable);
        mHandler.postDelayed(broadcastScanOverRunnable, BROADCAST_SCAN_OVER_TIME);

        // Each reading is re-broadcast locally with every decoder field plus currentDevice as the
        // address.
        Intent intentBro = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentBro.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", currentDevice);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isPeel);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverload);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isSteady);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", weightRadio);
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", isStandby);
        intentBro.putIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST", supportUnitList);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentBro);
    }

    @Override
    public void onScanScale(ScanResult scanResult) {
        // Advertisements from scales not named KitchenScale end up here.
        Intent intentBro = new Intent("com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE");
        // 扫描到数据
        intentBro.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentBro);
    }

    @Override
    public void onDeviceConnected() {
        // Reports state 5 only before any reading has set isConnected and while a presenter
        // exists.
        if (!isConnected) {
            if (mPresenter != null) {
                onMeasureStateChange(5);
            }
        }
    }

    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        // Disconnect and error both end the whole session through stopFoodScan, including the
        // singleton reset.
        stopFoodScan();
    }

    @Override
    public void onError(String msg, int type) {
        if (mPresenter != null) {
            // The error reaches the presenter before stopFoodScan drops it.
            mPresenter.onError(msg, type);
        }
        stopFoodScan();
    }

    /**
     * Stops scanning when run; onDeviceDisconnected removes it from the handler.
     */
    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            stopFoodScan();
        }
    };

}
