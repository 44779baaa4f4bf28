/*
 * Carries a firmware image and its version number for a WSP scale, and can be passed between
 * Android components as a Parcelable. The private constructor, used only by CREATOR, rebuilds an
 * instance from a parcel written by writeToParcel.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A firmware image for a WSP scale and its version.
 */
public class QNBleOTAConfig implements Parcelable {

    private byte[] OTAData;
    private int OTAVer;

    public QNBleOTAConfig() {
    }

    /**
     * Reads fields in the order writeToParcel writes them, the image first and then the version;
     * changing one order without the other would misread the parcel.
     */
    protected QNBleOTAConfig(Parcel in) {
        OTAData = in.createByteArray();
        OTAVer = in.readInt();
    }

    public static final Creator<QNBleOTAConfig> CREATOR = new Creator<QNBleOTAConfig>() {
        @Override
        public QNBleOTAConfig createFromParcel(Parcel in) {
            return new QNBleOTAConfig(in);
        }

        @Override
        public QNBleOTAConfig[] newArray(int size) {
            return new QNBleOTAConfig[size];
        }
    };

    public byte[] getOTAData() {
        return OTAData;
    }

    public void setOTAData(byte[] OTAData) {
        this.OTAData = OTAData;
    }

    public int getOTAVer() {
        return OTAVer;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null image is written as a null array, and createByteArray reads it back as null.
        dest.writeByteArray(OTAData);
        dest.writeInt(OTAVer);
    }
}
