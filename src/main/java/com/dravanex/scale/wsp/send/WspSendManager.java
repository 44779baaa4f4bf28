package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.AddWSPCmd;
import com.dravanex.scale.wsp.model.send.VisitUser;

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
 * a degree]; B2 delayed screen-off [1]; B6 read device info [1]; B8 factory reset [1]. WiFi frames go
 * to fff2 (which is ffe2 again when the scale has the ffe0 service) with the new protocol's layouts.
 * <p>
 * Reads and indication switches carry an empty array; the BLE manager keeps its queue busy until
 * the operation completes.
 */
public class WspSendManager {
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

    public void registerUser(int key) {
        send("2a9f", new byte[]{0x01, (byte) key, (byte) (key >> 8)}, -1);
    }

    /**
     * Gender, height, birthday, age and algorithm in that order; the algorithm write is the last and
     * makes the BLE manager report the sync as complete. Gender follows BleUser (1 male).
     */
    public void syncUserInfo(BleUser user) {
        int index = user.getUserIndex();
        send("2a8c", new byte[]{(byte) (user.getGender() == 1 ? 0 : 1)}, index);
        int height = user.getHeight();
        send("2a8e", new byte[]{(byte) height, (byte) (height >> 8)}, index);
        Calendar c = Calendar.getInstance();
        c.setTime(user.getBirthday());
        int year = c.get(Calendar.YEAR);
        send("2a85", new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH)}, index);
        send("2a80", new byte[]{(byte) user.calcAge()}, index);
        send("2aff", new byte[]{(byte) user.getAlgorithm(), (byte) user.getAthleteType()}, index);
    }

    public void visitUser(int userIndex, int key) {
        send("2a9f", new byte[]{0x02, (byte) userIndex, (byte) key, (byte) (key >> 8)}, userIndex);
    }

    /** One User Data "Delete User" per listed place (it names the place only); each gets its own reply. */
    public void deleteUserWithDefined(ArrayList<VisitUser> visitUsers) {
        for (VisitUser user : visitUsers) {
            send("2a9f", new byte[]{0x05, (byte) user.getUserIndex()}, -1);
        }
    }

    /** Turns on weight-measurement indications. */
    public void readWeight() {
        send("2a9d", NO_DATA, -1);
    }

    /** Turns on body-composition indications. */
    public void readBody() {
        send("2a9c", NO_DATA, -1);
    }

    public void reset() {
        custom(0xB8, 1);
    }

    public void sendWIFIData(byte[] bytes) {
        send("fff2", bytes, -1);
    }

    public void writeWeightUnit(int unit) {
        custom(0xA6, 0, unit);
    }

    public void notifyScaleDelayDisconnectTime() {
        custom(0xB2, 1);
    }

    /** Coordinates are decimal degrees ("-122.4194"). */
    public void setScaleLocationInfo(String longitude, String latitude) {
        int lon = (int) Math.round(Double.parseDouble(longitude) * 1e6);
        int lat = (int) Math.round(Double.parseDouble(latitude) * 1e6);
        custom(0xB0, lon, lon >> 8, lon >> 16, lon >> 24, lat, lat >> 8, lat >> 16, lat >> 24);
    }

    /** Device Information "Serial Number String". */
    public void readSN() {
        send("2a25", NO_DATA, -1);
    }

    public void writeWifiReply(byte packInfo) {
        sendWIFIData(frame(0x57, packInfo));
    }

    public void writeWifiScanOver() {
        sendWIFIData(frame(0x59, 1));
    }

    public void readWspDeviceInfo() {
        custom(0xB6, 1);
    }
}
