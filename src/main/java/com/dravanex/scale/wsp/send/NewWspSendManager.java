/*
 * Builds byte frames for a Bluetooth scale and hands each one, wrapped in a WspCmd with a target
 * UUID, to the AddWSPCmd given to the constructor. Scale frames for time, user add, update and
 * delete, and weight unit go to the ffa1 UUID and share one layout: a command byte, a byte holding
 * the length of the whole frame, the payload, then a one-byte sum checksum. That checksum comes
 * from listCheckSum or an inline copy of the same loop. Wi-Fi frames go to the ffa3 UUID, and
 * sendWIFIData forwards bytes the caller has already built. No state is kept between calls beyond
 * the shared sender.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.AddWSPCmd;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

public class NewWspSendManager implements WspSend {
    private static final String TAG = "NewWspSendManager";
    /**
     * Sender that every built command is passed to through addWspCmd; it is assigned only in the
     * constructor and shared by all sending methods.
     */
    private AddWSPCmd bleManager;

    public NewWspSendManager(AddWSPCmd addWSPCmd) {
        this.bleManager = addWSPCmd;
    }

    @Override
    public void scaleControl(UserInfo userInfo) {

    }

    @Override
    public void syncTime(Date date) {
        WspCmd cmd = new WspCmd();
        // Time sync is a ten-byte frame: command and length, two year bytes, five single-byte
        // fields for month through second, and the checksum, so the length byte of 10 counts the
        // whole frame including the checksum.
        cmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> bytesList = new ArrayList<>();
        // 取时间
        Calendar calendar = Calendar.getInstance();
        // 设置时间
        calendar.setTime(date);
        // 设置时区 UTC
        calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
        // 年
        int year = calendar.get(Calendar.YEAR);
        // 星期
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (week == 0)
            week = 7;
        // 命令类型
        bytesList.add((byte) 0xA0);
        // 数据长度
        bytesList.add((byte) 10);
        // The year goes low byte first, so a year value of 0x1234 would be sent as 0x34 then 0x12.
        bytesList.add((byte) (year & 255));
        bytesList.add((byte) (year >> 8 & 255));
        // Calendar.MONTH counts from 0, so 1 is added to send January as 1. Because the zone was
        // switched to UTC after setTime, these fields are read in UTC rather than the device's
        // local zone.
        bytesList.add((byte) (calendar.get(Calendar.MONTH) + 1));
        bytesList.add((byte) calendar.get(Calendar.DAY_OF_MONTH));
        bytesList.add((byte) calendar.get(Calendar.HOUR_OF_DAY));
        bytesList.add((byte) calendar.get(Calendar.MINUTE));
        bytesList.add((byte) calendar.get(Calendar.SECOND));
        listCheckSum(bytesList);
        cmd.setData(ConvertUtils.listToBytes(bytesList));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytesList)));
        // Logs epoch milliseconds, which the time zone change above does not affect.
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + calendar.getTime().getTime());

        bleManager.addWspCmd(cmd);
    }

    @Override
    public void registerUser(int key) {

    }

    @Override
    public void syncUserInfo(UserInfo userInfo) {

    }

    @Override
    public void visitUser(int userIndex, int key) {

    }

    @Override
    public void setUserGender(int currentIndex, int sex) {

    }

    @Override
    public void setUserHeight(int currentIndex, int height) {

    }

    @Override
    public void setUserBirthDay(int currentIndex, Date birthDay) {

    }

    @Override
    public void setUserAge(int currentIndex, int age) {

    }

    @Override
    public void setUserAlgorithm(int currentIndex, int algVer, int sportLevel) {

    }

    @Override
    public void deleteUser(int userIndex, int key) {
        // Reuses the twelve-byte 0xA2 user frame with operator 4. Only the user index carries a
        // value; key, gender, age and level are all sent as zero and height as a fixed number.
        List<Byte> bytesList = new ArrayList<>();
        //增加用户：1，删除用户：4，更新用户：2，接待用户：2
        int operator = 0x04;
        //用户标识
        int keyH = 0;
        int keyL = 0;
        //身高
        byte[] height = ConvertUtils.int2Bytes(100 * 16, 2);
        int age = 0;
        int level = 0;
        // 1（女性）， 0（男性）
        int sex = 0;
        WspCmd cmd = new WspCmd();
        cmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");

        // 命令类型
        bytesList.add((byte) 0xA2);
        // 数据长度
        bytesList.add((byte) 12);
        //操作
        bytesList.add((byte) operator);
        //用户编号
        bytesList.add((byte) userIndex);
        //用户标识
        bytesList.add((byte) keyL);
        bytesList.add((byte) keyH);
        //性别
        bytesList.add((byte) sex);
        //身高
        bytesList.add(height[1]);
        bytesList.add(height[0]);
        //年龄
        bytesList.add((byte) age);
        //运动等级
        bytesList.add((byte) level);
        listCheckSum(bytesList);
        cmd.setData(ConvertUtils.listToBytes(bytesList));
        QNLogUtils.logAndWrite(TAG, "deleteUser: " + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytesList)));
        bleManager.addWspCmd(cmd);
    }

    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> visitUsers) {

        // Builds a bitmask of the users to delete, one bit per user index.
        int userMask = 0x00;
        for (VisitUser visitUser : visitUsers) {
            // 用户编号最小是1，所以要减1
            if (visitUser.getUserIndex() > 0) {
                // Index 1 sets bit 0 and index 3 sets bit 2, so users 1 and 3 give 0b101 = 5.
                // Indexes of 0 or below are skipped, and a repeated index sets the same bit again
                // with no change.
                userMask |= 1 << (visitUser.getUserIndex() - 1);
            }
        }
        // The mask is passed as the user index, which deleteUser casts to one byte, so only bits
        // for indexes 1 to 8 reach the frame; an empty list sends a mask of 0.
        deleteUser(userMask, 0x00);
    }

    @Override
    public void deleteUser(ArrayList<VisitUser> visitUsers) {

    }

    @Override
    public void startBleOTA(int version, long size) {

    }

    @Override
    public void readWeightSupport() {

    }

    @Override
    public void readBodySupport() {

    }

    @Override
    public void readWeight() {

    }

    @Override
    public void readBody() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void sendWIFIData(byte[] bytes) {
        WspCmd cmd = new WspCmd();
        cmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        // The bytes are sent as given, with no command byte, length or checksum added here, so the
        // caller must supply a complete frame.
        cmd.setData(bytes);
        QNLogUtils.logAndWrite(TAG, "发送WIFI配置或者服务配置数据命令：" + ConvertUtils.bytesToHexStr(bytes));

        bleManager.addWspCmd(cmd);
    }

    @Override
    public void readWeightUnit() {

    }

    @Override
    public void writeWeightUnit(int unit) {
        WspCmd cmd = new WspCmd();
        cmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> bytesList = new ArrayList<>();
        //写死
        int smartMode = 0;

        bytesList.add((byte) 0xA6);
        bytesList.add((byte) 5);
        // smartMode is always 0, so only the unit byte varies between calls.
        bytesList.add((byte) smartMode);
        bytesList.add((byte) unit);
        // Worked checksum for unit 1: 0xA6 is -90 as a signed byte, and -90 + 5 + 0 + 1 = -84,
        // which the byte cast stores as 0xAC, the same as 166 + 6 modulo 256.
        int checkSum = 0;
        for (int i = 0; i < bytesList.size(); i++) {
            checkSum += bytesList.get(i);
        }
        bytesList.add((byte) checkSum);

        cmd.setData(ConvertUtils.listToBytes(bytesList));
        QNLogUtils.logAndWrite(TAG, "发送设置体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytesList)));
        bleManager.addWspCmd(cmd);
    }

    @Override
    public void queryWifiConnectStatus() {

    }

    @Override
    public void notifyScaleDelayDisconnectTime() {

    }

    @Override
    public void updateScaleMeasureRecord(int userIndex, double weight) {

    }

    @Override
    public void setScaleLocationInfo(String longitude, String latitude) {

    }

    @Override
    public void setScaleUserName(int userIndex, int userNameLength, String userNameString) {

    }

    @Override
    public void setScaleControlIndicate(int controlType, IndicateConfig valueList) {

    }

    @Override
    public void startOTA(int version, long size) {

    }

    @Override
    public void readSN() {

    }

    @Override
    public void startWifiScan() {
        WspCmd cmd = new WspCmd();
        cmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> bytesList = new ArrayList<>();

        bytesList.add((byte) 0x55);
        bytesList.add((byte) 4);
        bytesList.add((byte) 1);
        // The checksum here is always 0x55 + 0x04 + 0x01 = 0x5A, because every byte is fixed.
        int checkSum = 0;
        for (int i = 0; i < bytesList.size(); i++) {
            checkSum += bytesList.get(i);
        }
        bytesList.add((byte) checkSum);

        cmd.setData(ConvertUtils.listToBytes(bytesList));
        QNLogUtils.logAndWrite(TAG, "开启wifi扫描命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytesList)));
        bleManager.addWspCmd(cmd);
    }

    @Override
    public void writeWifiReply(byte packInfo) {
        WspCmd cmd = new WspCmd();
        cmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> bytesList = new ArrayList<>();

        bytesList.add((byte) 0x57);
        bytesList.add((byte) 4);
        // packInfo is echoed back as given, so the checksum that follows is 0x57 + 0x04 +
        // packInfo, kept to its low 8 bits.
        bytesList.add(packInfo);
        int checkSum = 0;
        for (int i = 0; i < bytesList.size(); i++) {
            checkSum += bytesList.get(i);
        }
        bytesList.add((byte) checkSum);

        cmd.setData(ConvertUtils.listToBytes(bytesList));
        QNLogUtils.logAndWrite(TAG, "回复秤端扫描WIFI：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytesList)));
        bleManager.addWspCmd(cmd);
    }

    @Override
    public void writeWifiScanOver() {
        WspCmd cmd = new WspCmd();
        cmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> bytesList = new ArrayList<>();

        bytesList.add((byte) 0x59);
        bytesList.add((byte) 4);
        bytesList.add((byte) 1);
        // Fixed frame, so the checksum is always 0x59 + 0x04 + 0x01 = 0x5E.
        int checkSum = 0;
        for (int i = 0; i < bytesList.size(); i++) {
            checkSum += bytesList.get(i);
        }
        bytesList.add((byte) checkSum);

        cmd.setData(ConvertUtils.listToBytes(bytesList));
        QNLogUtils.logAndWrite(TAG, "回复秤端收到wifi结束扫描：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytesList)));
        bleManager.addWspCmd(cmd);
    }

    @Override
    public void playVoiceBroadcast(int index) {

    }

    @Override
    public void setUserVoiceBroadcast(VoiceBroadcastConfig voiceBroadcastConfig) {

    }

    @Override
    public void readWspDeviceInfo() {

    }

    /** ------------------- 计算校验位 ---------------------*/
    private void listCheckSum(List<Byte> bytesList) {
        // Sums the bytes as signed Java values and keeps the low 8 bits on the cast, which modulo
        // 256 equals the unsigned sum. It appends to the list, so it must run after every payload
        // byte has been added.
        int checkSum = 0;
        for (int i = 0; i < bytesList.size(); i++) {
            checkSum += bytesList.get(i);
        }
        bytesList.add((byte) checkSum);
    }

    /**
     * Builds the same twelve-byte 0xA2 user frame that deleteUser sends, but filled from a
     * BleUser; visitor mode and whether the user already has an index decide the operator, the
     * index and the key.
     */
    public void newSyncUserInfo(BleUser user) {
        int operator = 0x00;
        int index = 0x00;
        int age = user.calcAge();
        int level = user.getAlgorithm();
        // 1（女性）， 0（男性）
        // A gender of 1 is sent as 0 and any other value as 1, following the frame comment above.
        int sex = (user.getGender() == 1 ? 0x00 : 0x01);
        //身高
        byte[] height = ConvertUtils.int2Bytes(user.getHeight() * 10, 2);

        //用户标识
        byte[] userKey = new byte[2];

        // Visitor mode ignores the user's own index and key and sends operator 2 with index 0xAA
        // and fixed key bytes.
        if (user.isVisitorMode()) {
            operator = 0x02;
            index = 0xAA;
            userKey[0] = 0x27;
            userKey[1] = 0x0F;
        } else {
            // An index of 0 or below is sent as operator 1 with index 0, while a positive index is
            // sent as operator 2 with that index; both branches take the key from getUserKey.
            if (user.getUserIndex() <= 0) { // 没有用户编号
                operator = 0x01;
                index = 0x00;
                userKey = ConvertUtils.int2Bytes(user.getUserKey(), 2);
            } else {
                operator = 0x02;
                index = user.getUserIndex();
                userKey = ConvertUtils.int2Bytes(user.getUserKey(), 2);
            }
        }
        WspCmd cmd = new WspCmd();
        cmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> bytesList = new ArrayList<>();
        // 命令类型
        bytesList.add((byte) 0xA2);
        // 数据长度
        bytesList.add((byte) 12);
        //操作
        bytesList.add((byte) operator);
        //用户编号
        bytesList.add((byte) index);
        //用户标识
        bytesList.add(userKey[1]);
        // Key bytes go in the order index 1 then index 0, the same order used for height below, so
        // in visitor mode 0x0F is sent before 0x27.
        bytesList.add(userKey[0]);
        //性别
        bytesList.add((byte) sex);
        //身高
        bytesList.add(height[1]);
        bytesList.add(height[0]);
        //年龄
        bytesList.add((byte) age);
        //运动等级
        bytesList.add((byte) level);
        // Age and level were cast to one byte each, so only their low 8 bits are sent. The
        // checksum is appended last so that it covers all eleven bytes before it.
        listCheckSum(bytesList);
        cmd.setData(ConvertUtils.listToBytes(bytesList));
        QNLogUtils.logAndWrite(TAG, "同步用户信息: " + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytesList)));
        bleManager.addWspCmd(cmd);
    }

}
