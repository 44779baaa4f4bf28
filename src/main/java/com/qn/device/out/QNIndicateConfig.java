/*
 * Holds three display switches for a WSP scale, all on by default, and passes them through a
 * Parcel as one byte each. The setters change single switches, and anyShown folds them into the
 * one on/off value that QNUser.isIndicateDis reports to the scale.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which indicators a WSP scale shows on its display after a measurement. The scale takes one
 * on/off switch, so QNUser.isIndicateDis() is true when any of these is on.
 */
public class QNIndicateConfig implements Parcelable {

    /**
     * All true by default, so a new config counts as shown until all three setters turn their
     * switches off.
     */
    private boolean showBodyFat = true;
    private boolean showBmi = true;
    private boolean showHeartRate = true;

    public QNIndicateConfig() {
    }

    /**
     * Same order as writeToParcel: body fat, then BMI, then heart rate. Any nonzero byte reads as
     * true.
     */
    protected QNIndicateConfig(Parcel in) {
        showBodyFat = in.readByte() != 0;
        showBmi = in.readByte() != 0;
        showHeartRate = in.readByte() != 0;
    }

    public static final Creator<QNIndicateConfig> CREATOR = new Creator<QNIndicateConfig>() {
        @Override
        public QNIndicateConfig createFromParcel(Parcel in) {
            return new QNIndicateConfig(in);
        }

        @Override
        public QNIndicateConfig[] newArray(int size) {
            return new QNIndicateConfig[size];
        }
    };

    public void setShowBodyFat(boolean showBodyFat) {
        this.showBodyFat = showBodyFat;
    }

    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public void setShowHeartRate(boolean showHeartRate) {
        this.showHeartRate = showHeartRate;
    }

    /**
     * For example, body fat off, BMI off and heart rate on gives true. Only all three off gives
     * false.
     */
    boolean anyShown() {
        return showBodyFat || showBmi || showHeartRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (showBodyFat ? 1 : 0));
        dest.writeByte((byte) (showBmi ? 1 : 0));
        dest.writeByte((byte) (showHeartRate ? 1 : 0));
    }
}
