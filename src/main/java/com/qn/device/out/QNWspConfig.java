/*
 * Holds the settings handed to a WiFi scale session: WiFi settings, the user to operate on, user
 * indices to delete, OTA settings, several flags, location strings and a BLE key string. Callers
 * fill it through plain setters. It is Parcelable so it can travel inside an Intent or Bundle, and
 * writeToParcel and the Parcel constructor share one fixed field order. Apart from the defaults
 * for deleteUsers, otaUrl and encryption, every field starts as null or false.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * wifi秤配置
 */
public class QNWspConfig implements Parcelable {

  public QNWspConfig() {}

  /**
   * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
   * one place without the other shifts every later value.
   */
  protected QNWspConfig(Parcel in) {
    wifiConfig = in.readParcelable(QNWiFiConfig.class.getClassLoader());
    // readList appends into the existing list, which works because the deleteUsers field
    // initializer has already created an empty ArrayList before this constructor body runs.
    in.readList(deleteUsers, Integer.class.getClassLoader());
    curUser = in.readParcelable(QNUser.class.getClassLoader());
    otaConfig = in.readParcelable(QNBleOTAConfig.class.getClassLoader());
    // Booleans travel as one byte each, 1 for true and 0 for false; any nonzero byte reads back as
    // true.
    isRegist = in.readByte() != 0;
    isChange = in.readByte() != 0;
    otaUrl = in.readString();
    encryption = in.readString();
    isVisitor = in.readByte() != 0;
    longitude = in.readString();
    latitude = in.readString();
    isReadSN = in.readByte() != 0;
    isDelayScreenOff = in.readByte() != 0;
  }

  public static final Creator<QNWspConfig> CREATOR = new Creator<QNWspConfig>() {
    @Override
    public QNWspConfig createFromParcel(Parcel in) {
      return new QNWspConfig(in);
    }

    @Override
    public QNWspConfig[] newArray(int size) {
      return new QNWspConfig[size];
    }
  };

  /**
   * wifi配置
   */
  private QNWiFiConfig wifiConfig;

  public QNWiFiConfig getWifiConfig() {
    return wifiConfig;
  }

  public void setWifiConfig(QNWiFiConfig wifiConfig) {
    this.wifiConfig = wifiConfig;
  }

  /**
   * 设置该秤删除的用户序号
   */
  private List<Integer> deleteUsers = new ArrayList<>();

  /**
   * Returns the live list rather than a copy, so callers can add indices to it directly;
   * setDeleteUsers replaces the whole list.
   */
  public List<Integer> getDeleteUsers() {
    return this.deleteUsers;
  }

  public void setDeleteUsers(List<Integer> deleteUsers) {
    this.deleteUsers = deleteUsers;
  }

  /**
   * 本次要操作的用户
   */
  private QNUser curUser;

  public QNUser getCurUser() {
    return curUser;
  }

  public void setCurUser(QNUser curUser) {
    this.curUser = curUser;
  }

  private boolean isRegist;
  private boolean isChange;

  public boolean isRegist() {
    return isRegist;
  }

  public void setRegist(boolean isRegist) {
    this.isRegist = isRegist;
  }

  public boolean isChange() {
    return isChange;
  }

  public void setChange(boolean isChange) {
    this.isChange = isChange;
  }

  /**
   * 自定义的 OTA 升级地址
   */
  private String otaUrl = "https://ota.scale-vendor.example";

  /**
   * Returns the preset OTA address unless setOtaUrl has replaced it.
   */
  public String getOtaUrl() {
    return this.otaUrl;
  }

  public void setOtaUrl(String otaUrl) {
    this.otaUrl = otaUrl;
  }

  /**
   * 自定义的 BLE ENC 秘钥
   */
  private String encryption = "YOUR_ENCRYPT_KEY";

  /**
   * Returns the preset key string unless setEncryption has replaced it; the value is written to
   * the parcel as an ordinary string.
   */
  public String getEncryption() {
    return encryption;
  }

  public void setEncryption(String encryption) {
    this.encryption = encryption;
  }

  /**
   * 是否为访客模式
   */
  private boolean isVisitor;

  public boolean isVisitor() {
    return isVisitor;
  }

  public void setVisitor(boolean visitor) {
    isVisitor = visitor;
  }

  /**
   * 同步地理位置的经度
   */
  private String longitude;
  /**
   * 地理位置纬度
   */
  private String latitude;

  /**
   * Longitude and latitude are kept as strings, so no numeric format or range is checked here.
   */
  public String getLongitude() {
    return longitude;
  }

  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  public String getLatitude() {
    return latitude;
  }

  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  /**
   * 是否读取蓝牙秤的 SN 码，true 为是，false 为否
   */
  private boolean isReadSN;

  public boolean isReadSN() {
    return isReadSN;
  }

  public void setReadSN(boolean readSN) {
    isReadSN = readSN;
  }

  /**
   * 智能延时熄屏
   */
  private boolean isDelayScreenOff;

  public boolean isDelayScreenOff() {
    return isDelayScreenOff;
  }

  public void setDelayScreenOff(boolean delayScreenOff) {
    isDelayScreenOff = delayScreenOff;
  }

  @Override public String toString() {
    return "QNWspConfig{"
        + "wifiConfig="
        + wifiConfig
        + ", deleteUsers="
        + deleteUsers
        + ", curUser="
        + curUser
        + ", isRegist="
        + isRegist
        + ", isChange="
        + isChange
        + ", otaUrl='"
        + otaUrl
        + '\''
        + ", encryption='"
        + encryption
        + '\''
        + ", isVisitor="
        + isVisitor
        + ", longitude='"
        + longitude
        + '\''
        + ", latitude='"
        + latitude
        + '\''
        + ", isReadSN="
        + isReadSN
        + ", isDelayScreenOff="
        + isDelayScreenOff
        + '}';
  }

  /**
   * No file descriptors are written, so the contents flag is zero.
   */
  @Override public int describeContents() {
    return 0;
  }

  /**
   * The order here defines the parcel layout that the Parcel constructor reads back. otaConfig is
   * written fourth even though its field is declared last.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(wifiConfig, flags);
    dest.writeList(deleteUsers);
    dest.writeParcelable(curUser, flags);
    dest.writeParcelable(otaConfig, flags);
    dest.writeByte((byte) (isRegist ? 1 : 0));
    dest.writeByte((byte) (isChange ? 1 : 0));
    dest.writeString(otaUrl);
    dest.writeString(encryption);
    dest.writeByte((byte) (isVisitor ? 1 : 0));
    dest.writeString(longitude);
    dest.writeString(latitude);
    dest.writeByte((byte) (isReadSN ? 1 : 0));
    dest.writeByte((byte) (isDelayScreenOff ? 1 : 0));
  }

  /**
   * Although it is declared last, this field sits between curUser and the boolean flags in both
   * the read order and the write order.
   */
  private QNBleOTAConfig otaConfig;

  public QNBleOTAConfig getOtaConfig() {
    return otaConfig;
  }

  public void setOtaConfig(QNBleOTAConfig otaConfig) {
    this.otaConfig = otaConfig;
  }
}
