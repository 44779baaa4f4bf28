/*
 * Holds the result code of a user deletion as an int and sends it through a Parcel as one int, so
 * a parcelled copy keeps the exact code given to the setter rather than only success or failure.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of deleting users: 1 success, anything else failure. The setter takes the raw reply byte.
 */
public class UserDeleteResult implements Parcelable {
    private int deleteResult;

    public UserDeleteResult() {
    }

    protected UserDeleteResult(Parcel in) {
        // Reads back the one int that writeToParcel wrote, so the two methods must stay in step if
        // a field is added.
        deleteResult = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deleteResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDeleteResult> CREATOR = new Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel in) {
            return new UserDeleteResult(in);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };

    public int getDeleteResult() {
        return deleteResult;
    }

    public void setDeleteResult(int deleteResult) {
        this.deleteResult = deleteResult;
    }
}
