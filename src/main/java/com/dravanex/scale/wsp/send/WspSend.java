/*
 * Declares the commands a WSP scale sender issues: registering, visiting and deleting users by
 * index and secret key, writing profile fields, and syncing time, unit and location. It also
 * covers reading weights, body data and the serial number, WiFi setup and scan frames, OTA starts
 * and voice prompts.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;

import java.util.ArrayList;
import java.util.Date;

/**
 * Commands of the new-protocol sender (NewWspSendManager); a command that protocol lacks has an
 * empty body there.
 */
public interface WspSend {
    void scaleControl(UserInfo userInfo);

    void syncTime(Date date);

    /**
     * CheckStatus bounds the key to 1..9999, and the old-protocol sender writes it as a
     * little-endian 16-bit consent code.
     */
    void registerUser(int key);

    void syncUserInfo(UserInfo userInfo);

    void visitUser(int userIndex, int key);

    void setUserGender(int currentIndex, int sex);

    void setUserHeight(int currentIndex, int height);

    void setUserBirthDay(int currentIndex, Date birthDay);

    void setUserAge(int currentIndex, int age);

    void setUserAlgorithm(int currentIndex, int algVer, int sportLevel);

    void deleteUser(int userIndex, int key);

    /**
     * The old-protocol sender writes one Delete User per listed index, and each one gets its own
     * reply.
     */
    void deleteUserWithDefined(ArrayList<VisitUser> visitUsers);

    void deleteUser(ArrayList<VisitUser> visitUsers);

    void startBleOTA(int version, long size);

    void readWeightSupport();

    void readBodySupport();

    void readWeight();

    void readBody();

    void reset();

    void sendWIFIData(byte[] bytes);

    void readWeightUnit();

    void writeWeightUnit(int unit);

    void queryWifiConnectStatus();

    void notifyScaleDelayDisconnectTime();

    void updateScaleMeasureRecord(int userIndex, double weight);

    void setScaleLocationInfo(String longitude, String latitude);

    void setScaleUserName(int userIndex, int userNameLength, String userNameString);

    void setScaleControlIndicate(int controlType, IndicateConfig valueList);

    void startOTA(int version, long size);

    void readSN();

    void startWifiScan();

    /**
     * The old-protocol sender wraps packInfo in a 0x57 frame, adding the total length and a
     * checksum byte.
     */
    void writeWifiReply(byte packInfo);

    void writeWifiScanOver();

    void playVoiceBroadcast(int index);

    void setUserVoiceBroadcast(VoiceBroadcastConfig voiceBroadcastConfig);

    void readWspDeviceInfo();
}
