/*
 * Holds a user registration outcome for Parcel transfer. The old-protocol decoder sets success
 * when the 0x01 control point reply has result 1, and only then sets userIndex from the reply's
 * fourth byte, so a failed registration leaves userIndex at 0. The three fields cross the Parcel
 * as a byte, an int and a string, in that order.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of registering a user on a WSP scale; on success userIndex is the place the scale gave.
 */
public class UserRegisterResult implements Parcelable {
    private boolean success;
    private int userIndex;
    private String userId;

    public UserRegisterResult() {
    }

    /**
     * The read order here must mirror writeToParcel, and a null userId comes back as null because
     * Parcel's string methods carry null.
     */
    protected UserRegisterResult(Parcel in) {
        success = in.readByte() != 0;
        userIndex = in.readInt();
        userId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(success ? (byte) 1 : (byte) 0);
        dest.writeInt(userIndex);
        dest.writeString(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserRegisterResult> CREATOR = new Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel in) {
            return new UserRegisterResult(in);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
