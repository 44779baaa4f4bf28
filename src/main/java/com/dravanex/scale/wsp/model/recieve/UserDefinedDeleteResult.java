/*
 * Carries whether one user deletion on the scale succeeded, passed through a Parcel as a single
 * byte. The old-protocol decoder fills it from a control point reply to request 0x05, setting true
 * only when the result byte is 1.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of deleting one user of the app's delete list (the old protocol deletes them one by one).
 */
public class UserDefinedDeleteResult implements Parcelable {
    private boolean deleteSuccess;

    public UserDefinedDeleteResult() {
    }

    protected UserDefinedDeleteResult(Parcel in) {
        // Any nonzero byte reads as true, matching the 1 or 0 byte that writeToParcel writes.
        deleteSuccess = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(deleteSuccess ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDefinedDeleteResult> CREATOR = new Creator<UserDefinedDeleteResult>() {
        @Override
        public UserDefinedDeleteResult createFromParcel(Parcel in) {
            return new UserDefinedDeleteResult(in);
        }

        @Override
        public UserDefinedDeleteResult[] newArray(int size) {
            return new UserDefinedDeleteResult[size];
        }
    };

    public boolean isDeleteSuccess() {
        return deleteSuccess;
    }

    public void setDeleteSuccess(boolean deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }
}
