/*
 * Serves as the single entry point through which an app initializes the scale SDK, scans for
 * scales, connects and disconnects them, and receives their results. Initialization decrypts a
 * configuration payload and checks its app id and package list. On success it sets the static
 * sdkReady flag, which nearly every other public method checks first. Each call reports a
 * CheckStatus through a QNResultCallback, while scan, connection, measurement, kitchen and OTA
 * events arrive through local-broadcast receivers that the listener setters register and replace.
 * The connect methods share currentDevice and currentUser with those receivers, map the device's
 * type and flags to a BleScale category and start the matching service, so the order is initSdk,
 * then the listener setters, then discovery and connect.
 */
package com.qn.device.out;

import sdk.internal.core.config.ConfigManager;
import sdk.internal.core.config.UnitConverter;
import sdk.internal.core.receiver.BleStateReceiver;
import sdk.internal.core.receiver.ConnectionReceiver;
import sdk.internal.core.receiver.DiscoveryReceiver;
import sdk.internal.core.util.AlgorithmMatcher;
import sdk.internal.core.util.AsyncTaskBase;
import sdk.internal.core.util.CoordinateUtils;
import sdk.internal.core.util.DataFileUtils;
import sdk.internal.core.util.DateUtils;
import sdk.internal.core.util.FileDataParser;
import sdk.internal.core.util.HttpClient;
import sdk.internal.core.util.PrefsStore;
import sdk.internal.core.util.ScaleBroadcastFilter;
import sdk.internal.core.util.SdkConfig;
import sdk.internal.core.util.WeightFormatter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK接口对外类，所以对外接口都通过这个类进行对外
 */
public class QNBleApi implements QNUnit {

    /**
     * Scan id handed to BleScanService.startScan by startBleDeviceDiscovery, in both the two- and
     * three-argument forms.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    private static final String TAG = "QNBleApi-qnsdkX-2.5.10";

    /**
     * Static readiness flag. Only verifyPackageName sets it true, after verifyAppId returns OK.
     * verifyAppId clears it at the start of every check, so a failed re-initialization also turns
     * off an SDK that was ready before.
     */
    static boolean sdkReady = false;
    /**
     * Status of the most recent check. Most methods overwrite it just before reporting.
     * stopBleDeviceDiscovery and setNotificationInfo (when not ready) report whatever value it
     * holds at that moment, which may be left over from an unrelated earlier call.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * sdk初始化中的平台字符串
     */
    private String appId;

    /**
     * 配置的报名字符串
     */
    private List<String> packageNames = new ArrayList<String>();

    /**
     * 扫描到蓝牙设备的回调
     */
    private QNBleDeviceDiscoveryListener discoveryListener;

    /**
     * 当前要连接的秤的设备
     */
    private QNBleDevice currentDevice;

    /**
     * Kitchen scale set by connectBleKitchenDevice and cleared by disconnectByMac. It is tracked
     * apart from currentDevice, which a kitchen connection never sets.
     */
    private QNBleKitchenDevice kitchenDevice;

    /**
     * 当前连接秤的用户
     */
    private QNUser currentUser;


    /**
     * Stored by setNotificationInfo. Nothing else in this class reads these two fields.
     */
    private String notificationTitle = "";
    private String notificationContent = "";

    /**
     * Callback of the path-based initSdk call in progress. FileInitTask reads it in
     * loadInBackground and clears it in onPostExecute. The content-based initSdk also sets it but
     * starts no task, so there it stays until some later task finishes.
     */
    private QNResultCallback resultCallback;

    private Context context;
    /**
     * Posts the delayed completion of a disconnect. ContextHandler calls no explicit Handler
     * constructor, so it is bound to the looper of the thread that first called getInstance, and
     * the delayed callback runs on that thread.
     */
    private ContextHandler contextHandler;

    /**
     * Connection-state receiver, replaced by every initSdk. The connect methods give it the
     * device. connectDeviceSetWiFi parks a WiFi config on it for connectDevice to take.
     */
    private ConnectionReceiver connectionReceiver;
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Registered on the application context rather than through LocalBroadcastManager, because
     * ACTION_STATE_CHANGED is a system broadcast that a local manager never delivers. It is
     * created by initSdk or setBleStateListener and dropped when that setter receives null.
     */
    private BleStateReceiver bleStateReceiver;
    /**
     * setDataListener creates and registers this receiver and scaleReceiver together.
     * connectDevice, connectWspDevice and buildProtocolHandler refuse to run while either is null.
     */
    private ScaleDataReceiver dataReceiver;
    private ScaleEventReceiver scaleReceiver;

    /**
     * Created by setKitchenDataListener. connectBleKitchenDevice reports ERROR_MISS_DATA_LISTENER
     * while it is null.
     */
    private KitchenDataReceiver kitchenReceiver;

    /**
     * Created by setQNBleOTAListener. connectWspDevice requires it only when its config carries an
     * OTA config.
     */
    private OtaReceiver otaReceiver;

    /**
     * Stores the millisecond time of the last accepted server fetch, keyed by the app id.
     * fetchFileFromServer reads it to decide whether the cached file is fresh enough.
     */
    private PrefsStore prefsStore;

    /**
     * MACs handed to DeviceRegisterTask, held in memory only. registerWiFiBleDevice answers OK at
     * once, without a request, for a MAC already in this list.
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * WiFi details built by the last connectWspDevice call that carried a WiFi config.
     * connectDevice builds its own local copy instead of using this field.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Keeps only the application context, so the singleton holds no activity. Installing a new
     * QNConfig here means any config placed in ConfigManager before the singleton existed is
     * replaced.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        contextHandler = new ContextHandler(context.getApplicationContext());
        prefsStore = PrefsStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Returns the process-wide instance. The first call creates it; later calls use their context
     * only to reach getApplicationContext for that check and never store it.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.ensureInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Holds the singleton in a static field. The lint suppression concerns the Context held
     * inside, which the constructor limits to the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Called at the end of every initSdk overload whatever the outcome of initialization, so a
     * connection receiver exists before any connect call. The new receiver starts without a
     * listener, so setBleConnectionChangeListener has to run again after a re-initialization.
     */
    private void registerConnectionReceivers() {
        // A later initSdk replaces the connection receiver and keeps the Bluetooth state receiver.
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
        }
        connectionReceiver = new ConnectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("com.dravanex.ble.DEVICE_READY");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, filter);

        if (bleStateReceiver == null) {
            bleStateReceiver = new BleStateReceiver();
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bleStateReceiver, stateFilter);
        }
    }

    /**
     * Called only by setDataListener, right after it creates dataReceiver. It subscribes that
     * receiver to connection state, real-time weight and data, stored data, battery and the two
     * height-scale results.
     */
    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        filter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        filter.addAction("com.dravanex.heightscale.ACTION_HEIGHT_RESULT");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, filter);
    }

    /**
     * Called only by setDataListener, right after it creates scaleReceiver. It subscribes that
     * receiver to connection state, user register, delete, user-defined delete and visit results,
     * sync completion, and the bow location and SN broadcasts.
     */
    private void registerScaleReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, filter);
    }

    /**
     * Reads the encrypted configuration at dataFilePath and passes it to decodeFileData. offline
     * marks a file from the local cache, which stops decodeFileData from going back to the server.
     * Each read failure reports ERROR_FIRST_DATA_FILE_URI.
     */
    private void initFromFile(@NonNull String dataFilePath, boolean offline, QNResultCallback callback) {
        if (!DataFileUtils.exists(context, dataFilePath)) {
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + dataFilePath);
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String fileData = DataFileUtils.readFile(context, dataFilePath);

        // Newlines and surrounding whitespace are removed before decryption, so a payload wrapped
        // over several lines decrypts as one string.
        fileData = fileData.replaceAll("\\n", "");
        fileData = fileData.trim();

        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + offline);

        if (fileData == null) {
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (fileData.isEmpty()) {
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        decodeFileData(fileData, offline, callback);
    }

    private void decodeFileData(String fileDataEncry, boolean offline, QNResultCallback callback) {
        // A payload that decrypts or parses badly gives a null FileData, reported as
        // ERROR_INIT_FILE. lastStatus and sdkReady are left as they were.
        String dataJson = EncryptUtils.decrypt(fileDataEncry);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + dataJson);
        FileData fileData = FileDataParser.parse(dataJson);

        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + dataJson);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);
        // For a cached file, the file is ignored when the config already in SdkConfig is newer
        // (for example updateTimeStamp 5 against a file stamp of 3) or belongs to another app id.
        // The applied config is then verified as it stands.
        if (offline && (SdkConfig.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkConfig.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return;
        }
        // Compared ignoring case against the id stored by initSdk. A mismatch reports
        // ERROR_INVALIDATE_APP_ID before anything is applied.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Here the package check is a substring test on the comma-joined list, while verifyAppId
        // later needs an exact entry. With the list "com.a.app,com.b" and the package "com.a",
        // this check passes and verifyAppId then fails with ERROR_PACKAGE_NAME.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            if (!fileData.getPackageNameArray().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        //是否上网校验
        boolean needCheckOnline = (fileData.getServerType() == 0 && !offline);

        // The decoded settings go into SdkConfig before verification, because verifyAppId compares
        // the caller's id with SdkConfig.appId.
        SdkConfig.apply(fileData);

        // The package list is rebuilt from each decoded file. An empty array leaves it empty,
        // which verifyAppId treats as allowing any package.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            String[] packages = fileData.getPackageNameArray().split(",");
            packageNames.addAll(Arrays.asList(packages));
        }
        // Only a server type of 0 on a non-cached file goes online. The callback first gets the
        // local verification result, and fetchFileFromServer then reports again from the server or
        // cached copy. That nested initFromFile passes offline as true, so the online branch
        // cannot be reached a second time.
        if (needCheckOnline) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            verifyPackageName(callback);
            fetchFileFromServer(appId, callback);
        } else {
            verifyPackageName(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }

    }

    /**
     * Turns the status from verifyAppId into sdkReady. On OK it first installs a default
     * ScanConfig and only then marks the SDK ready, so a scan never starts without a scan config.
     * The callback may be null here, unlike in the callers' public checks.
     */
    private void verifyPackageName(QNResultCallback callback) {
        verifyAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkReady = true;
            if (callback != null) callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            sdkReady = false;
            if (callback != null) callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 从服务器获取配置文件，半小时内获取过则直接读取本地文件
     *
     * @param appId
     * @param callback
     */
    private void fetchFileFromServer(String appId, QNResultCallback callback) {
        // 1800000 ms is 30 minutes. With the last accepted fetch at time t, a call at t + 10
        // minutes reads the cached file and a call at t + 31 minutes asks the server again. The
        // time is stored only when the server code is neither 50000 nor 20001.
        if (System.currentTimeMillis() - prefsStore.getLong(appId, 0L) < 1800000L) {
            initFromFile(DataFileUtils.getFilePath(context), true, callback);
            return;
        }
        try {
            String result = HttpClient.get(appId);
            String dataJson = EncryptUtils.decrypt(result);
            QNLogUtils.companyLog(TAG, "请求结果:", dataJson);
            JSONObject json = new JSONObject(dataJson);

            String code = json.getString("code");
            // Code 50000 reports an invalid app id with no fallback. Code 20001 is thrown into the
            // catch, which falls back to the cached file if one exists. Any other code records the
            // fetch time before the file is written.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                prefsStore.putLong(appId, System.currentTimeMillis());
            }
            // The raw encrypted response is cached, not the decrypted JSON, so initFromFile
            // decrypts it the same way as a file supplied by the app. A failed write is thrown
            // into the fallback path.
            boolean flag = DataFileUtils.writeFile(context, result);
            if (!flag) {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            initFromFile(DataFileUtils.getFilePath(context), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            if (!DataFileUtils.hasOfflineData(context)) {
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);
            } else {
                initFromFile(DataFileUtils.getFilePath(context), true, callback);
            }
        }
    }

    /**
     * 校验APPid
     *
     * @param appId
     */
    private void verifyAppId(String appId) {
        // sdkReady is cleared first, so it stays false through the whole check and is set again
        // only when verifyPackageName sees OK.
        sdkReady = false;
        String appIdCompile = SdkConfig.appId;

        // A null id, or one that differs from SdkConfig.appId, gives ERROR_INVALIDATE_APP_ID. A
        // match with an empty package list passes for any package; otherwise the app's package
        // must equal one list entry exactly.
        if (appId != null && appId.equals(appIdCompile)) {
            //平台帐号校验通过，还需要校验包名
            if (!packageNames.isEmpty()) {
                String packageName = context.getPackageName();

                boolean packageMatch = false;
                for (String tempName : packageNames) {
                    if (tempName.equals(packageName)) {
                        packageMatch = true;
                        break;
                    }
                }
                if (packageMatch) {
                    lastStatus = CheckStatus.OK;
                    return;
                } else {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                    return;
                }
            }
            lastStatus = CheckStatus.OK;
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }


    /**
     * Starts a BLE advertisement carrying the configured unit, on API 21 and above only; on older
     * devices this does nothing. Both status callbacks are empty, so success or failure of the
     * advertisement never reaches the caller.
     */
    private void startAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");

            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Stops that advertisement on API 21 and above. getInstance takes a callback, so an empty one
     * is passed here only to reach stop.
     */
    private void stopAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(context);
        }
    }

    /**
     * Reports the first check that fails and returns false. The order is BLE support, adapter
     * enabled, then location permission unless notCheckGPS is set. Location services being
     * switched off is only logged, and the method still returns true.
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        // 判断是否支持蓝牙
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        // 判断手机蓝牙是否开启
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        // 判断手机是否有定位权限
        QNConfig config = ConfigManager.getInstance().getConfig();
        boolean notCheckGPS = config != null && config.isNotCheckGPS();

        if (!notCheckGPS) {
            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            //判断定位功能是否打开,要在开启权限之后
            if (!BleUtils.isLocationOpen(context)) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    private void disconnectByMac(String disconnectMac, QNResultCallback callback) {
        // A kitchen connection takes this branch whatever disconnectMac says, once: the stopped
        // kitchen device is no longer current.
        if (kitchenDevice != null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            kitchenDevice = null;
        } else {
            // With no kitchen device and no current device there is nothing to stop, so OK is
            // reported at once, without the 200 ms delay.
            if (currentDevice == null) {
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            //设置断开的设备不是当前连接的设备
            if (!disconnectMac.equals(currentDevice.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }

            // Follows the type split that connectDevice used to start the service. A one-to-one
            // device falls to the last branch unless its type is 140 or 160. That branch stops the
            // BLE service, the broadcast service and the kitchen manager together.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            } else if (currentDevice.getDeviceType() == 140) {
                ScaleWspBleService.stop(context);
            } else if (currentDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(context);
            } else {
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
        }

        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");

        // currentDevice is cleared only after 200 ms, together with the OK callback, so for that
        // window it still names the device being stopped. A connect made inside the window has its
        // new currentDevice cleared when this runnable runs.
        contextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentDevice = null;
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }


    /**
     * 初始化SDK
     * <p>
     * 初始化SDK，说明：
     * 为了保证可以初始化成功，请遵守以下规定：
     * dataFile必须是加密过的文件数据
     *
     * @param appId      客户申请的APPID(必填)
     * @param dataFile   SDK的数据文件(必填)
     * @param onResult 初始化完成后的回调,回调参数不能为null
     */
    public void initSdk(@NonNull String appId, @NonNull String dataFile, @NonNull final QNResultCallback onResult) {

        // The checks run in this order: callback, appId, dataFile, BLE support. A null callback is
        // only logged, because there is no one to report to.
        if (onResult == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (dataFile == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // appId is stored before the file is read, because decodeFileData and verifyAppId compare
        // against this field.
        this.appId = appId;
        try {
            this.resultCallback = onResult;
            // The file work runs in FileInitTask, and the result reaches onResult from there after
            // this method has returned. Only a failure to start the task is reported here.
            new FileInitTask(this).execute(dataFile);
        } catch (Exception e1) {
            e1.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e1.toString());

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Runs even when the task could not be started, so every call that gets past the checks
        // leaves a fresh connection receiver.
        registerConnectionReceivers();
    }

    public void initSdk(@NonNull String appId, @NonNull URI dataFileUri, @NonNull final QNResultCallback onResult) {

        if (onResult == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (dataFileUri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // new File(URI) accepts only an absolute file: URI. Other schemes throw
            // IllegalArgumentException, which the catch reports as ERROR_ILLEGAL_ARGUMENT.
            String dataPath = new File(dataFileUri).getAbsolutePath();
            this.resultCallback = onResult;
            new FileInitTask(this).execute(dataPath);
        } catch (Exception e1) {
            e1.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e1.toString());

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();
    }


    /**
     * Takes the encrypted payload itself rather than a path and works synchronously. It decrypts
     * the payload, checks the app id and the package substring, applies the payload to SdkConfig
     * and verifies, all before returning. No server fetch and no cached-file comparison happen on
     * this path, so a matching payload always replaces the applied config.
     */
    public void initSdk(String appId, String fileData, boolean offline, QNResultCallback onResult) {

        if (onResult == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileData)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.resultCallback = onResult;

        String fileDataEncry = fileData;
        fileDataEncry = fileDataEncry.replaceAll("\\n", "");
        fileDataEncry = fileDataEncry.trim();

        String dataJson = EncryptUtils.decrypt(fileDataEncry);
        QNLogUtils.log(TAG, "decodeFileData：" + dataJson);
        FileData tempFileData = FileDataParser.parse(dataJson);

        if (tempFileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + dataJson);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The app id is compared ignoring case here, as in decodeFileData. The exact comparison
        // follows in verifyAppId through verifyPackageName.
        if (!this.appId.equalsIgnoreCase(tempFileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + tempFileData.getAppId());
            onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(tempFileData.getPackageNameArray())) {
            if (!tempFileData.getPackageNameArray().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
                onResult.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        SdkConfig.apply(tempFileData);
        verifyPackageName(onResult);
        registerConnectionReceivers();
    }

    /**
     * 开启蓝牙设备扫描查找，查找到的附近设备将会通过
     * {@link QNBleApi#setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener)}回调
     * <p>
     * 该方法调用前,你需要通过{@link QNBleApi#setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener)}
     * 设置监听器 来监听查找到的附近设备。
     *
     * @param callback 结果回调 回调参数不能为null
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Both the listener and its receiver must exist. After setBleDeviceDiscoveryListener(null)
        // the receiver is gone while the old listener field remains, so this check fails until a
        // listener is set again.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBleEnvironment(callback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        boolean notCheckGPS = false;

        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();

            // With enhanced broadcast enabled, the advertisement starts before the scan.
            // stopBleDeviceDiscovery stops it under the same flag.
            if (config.isEnhanceBleBroadcast()) {
                startAdvertise(config);
            }
        }

        // The three-argument startScan is used only when location checks are turned off in
        // QNConfig.
        if (notCheckGPS) {
            BleScanService.startScan(context, SCAN_ID, notCheckGPS);
        } else {
            BleScanService.startScan(context, SCAN_ID);
        }
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK means only that the scan service was asked to start. Later scan events, including
        // action_scan_fail, reach the listener through the discovery receiver.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置扫描到附近蓝牙设备的回调接口
     *
     * @param listener 扫描到蓝牙设备的回调监听，传null取消监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {

        // Passing null stops the receiver's scan handling and unregisters it. The
        // discoveryListener field keeps its old value, but without a receiver
        // startBleDeviceDiscovery refuses to scan.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stop();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }

            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // A new listener replaces the old one. The old receiver is unregistered without stop, and
        // a new receiver is built around the new listener.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        discoveryListener = listener;
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, contextHandler, context);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, filter);

        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }


    /**
     * 停止蓝牙设备扫描查找
     *
     * @param callback
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopAdvertise();
        }

        QNBleDevice currentDevice = this.currentDevice;
        if (currentDevice != null) {
            // With a device current, only types 124, 121, 120 and 123 are handled, and only by
            // calling onStopScan on the listener; the discovery receiver is not stopped. For any
            // other type nothing is stopped and the callback is not called.
            if (discoveryListener != null && (currentDevice.getDeviceType() == 124
                    || currentDevice.getDeviceType() == 121
                    || currentDevice.getDeviceType() == 120
                    || currentDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
        } else {
            // With no current device, the receiver's scan handling is stopped. The callback then
            // gets lastStatus unchanged, which may be an error left by an earlier call.
            if (discoveryReceiver != null) {
                discoveryReceiver.stop();
                QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
            }

            if (callback == null) {
                QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
                return;
            }
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }


    /**
     * 连接找到的设备
     *
     * @param device   发现的设备
     * @param qnUser   要连接的用户信息
     * @param callback 连接状态回调 回调参数不能为null
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull final QNResultCallback callback) {
        // The checks run in this order: callback, sdkReady, device and MAC, user (defaulted rather
        // than rejected), both data receivers, the Bluetooth environment, then conversion of the
        // user.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A null user becomes a default one: id "123456789", height 170, male, born 30 years
        // before now, with no shape, no goal, and zero clothes weight, index and secret.
        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            qnUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);

            qnUser = qnUser.create("123456789", 170, "male", calendar.getTime(),
                    0,
                    UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,0,0,0, null);

            QNLogUtils.logAndWrite(TAG, "构建用户:" + qnUser);
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) return;

        // toBleUser returning null is reported as a gender error, the only conversion failure this
        // method names.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Shared state changes from here on. currentDevice, currentUser and all receivers point to
        // this device before the algorithm is matched, so a NO_MATCH below returns with them
        // already updated.
        currentDevice = device;
        currentUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        // The unit from QNConfig (0 when no config exists) is converted to the scale's unit code
        // and written into the shared BleScaleConfig before any service starts.
        int scaleUnit = UnitConverter.toScaleUnit(ConfigManager.getInstance().getConfig() != null ? ConfigManager.getInstance().getConfig().getUnit() : 0);
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
        // NO_MATCH means no algorithm exists for this shape and goal pair. DEFAULT and
        // DEFAULT_SHAPED fall back to the device's default algorithm.
        if (algorithm == AlgorithmMatcher.NO_MATCH) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == AlgorithmMatcher.DEFAULT || algorithm == AlgorithmMatcher.DEFAULT_SHAPED) {
            //使用默认算法
            algorithm = device.getDefaultAlgorithm();
        }

        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + algorithm);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // Category choice, traced: type 120 and not one-to-one gives 121 for a broadcast variant,
        // else 120. Any one-to-one device gives 124. Otherwise WiFi support gives 130,
        // eight-electrode BLE gives 127, and anything else gives 100. Type 140 later overrides
        // this with 131.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isBroadcastVariant()) {
                scale.setScaleCategory(121);
            } else {
                scale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            scale.setScaleCategory(124);
        } else {
            if (device.isSupportWifi()) {
                scale.setScaleCategory(130);
            } else if (device.isBleEightElectro()) {
                scale.setScaleCategory(127);
            } else {
                scale.setScaleCategory(100);
            }

        }

        // Type 120 or any one-to-one device uses the broadcast service. Setting the shared
        // QNConfig's duration to 0 changes that object for every later caller as well.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean notCheckGPS = false;
            QNConfig qnConfig = ConfigManager.getInstance().getConfig();
            if (qnConfig != null) {
                notCheckGPS = qnConfig.isNotCheckGPS();

                if (qnConfig.isEnhanceBleBroadcast()) {
                    startAdvertise(qnConfig);
                }
                qnConfig.setDuration(0);
            }
            ScaleBroadcastService.start(context, scale, bleUser, notCheckGPS);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            if (connectionReceiver != null) {
                // WiFi details reach this branch only through connectDeviceSetWiFi, and serve only
                // the connection they were given for. The OTA URL and key come from a new
                // QNWspConfig, so they are that class's defaults.
                QNWiFiConfig wiFiConfig = connectionReceiver.getWifiConfig();
                connectionReceiver.setWifiConfig(null);
                if (wiFiConfig != null) {
                    QNWspConfig wspConfig = new QNWspConfig();
                    WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                    wifiInfo.setWifiName(wiFiConfig.getSsid());
                    wifiInfo.setWifiPassword(wiFiConfig.getPwd());
                    wifiInfo.setServerUrl(wiFiConfig.getServeUrl());
                    wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
                    wifiInfo.setEncryptionKey(wspConfig.getEncryption());
                    scale.setWspWiFIInfo(wifiInfo);
                }
            }
            // 131 replaces whatever category the chain above chose. The WSP algorithm is derived
            // from the athlete type and the matched algorithm, and eight-electrode support then
            // forces algorithm 7.
            scale.setScaleCategory(131);
            scale.setNewWspProtocol(device.isNewWspProtocol());
            scale.setResistanceDisrupt(true);
            bleUser.setAlgorithm(AlgorithmMatcher.matchWsp(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);

            if (device.isSupportEightElectrodes()) {
                scale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }

            ScaleWspBleService.start(context, scale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isLefuService()) {
            try {
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // Type 160 passes its CP30A flag and starts the height-scale service. disconnectByMac
            // stops that same service for type 160.
            scale.setCP30A(device.isCP30A());
            HeightScaleBleService.start(context, scale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
        } else {

            // Every remaining type goes to the BLE scale service with its VA flag.
            // disconnectByMac's last branch stops this service.
            scale.setVA(device.isVA());
            ScaleBleService.start(context, scale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接配网WSP
     *
     * @param device
     * @param config
     * @param callback
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            return;
        }
        if (config == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            return;
        }

        //只处理双模蓝牙秤
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }

        // Outside visitor mode, isChange and isRegist may not both be true. In visitor mode both
        // flags are ignored, as the branch further down shows.
        if (config.isVisitor() == false && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // OTA data needs the OTA receiver. Without OTA data the receiver is optional.
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleEnvironment(callback)) return;

        QNUser qnUser = config.getCurUser();
        BleUser bleUser = null;
        // With no user in the config, a placeholder user is built for a connection that only sets
        // up the network. It has index and key -1, birthday now, visitor mode off and no user
        // sync, and a matching QNUser is derived from it.
        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
        } else {
            bleUser = qnUser.toBleUser(qnUser);
        }

        // The fat-measurement and indicator flags are copied from the QNUser, including from the
        // placeholder built above.
        bleUser.setMeasureBodyFat(qnUser.isMeasureFat());
        bleUser.setShowIndicator(qnUser.isIndicateDis());

        // Bow scales take coordinates. Missing values are only logged and the connection goes on;
        // malformed ones reject the call; valid ones are converted and written back into the
        // caller's config object, from which scale.setLongitude and setLatitude read them below.
        if (device.supportsBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else if (!CoordinateUtils.isValid(longitude) || !CoordinateUtils.isValid(latitude)) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else {
                config.setLongitude(CoordinateUtils.convert(longitude));
                config.setLatitude(CoordinateUtils.convert(latitude));
            }

        }

        // As in connectDevice, the shared device, user and receivers, including the OTA receiver,
        // are updated before the algorithm, secret, index and WiFi checks. A rejection below
        // leaves them pointing at this device.
        currentDevice = device;
        currentUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        int scaleUnit = UnitConverter.toScaleUnit(ConfigManager.getInstance().getConfig() != null ? ConfigManager.getInstance().getConfig().getUnit() : 0);
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == AlgorithmMatcher.NO_MATCH) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == AlgorithmMatcher.DEFAULT || algorithm == AlgorithmMatcher.DEFAULT_SHAPED) {
            //使用默认算法
            algorithm = device.getDefaultAlgorithm();
        }

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        // The remaining scale flags come straight from the device and the config. The coordinates
        // are the converted ones when conversion happened above.
        scale.setResistanceDisrupt(true);
        scale.setSupportBow(device.supportsBow());
        scale.setLongitude(config.getLongitude());
        scale.setLatitude(config.getLatitude());
        scale.setReadSN(config.isReadSN());
        scale.setDelayScreenOff(config.isDelayScreenOff());

        // Only the OTA data and version are passed to the scale. The OTA listener receives
        // progress through otaReceiver.
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        scale.setScaleCategory(131);
        scale.setNewWspProtocol(device.isNewWspProtocol());

        // The WSP algorithm is derived from the athlete type and the matched algorithm;
        // eight-electrode support then forces 7. The log line above shows both values.
        bleUser.setAlgorithm(AlgorithmMatcher.matchWsp(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // The delete list goes to the WspUserDeleteConfig singleton. An empty list leaves whatever
        // an earlier call stored there.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index);
                deleteUsers.add(user);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // With a user present: visitor mode turns on visitor handling and sync. Registration sets
        // index -1 and needs a secret from 1 to 9999, so 0 or 10000 is rejected. Otherwise a
        // non-visitor needs an index from 1 to 8, and isChange adds a user sync.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else {
                if (config.isRegist()) {
                    bleUser.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                        callback.onResult(status.getCode(), status.getMsg());
                        return;
                    }
                } else {
                    if (!bleUser.isVisitorMode()) {
                        if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                            QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                            CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }
                        if (config.isChange()) {
                            bleUser.setNeedSyncUserInfo(true);
                        }
                    }
                }
            }
        }

        // The WiFi config needs an SSID and a server URL, and the WSP config needs an OTA URL and
        // an encryption key of exactly 16 characters. A 15- or 17-character key is rejected.
        if (config.getWifiConfig() != null) {

            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            // The built WiFi details are also kept in the wifiInfo field, not only handed to the
            // scale.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());

            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + config.getWifiConfig().getSsid());
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            // An explicit null tells the scale that there is nothing to configure for WiFi on this
            // connection.
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        ScaleWspBleService.start(context, scale, bleUser);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * 断开秤设备
     *
     * @param device
     * @param callback
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // Only the device's MAC reaches disconnectByMac; the object itself is never compared with
        // currentDevice.
        disconnectByMac(device.getMac(), callback);
    }

    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }

        // Shares disconnectByMac with the device overload, including its immediate OK when nothing
        // is connected.
        disconnectByMac(mac, callback);
    }

    /**
     * 设置连接改变状态监听器
     *
     * @param listener 蓝牙设备连接状态的监听器
     */
    public void setBleConnectionChangeListener(
            QNBleConnectionChangeListener listener) {

        // Unlike the other listener setters, this one needs sdkReady, and a null listener is
        // ignored rather than clearing the old one. The listener lives on the connection receiver,
        // which every initSdk replaces, so a later initSdk drops it.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkReady) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");

        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            // The receiver also gets currentDevice, which is null when nothing has been connected
            // yet.
            connectionReceiver.setDevice(currentDevice);
        }

    }

    /**
     * 设置监测蓝牙状态的监听器
     * <p>
     * 设置当前手机蓝牙状态的监听器，传null取消该回调
     * </p>
     *
     * @param listener 蓝牙状态的监听器
     */
    public void setBleStateListener(QNBleStateListener listener) {

        // Support and permission are checked before the null test, so even a listener being
        // cleared is told Unsupported or Unauthiorized when those checks fail.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            // A null listener unregisters the system Bluetooth receiver; the next listener, or the
            // next initSdk, registers a new one.
            if (bleStateReceiver != null) {
                context.unregisterReceiver(bleStateReceiver);
                bleStateReceiver = null;
            }
            return;
        }
        // A receiver from initSdk is reused; only a missing one is created and registered here.
        if (bleStateReceiver == null) {
            bleStateReceiver = new BleStateReceiver();
            context.registerReceiver(bleStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bleStateReceiver.setListener(listener);

    }

    /**
     * 设置监听设备测量数据
     *
     * @param listener 监听设备测量数据回调，传null取消监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");

            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
            return;
        }

        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");

        // The data and event receivers share the listener and start from the current device and
        // user. The connect methods require both to exist, and a null listener unregisters both.
        // A listener set again replaces the one before, so the receivers of the old one go first.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
        }
        dataReceiver = new ScaleDataReceiver(currentDevice, currentUser, listener);
        registerDataReceiver();
        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerScaleReceiver();
    }


    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--listener==null");

            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }

        QNLogUtils.log(TAG, "setKitchenDataListener--设置蓝牙数据监听");

        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
        }
        // The receiver has no device until connectBleKitchenDevice gives it one.
        kitchenReceiver = new KitchenDataReceiver(listener);

        // Subscribes the kitchen receiver to food-scale data, connection state and errors.
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, filter);

    }

    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--listener==null");

            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }

        QNLogUtils.log(TAG, "setQNBleOTAListener--设置蓝牙数据监听");

        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
        }
        // A new OTA receiver replaces any earlier one. It is subscribed to start, upgrading,
        // completed, failed, progress and error broadcasts.
        otaReceiver = new OtaReceiver(listener);

        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, filter);

    }


    public QNConfig getConfig() {
        QNConfig config = ConfigManager.getInstance().getConfig();
        // When no config is set, a new QNConfig is returned without being stored, so edits to that
        // object are not seen by the connect methods, which read ConfigManager.
        return config == null ? new QNConfig() : config;
    }

    /**
     * 根据用户设置的单位,将数值转为对应单位的字符串
     *
     * @param value
     * @param unit
     * @return
     */
    public String convertWeightWithTargetUnit(double value, int unit) {
        // unit is an SDK unit value. It is converted to the scale's unit code, the same conversion
        // the connect methods use, before formatting.
        return WeightFormatter.format(value, UnitConverter.toScaleUnit(unit));
    }

    /**
     * Each shorter overload fills the missing arguments with athlete type 0, no shape, no goal,
     * clothes weight 0, index 0, secret 0 and no indicator config, then runs the full validation.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull final QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,0,0,0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int userAthleteType, @NonNull final QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, userAthleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,0,0,0, callback);
    }


    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull final QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal,0,0,0, callback);

    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull final QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal,0,0,0, callback);

    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull final QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal,clothesWeight,0,0, callback);

    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight,int userIndex, int secret, @NonNull final QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal,clothesWeight,userIndex,secret, null, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int userIndex, int secret, QNIndicateConfig indicateConfig, @NonNull final QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }

        if (!sdkReady) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");

            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Gender must be exactly "male" or "female". The comparison is case-sensitive, so "Male"
        // is rejected as ERROR_USER_GENDER.
        if (gender == null || (!"male".equals(gender) && !"female".equals(gender))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A birthday for which DateUtils.compare returns a negative value is rejected as
        // ERROR_USER_BIRTHDAY.
        if (DateUtils.compare(birthday) < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));

            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if(!(athleteType == 0 || athleteType == 1)){
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only NO_MATCH is rejected. DEFAULT results pass here and are resolved to the device's
        // default algorithm at connect time.
        int algorithm = AlgorithmMatcher.match(userShape, userGoal);
        if (algorithm == AlgorithmMatcher.NO_MATCH) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:" + "userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());

            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if(clothesWeight < 0){
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:"+ clothesWeight);

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Index and secret only have to be non-negative here. connectWspDevice applies the 1 to 8
        // and 1 to 9999 ranges when they are used.
        if (userIndex < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + userIndex);

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser user = new QNUser().create(userId, height, gender, birthday, athleteType,userShape, userGoal,clothesWeight,userIndex,secret, indicateConfig);
        QNLogUtils.log(TAG, "构建用户:" + user);
        // Success is reported from a local status, so lastStatus keeps its previous value.
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return user;
    }


    public QNBleDevice buildDevice(@NonNull BluetoothDevice mDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }

        if (!sdkReady) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");

            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (mDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // parseScan returns null for a record it cannot read. On success this method returns the
        // device without calling the callback.
        QNBleDevice device = new QNBleDevice().parseScan(mDevice, rssi, scanRecord);
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        return device;
    }

    public QNBleDevice buildFlutterDevice(String mac, String broadcastID) {
        // Builds a device from a MAC and an id string, with no sdkReady or argument checks.
        return new QNBleDevice().buildFromStrings(mac, broadcastID);
    }

    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice mDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {

        if (!sdkReady) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");

            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(mDevice, record, rssi);
        // Only records that pass both the QN-scale test and the broadcast filter are considered.
        // Among those, only types 120 and 121 are accepted.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleBroadcastFilter.accept(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }

        if (!(scaleType == 120 || scaleType == 121)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");

            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }

        QNBleBroadcastDevice device = new QNBleBroadcastDevice();
        device.buildData(context, scanResult);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

        return device;
    }


    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice mDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {

        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(mDevice, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleBroadcastFilter.accept(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }

        // Type 123 builds the device with false and type 101 with true as the second buildData
        // argument. Any other type is ERROR_DEVICE_TYPE.
        if (scaleType == 123) {

            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return device;
        } else if (scaleType == 101) {

            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return device;
        } else {

            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }
    }


    public void registerWiFiBleDevice(@NonNull final QNBleDevice device, @NonNull QNResultCallback callback) {

        // Type 140 is refused first with its own log. Any other type except 100 is refused next,
        // and a type-100 device must also report WiFi support.
        if (device.getDeviceType() == 140) {

            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + status.getMsg());
            return;
        }

        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;

            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
            return;
        }

        // A MAC already registered in this process gets OK without a new request.
        if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        try {
            // The app id, MAC and model id go to DeviceRegisterTask together with the callback and
            // the MAC list. Only a failure to start the task is reported here.
            new DeviceRegisterTask(this, callback, registeredMacs).execute(appId, device.getMac(), device.getModeId());

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }


    public void connectDeviceSetWiFi(QNBleDevice device, QNUser qnUser, QNWiFiConfig wiFiConfig, QNResultCallback callback) {

        // The server URL is checked only for type 140, while the password and SSID checks below
        // apply to every WiFi device.
        if (device.getDeviceType() == 140 && !wiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wiFiConfig.getServeUrl());
            return;
        }

        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;

            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }

        if (!wiFiConfig.checkPWDVail() || !wiFiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());

            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }

        // The WiFi config waits on the connection receiver until connectDevice's type 140 branch
        // takes it and clears it. For other types connectDevice does not read it. connectDevice
        // then runs all of its own checks.
        connectionReceiver.setWifiConfig(wiFiConfig);
        connectDevice(device, qnUser, callback);
    }

    public void setLogListener(QNLogListener listener) {
        // Each call installs a new wrapper that captures the listener given now. A null listener
        // still installs a wrapper, and external log lines are then dropped.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (listener != null) {
                    listener.onLog(log);
                }
            }
        });
    }

    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser qnUser, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        // The checks run in this order: sdkReady, device and MAC, user, delegate, both data
        // receivers, then conversion of the user. Unlike connectDevice, a null user is rejected
        // rather than defaulted.
        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");

            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Updates currentDevice, currentUser and the two data receivers as the connect methods do,
        // but not the connection receiver, and starts no service. The caller drives the protocol
        // through the returned handler.
        currentDevice = device;
        currentUser = qnUser;

        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        int scaleUnit = UnitConverter.toScaleUnit(ConfigManager.getInstance().getConfig() != null ? ConfigManager.getInstance().getConfig().getUnit() : 0);
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == AlgorithmMatcher.NO_MATCH) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        } else if (algorithm == AlgorithmMatcher.DEFAULT || algorithm == AlgorithmMatcher.DEFAULT_SHAPED) {
            //使用默认算法
            algorithm = device.getDefaultAlgorithm();
        }

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());

        // Type 160 uses category 126 here, while connectDevice uses the height-scale service.
        // Other types get 130 with WiFi support and 100 without.
        if (device.getDeviceType() == 160) {
            scale.setScaleCategory(126);
        } else {
            if (device.isSupportWifi()) {
                scale.setScaleCategory(130);
            } else {
                scale.setScaleCategory(100);
            }
        }

        scale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        // The handler receives the prepared scale, the converted user, the device, the delegate
        // and the application context.
        return new QNBleProtocolHandler(scale, bleUser, device, delegate, context);
    }

    /**
     * 设置通知栏提示信息
     *
     * @param title    标题
     * @param content
     * @param callback
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {

        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }

        // When the SDK is not ready, the callback gets lastStatus as it stands; this branch does
        // not set it.
        if (!sdkReady) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        notificationTitle = title;
        notificationContent = content;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 体质推算
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date measureTime) {
        // Returns null whenever SdkConfig does not allow physique calculation.
        if (!SdkConfig.isPhysiqueSupported()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }

        BleUser bleUser = user.toBleUser(user);

        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);

        // The Asia area code passes 8 to initWithAthlete and every other area passes 1. Height,
        // age, gender and athlete type come from the converted user.
        scaleData.initWithAthlete(areaType == QNAreaType.AreaTypeAsia.getCode() ? 8 : 1, bleUser.getHeight(),
                bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());

        return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
    }

    /**
     * 秤离线测量数据
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance500, int secResistance, int heartRate,String dataEncryHmac, Date timestamp) {
        QNScaleStoreData storeData = new QNScaleStoreData();
        // The hmac string is decrypted into a JSON payload whose fields must match the values
        // passed in. A null result means the string could not be decrypted, and null is returned.
        String dataJson = EncryptUtils.decrypt(dataEncryHmac);
        QNLogUtils.error("dataJson=", dataJson);
        if (dataJson == null) {

            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject dataObject = new JSONObject(dataJson);

            String hmodeId = dataObject.getString("model_id");
            Double hWeight = dataObject.getDouble("weight");
            Object hMeasureDate = dataObject.get("measure_time");
            int hResistance_50 = dataObject.getInt("resistance_50");
            int hResistance_500 = dataObject.getInt("resistance_500");
            int hHeartRate = dataObject.getInt("heart_rate");

            // The weight must equal the payload weight exactly; the Double is unboxed, so 60.0
            // against 60.00001 is a mismatch.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            String measureDate = "";
            // The payload's measure_time decides how timestamp is rendered. A string is compared
            // with timestamp formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone. Any
            // other value is compared with whole seconds, so 90500 ms becomes "90".
            if (hMeasureDate instanceof String) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureDate = format.format(timestamp);
            } else {
                measureDate = String.valueOf(timestamp.getTime() / 1000);
            }

            if (!String.valueOf(hMeasureDate).equalsIgnoreCase(measureDate)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + measureDate + ",hMeaureTime=" + hMeasureDate);
                return null;
            }
            // An empty model id in the payload fails, as does any exact mismatch with modeId.
            if (TextUtils.isEmpty(hmodeId) || !hmodeId.equals(modeId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hmodeId + "modeId： " + modeId);
                return null;
            }

            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so a difference over 0.5 means any difference at all.
            // resistance500 must equal resistance_50, and secResistance must equal resistance_500.
            if (Math.abs(resistance500 - hResistance_50) > 0.5 || Math.abs(secResistance - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance500 + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                return null;
            }


        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        // The stored-data device is built from the model id and the hmac string, not from a scan.
        QNBleDevice device = new QNBleDevice().buildFromStrings(modeId, dataEncryHmac);
        storeData.setUser(user);
        storeData.setWeight(weight);
        // Two resistances are derived from the pair. With resistance500 401 and secResistance 500,
        // scaled is 601.5, the first is 1500 - 601.5 = 898.5 and rounds half-up to 899, and the
        // second is 601.5 - 500 = 101.5 and rounds to 102. BigDecimal built from the decimal
        // string keeps these .5 cases exact.
        double scaledResistance = resistance500 * 1.5;
        BigDecimal firstResistance = new BigDecimal(String.valueOf(secResistance * 3 - scaledResistance));
        BigDecimal secResistan = new BigDecimal(String.valueOf(scaledResistance - secResistance));
        storeData.setResistance50(firstResistance.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setResistance500(secResistan.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setDevice(device);
        return storeData.generateScaleData();
    }

    /**
     * 获取当前系统蓝牙的状态
     *
     * @return
     */
    public int getCurSystemBleState() {
        // Returns ordinals of QNBLEState, so reordering that enum changes the integers callers
        // receive.
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        // isEnabled is true only in STATE_ON, so that state gives PoweredOn and STATE_OFF gives
        // PoweredOff. The transitional turning-on and turning-off states fall through to Unknown.
        if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        }
        if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }

        return QNBLEState.Unknown.ordinal();
    }


    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A kitchen data listener must have been set first; its receiver is given the device
        // below.
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleEnvironment(callback)) return;
        // kitchenDevice is set here only; until disconnectByMac clears it, that call takes the
        // kitchen branch.
        kitchenDevice = device;
        kitchenReceiver.setDevice(device);
        BleScale scale = new BleScale();
        scale.setMac(device.getMac());
        // Kitchen scales use category 101 and connect through ScaleFoodietManager rather than a
        // service. disconnectByMac's kitchen branch stops that same manager.
        scale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(scale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }


    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Stores the config with no sdkReady or null checks, so it can be set before
        // initialization.
        KitchenConfigStore.getInstance().save(config);
    }

    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // OK is reported right after the reset request, without sdkReady or device checks and
        // without waiting for the reset to finish.
        ScaleWspBleService.reset(context);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }


    /**
     * Carries one path from initSdk to initFromFile through AsyncTaskBase. initFromFile reports to
     * resultCallback itself, so onPostExecute only has to clear that field.
     */
    private static class FileInitTask extends AsyncTaskBase<QNBleApi, Void, Void, String> {

        public FileInitTask(QNBleApi instance) {
            super(instance);
        }

        @Override
        protected void onPreExecute(QNBleApi instance) {

        }

        @Override
        protected Void loadInBackground(QNBleApi instance, String... params) {
            String dataFile = params[0];
            // An empty path or a cleared callback ends the task with only a log line, so the
            // initSdk caller then hears nothing.
            if (TextUtils.isEmpty(dataFile) || instance.resultCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + dataFile);
                return null;
            }
            instance.initFromFile(params[0], false, instance.resultCallback);
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi instance, Void result) {
            // Cleared once the task finishes. Later reports from the server path still use the
            // callback that was passed down as a parameter.
            instance.resultCallback = null;
        }
    }

    /**
     * This handler is used only for postDelayed, and handleMessage does nothing beyond the
     * context check. The weak reference keeps the handler from holding the context
     * alive.
     */
    private static class ContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }
}
