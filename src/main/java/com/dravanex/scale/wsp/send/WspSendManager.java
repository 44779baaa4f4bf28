package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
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

/**
 * Sender of the old WSP protocol, whose scales expose the standard Weight Scale (181d), Body
 * Composition (181b), User Data (181c) and Current Time (1805) services plus a custom ffe1/ffe2 pair.
 * <p>
 * Standard writes follow the Bluetooth specifications: Current Time 2a2b; User Control Point 2a9f
 * (01 register [consent code LE16], 02 consent [user index, consent code LE16], 05 delete user
 * [user index]); Gender 2a8c (0 male, 1 female); Height 2a8e (cm, LE16); Date of Birth 2a85 (year
 * LE16, month, day); Age 2a80. 2aff is the vendor's algorithm characteristic: [algorithm, sport level].
 * <p>
 * Custom frames go to ffe2 as [cmd, total length, payload..., checksum], the checksum being the low
 * byte of the sum of the bytes before it (the same framing as the new protocol):
 * A6 unit [smart mode 0, unit]; B0 location [longitude int32 LE, latitude int32 LE, in millionths of
 * a degree]; B2 delayed screen-off [1]; B4 scale control [written bits, values: bit0 measure body fat,
 * bit1 indicator]; B6 read device info [1]; B8 factory reset [1]. WiFi frames go to fff2 (which is
 * ffe2 again when the scale has the ffe0 service) with the new protocol's WiFi layouts.
 * <p>
 * Reads and indication switches carry an empty array rather than null, so that the BLE manager marks
 * its queue busy until the operation completes.
 */
public class WspSendManager implements WspSend {
    private static final String TAG = "WspSendManager";
    private static final byte[] NO_DATA = new byte[0];
    private final AddWSPCmd bleManager;

    public WspSendManager(AddWSPCmd addWSPCmd) {
        this.bleManager = addWSPCmd;
    }

    private void send(String uuid16, byte[] data, int userIndex) {
        WspCmd cmd = new WspCmd();
        cmd.setUuid("0000" + uuid16 + "-0000-1000-8000-00805f9b34fb");
        cmd.setData(data);
        cmd.setUserIndex(userIndex);
        QNLogUtils.logAndWrite(TAG, uuid16 + " <- " + ConvertUtils.bytesToHexStr(data));
        bleManager.addWspCmd(cmd);
    }

    /** [cmd, length, payload..., checksum]; each payload int is sent as one byte. */
    private static byte[] frame(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) cmd;
        frame[1] = (byte) frame.length;
        int sum = cmd + frame.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
            sum += payload[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private void custom(int cmd, int... payload) {
        send("ffe2", frame(cmd, payload), -1);
    }

    @Override
    public void scaleControl(UserInfo userInfo) {
        custom(0xB4, userInfo.getCtrlWr(), userInfo.getCtrlValue());
    }

    @Override
    public void syncTime(Date date) {
        // Current Time: Date Time (local), day of week 1 = Monday .. 7 = Sunday, fractions, adjust reason.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        send("2a2b", new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) dayOfWeek, 0, 0}, -1);
    }

    @Override
    public void registerUser(int key) {
        send("2a9f", new byte[]{0x01, (byte) key, (byte) (key >> 8)}, -1);
    }

    /**
     * Gender, height, birthday, age and algorithm in that order; the algorithm write is the last and
     * makes the BLE manager report the sync as complete. Gender follows BleUser (1 male).
     */
    @Override
    public void syncUserInfo(UserInfo userInfo) {
        int index = userInfo.getUserIndex();
        setUserGender(index, userInfo.getGender());
        setUserHeight(index, userInfo.getHeight());
        if (userInfo.getDate() != null) {
            setUserBirthDay(index, userInfo.getDate());
        }
        setUserAge(index, userInfo.getAge());
        setUserAlgorithm(index, userInfo.getAlgorithm(), userInfo.getSportLevel());
    }

    @Override
    public void visitUser(int userIndex, int key) {
        send("2a9f", new byte[]{0x02, (byte) userIndex, (byte) key, (byte) (key >> 8)}, userIndex);
    }

    @Override
    public void setUserGender(int currentIndex, int sex) {
        send("2a8c", new byte[]{(byte) (sex == 1 ? 0 : 1)}, currentIndex);
    }

    @Override
    public void setUserHeight(int currentIndex, int height) {
        send("2a8e", new byte[]{(byte) height, (byte) (height >> 8)}, currentIndex);
    }

    @Override
    public void setUserBirthDay(int currentIndex, Date birthDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(birthDay);
        int year = c.get(Calendar.YEAR);
        send("2a85", new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH)}, currentIndex);
    }

    @Override
    public void setUserAge(int currentIndex, int age) {
        send("2a80", new byte[]{(byte) age}, currentIndex);
    }

    @Override
    public void setUserAlgorithm(int currentIndex, int algVer, int sportLevel) {
        send("2aff", new byte[]{(byte) algVer, (byte) sportLevel}, currentIndex);
    }

    /** User Data Service "Delete User(s)": it names the place only, so the key is not sent. */
    @Override
    public void deleteUser(int userIndex, int key) {
        send("2a9f", new byte[]{0x05, (byte) userIndex}, -1);
    }

    /** One delete per listed user; each gets its own reply. */
    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> visitUsers) {
        for (VisitUser user : visitUsers) {
            deleteUser(user.getUserIndex(), 0);
        }
    }

    @Override
    public void deleteUser(ArrayList<VisitUser> visitUsers) {
        deleteUserWithDefined(visitUsers);
    }

    /** No gate frame: the OTA service's own start command opens the upgrade. */
    @Override
    public void startBleOTA(int version, long size) {
    }

    @Override
    public void readWeightSupport() {
        send("2a9e", NO_DATA, -1);
    }

    @Override
    public void readBodySupport() {
        send("2a9b", NO_DATA, -1);
    }

    /** Turns on weight-measurement indications. */
    @Override
    public void readWeight() {
        send("2a9d", NO_DATA, -1);
    }

    /** Turns on body-composition indications. */
    @Override
    public void readBody() {
        send("2a9c", NO_DATA, -1);
    }

    @Override
    public void reset() {
        custom(0xB8, 1);
    }

    @Override
    public void sendWIFIData(byte[] bytes) {
        send("fff2", bytes, -1);
    }

    /** The scale reports its unit in every weight measurement. */
    @Override
    public void readWeightUnit() {
    }

    @Override
    public void writeWeightUnit(int unit) {
        custom(0xA6, 0, unit);
    }

    @Override
    public void queryWifiConnectStatus() {
    }

    @Override
    public void notifyScaleDelayDisconnectTime() {
        custom(0xB2, 1);
    }

    @Override
    public void updateScaleMeasureRecord(int userIndex, double weight) {
    }

    /** Coordinates are decimal degrees ("-122.4194"); an unparsable pair sends nothing. */
    @Override
    public void setScaleLocationInfo(String longitude, String latitude) {
        int lon;
        int lat;
        try {
            lon = (int) Math.round(Double.parseDouble(longitude) * 1e6);
            lat = (int) Math.round(Double.parseDouble(latitude) * 1e6);
        } catch (RuntimeException e) {
            QNLogUtils.logAndWrite(TAG, "location not sent, bad coordinates: " + longitude + "," + latitude);
            return;
        }
        custom(0xB0, lon, lon >> 8, lon >> 16, lon >> 24, lat, lat >> 8, lat >> 16, lat >> 24);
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

    /** Device Information "Serial Number String". */
    @Override
    public void readSN() {
        send("2a25", NO_DATA, -1);
    }

    @Override
    public void startWifiScan() {
        sendWIFIData(frame(0x55, 1));
    }

    @Override
    public void writeWifiReply(byte packInfo) {
        sendWIFIData(frame(0x57, packInfo));
    }

    @Override
    public void writeWifiScanOver() {
        sendWIFIData(frame(0x59, 1));
    }

    @Override
    public void playVoiceBroadcast(int index) {
    }

    @Override
    public void setUserVoiceBroadcast(VoiceBroadcastConfig voiceBroadcastConfig) {
    }

    @Override
    public void readWspDeviceInfo() {
        custom(0xB6, 1);
    }
}
