/*
 * One height-scale measurement that HeightScaleDecoderImpl fills through its setters and hands to
 * the callback. It can cross intents as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, and CREATOR rebuilds the object from that stream.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One height-scale measurement. Parcelable because it travels in ACTION_HEIGHT_RESULT.
 * Height in cm, weight in kg, body fat in %; gender as the scale sends it; mode 1 means the
 * body fat was measured.
 */
public class ScaleHeightBean implements Parcelable {
    private String mac;
    private String userId;
    private Date measureDate;
    private double height;
    private double weight;
    private double bodyfat;
    private int age;
    private int gender;
    private int mode;
    /**
     * Set from BleScale.getAlgorithm() by HeightScaleDecoderImpl.
     */
    private int method;

    public ScaleHeightBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and that order must stay
     * the same on both sides. Moving or adding a field on one side only shifts every later value.
     */
    protected ScaleHeightBean(Parcel in) {
        mac = in.readString();
        userId = in.readString();
        long time = in.readLong();
        // -1 stands for a null date, because a long cannot carry null. A Date whose time is
        // exactly -1 ms would also come back as null.
        measureDate = time == -1 ? null : new Date(time);
        height = in.readDouble();
        weight = in.readDouble();
        bodyfat = in.readDouble();
        age = in.readInt();
        gender = in.readInt();
        mode = in.readInt();
        method = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(userId);
        // Mirrors the constructor: a null date goes out as -1.
        dest.writeLong(measureDate == null ? -1 : measureDate.getTime());
        dest.writeDouble(height);
        dest.writeDouble(weight);
        dest.writeDouble(bodyfat);
        dest.writeInt(age);
        dest.writeInt(gender);
        dest.writeInt(mode);
        dest.writeInt(method);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this public static final field named CREATOR to unparcel the bean.
     */
    public static final Creator<ScaleHeightBean> CREATOR = new Creator<ScaleHeightBean>() {
        @Override
        public ScaleHeightBean createFromParcel(Parcel in) {
            return new ScaleHeightBean(in);
        }

        @Override
        public ScaleHeightBean[] newArray(int size) {
            return new ScaleHeightBean[size];
        }
    };

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getMeasureDate() {
        return measureDate;
    }

    public void setMeasureDate(Date measureDate) {
        this.measureDate = measureDate;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMethod(int method) {
        this.method = method;
    }
}
