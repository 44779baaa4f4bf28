package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A measurement with the user it belongs to, as the presenters broadcast it.
 * scaleProtocolType 1 marks data from a WSP scale, whose indicators the scale computed itself.
 */
public class ScaleMeasuredBean implements Parcelable {
    private BleScaleData data;
    private BleUser user;
    private int scaleProtocolType;

    public ScaleMeasuredBean() {
    }

    /**
     * Finishes the measurement in place and returns this bean, or null when there is nothing to
     * report (no data or no weight). The user may be null or a default user.
     */
    public ScaleMeasuredBean generate() {
        if (data == null || data.getWeight() <= 0) {
            return null;
        }
        // WSP scales send their own indicators; everything else is worked out here.
        if (scaleProtocolType != 1) {
            data.calcSpecialtyBodyData(user);
        }
        return this;
    }

    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    @Override
    public String toString() {
        return "ScaleMeasuredBean{data=" + data + ", user=" + user + ", scaleProtocolType=" + scaleProtocolType + "}";
    }

    protected ScaleMeasuredBean(Parcel in) {
        data = in.readParcelable(BleScaleData.class.getClassLoader());
        user = in.readParcelable(BleUser.class.getClassLoader());
        scaleProtocolType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
        dest.writeParcelable(user, flags);
        dest.writeInt(scaleProtocolType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel in) {
            return new ScaleMeasuredBean(in);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };
}
