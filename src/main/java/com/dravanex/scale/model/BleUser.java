/*
 * Carries one scale user's profile and the values a scale reports about its stored user, and moves
 * them across a Parcel. The profile covers id, height, gender, birthday, athlete type, clothes
 * weight, place and key on the scale, and visitor and sync flags. Age is never stored: calcAge
 * derives it from the birthday against the current calendar each time it is called, including from
 * toString. writeToParcel and the Parcel constructor must list the fields in the same order and
 * types, because a Parcel carries no field names; a null birthday travels as Long.MIN_VALUE.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

/**
 * The person on the scale. Gender is 1 for male and 0 for female; height is in cm. It travels
 * inside ScaleMeasuredBean, hence Parcelable.
 */
public class BleUser implements Parcelable {
    private String userId;
    private int height;
    private int gender;
    private Date birthday;
    private int athleteType;
    private double clothesWeight;
    private int userIndex;
    private int userKey;
    private boolean visitorMode;
    private boolean needSyncUserInfo;
    /** Body-shape / level code the scale's own algorithm uses (7 = eight electrodes). */
    private int algorithm;
    private int fatGrade;
    /** Values a scale reports about its own stored user. */
    private String scaleUserId;
    private double fat;
    private double bmi;
    private boolean measureBodyFat;
    private boolean showIndicator;

    public BleUser() {
    }

    /**
     * Whole years from the birthday to today; 0 when there is no birthday (default users) or it
     * lies in the future.
     */
    public int calcAge() {
        // Users made without a birthday stop here, so every caller, toString included, gets 0
        // rather than an exception.
        if (birthday == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        // Takes the year difference, then removes one year if this year's birthday is still ahead.
        // Born on the 15th of a month with a year difference of 34: on the 10th of that same month
        // the month difference is 0 and 10 < 15, so the result is 33; on the 15th it stays 34.
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) - born.get(Calendar.MONTH);
        if (month < 0 || (month == 0 && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(age, 0);
    }

    /**
     * The birthday of someone who is {@code age} years old today.
     */
    public Date getBirthdayByAge(int age) {
        // Moves the current moment back by age years, keeping today's month, day and time of day.
        // calcAge on the result gives age back exactly, because an equal day does not count as
        // ahead; a negative age yields a future date, which calcAge turns into 0.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -age);
        return calendar.getTime();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * fatGrade has a getter but no setter here; only the Parcel constructor fills it.
     */
    public int getFatGrade() {
        return fatGrade;
    }

    /**
     * The scale-reported fields set from here on (scaleUserId, fat, bmi, measureBodyFat,
     * showIndicator) are only set and parcelled in this class, never read back through a getter.
     */
    public void setScaleUserId(String scaleUserId) {
        this.scaleUserId = scaleUserId;
    }

    public void setFat(double fat) {
        this.fat = fat;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public void setMeasureBodyFat(boolean measureBodyFat) {
        this.measureBodyFat = measureBodyFat;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    @Override
    public String toString() {
        // Leaves out birthday, clothes weight, fat grade and the scale-reported values; age is
        // recomputed on each call.
        return "BleUser{userId=" + userId + ", height=" + height + ", gender=" + gender + ", age=" + calcAge()
                + ", athleteType=" + athleteType + ", userIndex=" + userIndex + ", userKey=" + userKey
                + ", visitorMode=" + visitorMode + ", needSyncUserInfo=" + needSyncUserInfo
                + ", algorithm=" + algorithm + "}";
    }

    protected BleUser(Parcel in) {
        userId = in.readString();
        height = in.readInt();
        gender = in.readInt();
        long time = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a missing birthday, so null comes
        // back as null instead of a Date at that instant.
        birthday = time == Long.MIN_VALUE ? null : new Date(time);
        athleteType = in.readInt();
        clothesWeight = in.readDouble();
        userIndex = in.readInt();
        userKey = in.readInt();
        // Booleans travel as one byte, 1 or 0; any nonzero byte reads as true.
        visitorMode = in.readByte() != 0;
        needSyncUserInfo = in.readByte() != 0;
        algorithm = in.readInt();
        fatGrade = in.readInt();
        scaleUserId = in.readString();
        fat = in.readDouble();
        bmi = in.readDouble();
        measureBodyFat = in.readByte() != 0;
        showIndicator = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the read order of the Parcel constructor; a new field has to be added at
        // the same place in both, or every later field is read from the wrong bytes.
        dest.writeString(userId);
        dest.writeInt(height);
        dest.writeInt(gender);
        dest.writeLong(birthday == null ? Long.MIN_VALUE : birthday.getTime());
        dest.writeInt(athleteType);
        dest.writeDouble(clothesWeight);
        dest.writeInt(userIndex);
        dest.writeInt(userKey);
        dest.writeByte((byte) (visitorMode ? 1 : 0));
        dest.writeByte((byte) (needSyncUserInfo ? 1 : 0));
        dest.writeInt(algorithm);
        dest.writeInt(fatGrade);
        dest.writeString(scaleUserId);
        dest.writeDouble(fat);
        dest.writeDouble(bmi);
        dest.writeByte((byte) (measureBodyFat ? 1 : 0));
        dest.writeByte((byte) (showIndicator ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ScaleMeasuredBean rebuilds its user through this creator when it calls readParcelable with
     * this class's loader.
     */
    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel in) {
            return new BleUser(in);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
