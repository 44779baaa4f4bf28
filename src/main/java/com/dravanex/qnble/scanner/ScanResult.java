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

    protected ScanResult(Parcel in) {
        device = in.readInt() == 1 ? BluetoothDevice.CREATOR.createFromParcel(in) : null;
        rssi = in.readInt();
        scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(device != null ? 1 : 0);
        if (device != null) {
            device.writeToParcel(dest, flags);
        }
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord != null ? scanRecord.getBytes() : null);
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
        return scanRecord != null ? scanRecord.getDeviceName() : null;
    }

    /** The device address, upper case. */
    public String getMac() {
        return device != null ? device.getAddress() : null;
    }

    @Override
    public String toString() {
        return "ScanResult{mac=" + getMac() + ", name=" + getLocalName() + ", rssi=" + rssi + ", record="
                + (scanRecord != null ? QNLogUtils.byte2hex(scanRecord.getBytes()) : null) + "}";
    }
}
