package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

/**
 * The person being measured. Gender is "male" or "female"; the scale models use 1 and 0. For WSP
 * scales index is the user's slot on the scale (1..8) and secret the key that guards it.
 */
public class QNUser implements Parcelable {

    private String userId;
    private int height;
    private String gender;
    private Date birthday;
    private int athleteType;
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    private double clothesWeight;
    private int index;
    private int secret;
    private QNIndicateConfig indicateConfig;

    public QNUser() {
    }

    protected QNUser(Parcel in) {
        userId = in.readString();
        height = in.readInt();
        gender = in.readString();
        long time = in.readLong();
        birthday = time == Long.MIN_VALUE ? null : new Date(time);
        athleteType = in.readInt();
        userShape = UserShape.values()[in.readInt()];
        userGoal = UserGoal.values()[in.readInt()];
        clothesWeight = in.readDouble();
        index = in.readInt();
        secret = in.readInt();
        indicateConfig = in.readParcelable(QNIndicateConfig.class.getClassLoader());
    }

    public static final Creator<QNUser> CREATOR = new Creator<QNUser>() {
        @Override
        public QNUser createFromParcel(Parcel in) {
            return new QNUser(in);
        }

        @Override
        public QNUser[] newArray(int size) {
            return new QNUser[size];
        }
    };

    /**
     * Fills this user and returns it; QNBleApi.buildUser has already checked the values.
     */
    public QNUser create(String userId, int height, String gender, Date birthday, int athleteType,
                         UserShape userShape, UserGoal userGoal, double clothesWeight, int userIndex,
                         int secret, QNIndicateConfig indicateConfig) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthday = birthday;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = userIndex;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    /**
     * The scale-side user for the given QNUser, or null when its gender is neither male nor female.
     */
    public BleUser toBleUser(QNUser user) {
        if (!("male".equals(user.gender) || "female".equals(user.gender))) {
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setGender("male".equals(user.gender) ? 1 : 0);
        bleUser.setBirthday(user.birthday);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        bleUser.setUserIndex(user.index);
        bleUser.setUserKey(user.secret);
        return bleUser;
    }

    /**
     * Fills this new user from a scale-side user; shape and goal, which BleUser lacks, stay NONE.
     */
    public QNUser fromBleUser(BleUser bleUser) {
        userId = bleUser.getUserId();
        height = bleUser.getHeight();
        gender = bleUser.getGender() == 1 ? "male" : "female";
        birthday = bleUser.getBirthday();
        athleteType = bleUser.getAthleteType();
        clothesWeight = bleUser.getClothesWeight();
        index = bleUser.getUserIndex();
        secret = bleUser.getUserKey();
        return this;
    }

    /** Takes the slot a WSP scale assigned at registration. */
    public void updateUserIndex(int index) {
        this.index = index;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public int getIndex() {
        return index;
    }

    public int getSecret() {
        return secret;
    }

    /** Body fat is always measured: no API turns it off. */
    public boolean isMeasureFat() {
        return true;
    }

    /** Without an indicate config the scale keeps its indicators on. */
    public boolean isIndicateDis() {
        return indicateConfig == null || indicateConfig.anyShown();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(height);
        dest.writeString(gender);
        dest.writeLong(birthday == null ? Long.MIN_VALUE : birthday.getTime());
        dest.writeInt(athleteType);
        dest.writeInt(userShape.ordinal());
        dest.writeInt(userGoal.ordinal());
        dest.writeDouble(clothesWeight);
        dest.writeInt(index);
        dest.writeInt(secret);
        dest.writeParcelable(indicateConfig, flags);
    }

    @Override
    public String toString() {
        return "QNUser{userId=" + userId + ", height=" + height + ", gender=" + gender
                + ", birthday=" + birthday + ", athleteType=" + athleteType + ", shape=" + userShape
                + ", goal=" + userGoal + ", clothesWeight=" + clothesWeight + ", index=" + index + "}";
    }
}
