/*
 * Holds one user's settings for register, delete and visit requests and passes them between
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same field
 * order and types, since CREATOR rebuilds the object by reading values back in sequence. The two
 * boolean flags feed a bit field that getCtrlValue rebuilds on each call.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * <p>
 * Description:用户注册、删除、访问的实体类
 * </p>
 *
 */
public class UserInfo implements Parcelable {
	// 用户索引
	private int userIndex;
	// 用户key
	private int key;
	// 性别
	private int gender;
	// 身高
	private int height;
	// 日期
	private Date date;
	// 年龄
	private int age;
	// 算法的选择
	private int algorithm;
	// 运动频率
	private int sportLevel;
	// 功能字
	private int ctrlWr;
	// 功能字，bit0：测量体脂，bit1：显示指示灯
	private int ctrlValue;
	// 是否测量体脂
	private boolean isMeasureBodyFat;
	// 是否显示秤端指示灯
	private boolean isShowIndicator;

	public int getUserIndex() {
		return userIndex;
	}

	public void setUserIndex(int userIndex) {
		this.userIndex = userIndex;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}


	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}

	public int getSportLevel() {
		return sportLevel;
	}

	public void setSportLevel(int sportLevel) {
		this.sportLevel = sportLevel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.userIndex);
		dest.writeInt(this.key);
		dest.writeInt(this.gender);
		dest.writeInt(this.height);
		// A null date is written as -1, which the Parcel constructor turns back into null.
		dest.writeLong(this.date != null ? this.date.getTime() : -1);
		dest.writeInt(this.age);
		dest.writeInt(this.algorithm);
		dest.writeInt(this.sportLevel);
		dest.writeInt(this.ctrlWr);
		// This writes the field as it was last computed by getCtrlValue, so it is 0 if that getter
		// has not run yet.
		dest.writeInt(this.ctrlValue);
		// Booleans travel as one byte each, 1 for true and 0 for false; reading treats any nonzero
		// byte as true.
		dest.writeByte(this.isMeasureBodyFat ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isShowIndicator ? (byte) 1 : (byte) 0);
	}

	public UserInfo() {
	}

	protected UserInfo(Parcel in) {
		this.userIndex = in.readInt();
		this.key = in.readInt();
		this.gender = in.readInt();
		this.height = in.readInt();
		long tmpDate = in.readLong();
		this.date = tmpDate == -1 ? null : new Date(tmpDate);
		this.age = in.readInt();
		this.algorithm = in.readInt();
		this.sportLevel = in.readInt();
		this.ctrlWr = in.readInt();
		this.ctrlValue = in.readInt();
		this.isMeasureBodyFat = in.readByte() != 0;
		this.isShowIndicator = in.readByte() != 0;
	}

	/**
	 * Parcel readers use CREATOR to build instances from the protected constructor and to size
	 * arrays.
	 */
	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	public int getCtrlWr() {
		return ctrlWr;
	}

	public void setCtrlWr(int ctrlWr) {
		this.ctrlWr = ctrlWr;
	}

	public int getCtrlValue() {
		// The field is cleared and rebuilt from the flags on each call. Both flags set gives 0x01
		// | 0x02 = 3, and only the indicator set gives 2.
		ctrlValue = 0;
		if (isMeasureBodyFat) {
			ctrlValue |= 0x01;
		}
		if (isShowIndicator) {
			ctrlValue |= 0x02;
		}
		return ctrlValue;
	}


	public boolean isMeasureBodyFat() {
		return isMeasureBodyFat;
	}

	public void setMeasureBodyFat(boolean measureBodyFat) {
		isMeasureBodyFat = measureBodyFat;
	}

	public boolean isShowIndicator() {
		return isShowIndicator;
	}

	public void setShowIndicator(boolean showIndicator) {
		isShowIndicator = showIndicator;
	}
}
