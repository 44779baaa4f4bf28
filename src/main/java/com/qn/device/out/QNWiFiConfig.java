package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * The network a WiFi scale joins and the server it reports to. The check methods return true when
 * the value is valid.
 */
public class QNWiFiConfig implements Parcelable {

    private String ssid;
    private String pwd;
    private String serveUrl;

    public QNWiFiConfig() {
    }

    protected QNWiFiConfig(Parcel in) {
        ssid = in.readString();
        pwd = in.readString();
        serveUrl = in.readString();
    }

    public static final Creator<QNWiFiConfig> CREATOR = new Creator<QNWiFiConfig>() {
        @Override
        public QNWiFiConfig createFromParcel(Parcel in) {
            return new QNWiFiConfig(in);
        }

        @Override
        public QNWiFiConfig[] newArray(int size) {
            return new QNWiFiConfig[size];
        }
    };

    /** An SSID is 1 to 32 bytes. */
    public boolean checkSSIDVail() {
        return !TextUtils.isEmpty(ssid) && ssid.getBytes(StandardCharsets.UTF_8).length <= 32;
    }

    /** Open networks have no password; a WPA passphrase or key is at most 64 bytes. */
    public boolean checkPWDVail() {
        return pwd == null || pwd.getBytes(StandardCharsets.UTF_8).length <= 64;
    }

    /** The scale posts its data over HTTP, so the server must be an http or https URL. */
    public boolean checkServerVail() {
        if (TextUtils.isEmpty(serveUrl)) return false;
        String url = serveUrl.trim().toLowerCase();
        return (url.startsWith("http://") && url.length() > 7) || (url.startsWith("https://") && url.length() > 8);
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServeUrl() {
        return serveUrl;
    }

    public void setServeUrl(String serveUrl) {
        this.serveUrl = serveUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(pwd);
        dest.writeString(serveUrl);
    }
}
