/*
 * Holds the outcome of visiting a user, together with that user's index, for Parcel transfer. The
 * old-protocol decoder stores the control point result byte here but turns 3 (invalid parameter)
 * into 4, so a reply result of 3 reads back as 4, while 1 and 5 pass through unchanged.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of visiting (logging in as) a user: 1 success, 4 wrong index, 5 wrong key.
 */
public class UserVisitResult implements Parcelable {
    private int userIndex;
    private int visitResult;

    public UserVisitResult() {
    }

    /**
     * Reads userIndex and then visitResult, the same order in which writeToParcel writes them.
     */
    protected UserVisitResult(Parcel in) {
        userIndex = in.readInt();
        visitResult = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(visitResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserVisitResult> CREATOR = new Creator<UserVisitResult>() {
        @Override
        public UserVisitResult createFromParcel(Parcel in) {
            return new UserVisitResult(in);
        }

        @Override
        public UserVisitResult[] newArray(int size) {
            return new UserVisitResult[size];
        }
    };

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getVisitResult() {
        return visitResult;
    }

    public void setVisitResult(int visitResult) {
        this.visitResult = visitResult;
    }
}
