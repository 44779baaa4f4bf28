package com.qn.device.out;

import android.bluetooth.BluetoothDevice;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A body scale found by a scan. The public device type differs from the internal category of
 * ScaleBleUtils.checkScaleType: 120 broadcast (121 sets isBroadcastVariant), 124 one-to-one
 * broadcast, 140 WSP dual-mode (131, 132), 160 height scale (126, or the name "QN-HS2" as CP30A),
 * and 100 for every other BLE scale with its WiFi (130), eight-electrode (127) or VA (128) flag.
 * Kitchen categories (101, 123, 125) are QNBleKitchenDevice instead.
 */
public class QNBleDevice {

    private static final String TAG = "QNBleDevice";

    /** Method used when the user's shape and goal ask for the device default. */
    private static final int ALGORITHM_STANDARD = 1;
    private static final int ALGORITHM_EIGHT_ELECTRODES = 7;

    private String mac;
    private String name;
    private int rssi;
    private String modeId = "";
    private int deviceType = 100;
    private int defaultAlgorithm = ALGORITHM_STANDARD;
    private boolean oneToOne;
    private boolean broadcastVariant;
    private boolean supportWifi;
    private boolean bleEightElectro;
    private boolean supportEightElectrodes;
    private boolean supportsBow;
    private boolean supportReadDeviceInfo;
    private boolean supportOTA;
    private boolean newWspProtocol;
    private boolean cp30A;
    private boolean va;
    /** No advertisement marks a Lefu scale in this version, so this stays false. */
    private boolean lefuService;

    /**
     * Fills this device from a raw advertisement; null when the record is not a body scale.
     */
    public QNBleDevice parseScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        return parseScan(new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi));
    }

    /**
     * Same as parseScan(BluetoothDevice, int, byte[]) for a scan result already built.
     */
    public QNBleDevice parseScan(ScanResult result) {
        try {
            int category = ScaleBleUtils.checkScaleType(result);
            // QN-HS2 is recognised by name, as checkScaleType does for QN-HS, since its record
            // falls through to the service-UUID rules.
            boolean heightCP30A = "QN-HS2".equals(result.getLocalName());
            if (!heightCP30A && (category == -1 || category == 101 || category == 123 || category == 125)) {
                return null;
            }
            mac = result.getMac();
            name = result.getLocalName();
            rssi = result.getRssi();
            modeId = heightCP30A ? ScaleBleUtils.decodeCP30AInternalModel(result)
                    : ScaleBleUtils.decodeInternalModel(result);
            if (heightCP30A || category == 126) {
                deviceType = 160;
                cp30A = heightCP30A;
                return this;
            }
            switch (category) {
                case 121:
                    broadcastVariant = true;
                    deviceType = 120;
                    break;
                case 120:
                    deviceType = 120;
                    break;
                case 124:
                    deviceType = 124;
                    oneToOne = true;
                    break;
                case 131:
                case 132:
                    deviceType = 140;
                    // WSP scales are dual-mode (BLE and WiFi): connectDeviceSetWiFi lets them through.
                    supportWifi = true;
                    newWspProtocol = ScaleBleUtils.isNewWspProtocol(result);
                    supportsBow = ScaleBleUtils.getWspSupportBow(result);
                    supportEightElectrodes = ScaleBleUtils.isWspSurpportEight(result);
                    supportReadDeviceInfo = ScaleBleUtils.isWspSupportReadDeviceInfo(result);
                    supportOTA = ScaleBleUtils.isWspSupportBleOTA(result) != null;
                    break;
                case 130:
                    supportWifi = true;
                    break;
                case 127:
                    bleEightElectro = true;
                    break;
                case 128:
                    va = true;
                    break;
                default:
                    break;
            }
            if (bleEightElectro || supportEightElectrodes) defaultAlgorithm = ALGORITHM_EIGHT_ELECTRODES;
            return this;
        } catch (RuntimeException e) {
            // ScaleBleUtils indexes some records without length checks; a short record is not a scale.
            QNLogUtils.logAndWrite(TAG, "parseScan--广播数据异常:" + e);
            return null;
        }
    }

    /**
     * A plain BLE scale (type 100) from a MAC and the model id the app read from the advertisement.
     */
    public QNBleDevice buildFromStrings(String mac, String broadcastId) {
        this.mac = mac;
        this.modeId = broadcastId == null ? "" : broadcastId;
        this.deviceType = 100;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getModeId() {
        return modeId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDefaultAlgorithm() {
        return defaultAlgorithm;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    public boolean isBroadcastVariant() {
        return broadcastVariant;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public boolean isBleEightElectro() {
        return bleEightElectro;
    }

    /** WSP eight-electrode scale. */
    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    public boolean supportsBow() {
        return supportsBow;
    }

    public boolean isSupportReadDeviceInfo() {
        return supportReadDeviceInfo;
    }

    public boolean isSupportOTA() {
        return supportOTA;
    }

    /** WSP scale advertising the single service ffa0. */
    public boolean isNewWspProtocol() {
        return newWspProtocol;
    }

    public boolean isCP30A() {
        return cp30A;
    }

    public boolean isVA() {
        return va;
    }

    public boolean isLefuService() {
        return lefuService;
    }
}
