package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * One received advertisement: device, parsed record and signal strength. Parcelable (and not
 * Serializable) so that it travels as an intent extra without ambiguity. The record is parcelled
 * as its raw bytes and parsed again.
 */
public class ScanResult implements Parcelable {
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    private ScanResult(Parcel in) {
        device = BluetoothDevice.CREATOR.createFromParcel(in);
        rssi = in.readInt();
        scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
    }

    /** Only the scanner's results travel in intents; they always have a device and a record. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        device.writeToParcel(dest, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord.getBytes());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    /** The name in the advertisement; null when it carries none. */
    public String getLocalName() {
        return scanRecord.getDeviceName();
    }

    /** The device address, upper case. */
    public String getMac() {
        return device.getAddress();
    }

    /** For ScaleBleUtils' log of an unrecognised advertisement. */
    @Override
    public String toString() {
        return "ScanResult{mac=" + getMac() + ", name=" + getLocalName() + ", rssi=" + rssi + ", record="
                + QNLogUtils.byte2hex(scanRecord.getBytes()) + "}";
    }
}
