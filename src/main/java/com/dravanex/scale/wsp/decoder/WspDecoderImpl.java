package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Decoder of the old WSP protocol (standard Weight Scale / Body Composition / User Data services).
 * <ul>
 * <li>2a9d Weight Measurement: flags (bit0 imperial, bit1 time stamp, bit2 user id, bit3 BMI and
 * height), weight LE16 (0.005 kg, or 0.01 lb when imperial; 0xFFFF = failed), then the flagged
 * fields: Date Time (year LE16, month, day, h, m, s), user id, BMI LE16 (0.1) and height LE16.</li>
 * <li>2a9c Body Composition Measurement: flags LE16, body fat LE16 (0.1 %), then the flagged fields:
 * bit1 Date Time, bit2 user id, and one LE16 each for bit3 basal metabolism (kJ), bit4 muscle
 * percentage (0.1 %), bit5 muscle mass, bit6 fat-free mass, bit7 soft lean mass, bit8 body water
 * mass, bit9 impedance (0.1 ohm), bit10 weight, bit11 height; bit12 says another packet follows.</li>
 * <li>2a9f User Control Point replies: [0x20, request op, result (1 success, 3 invalid parameter,
 * 4 failed, 5 not authorized), parameter]; a register reply carries the new user index.</li>
 * <li>2a25 Serial Number String (read).</li>
 * <li>ffe1 / fff1 custom replies, framed as the ffe2 requests ([cmd, length, payload, checksum]):
 * B1 location [result, 1 = set]; other replies are only logged.</li>
 * </ul>
 * A weight measurement opens a record; the body composition that follows completes and delivers
 * it. Without one, the record is delivered weight-only {@link #BODY_WAIT_MILLS} ms later. A record
 * whose time stamp is more than a minute older than the connection is a stored record.
 */
public class WspDecoderImpl extends MeasureDecoder implements WspDecoder {
    private static final String TAG = "WspDecoderImpl";
    private static final long BODY_WAIT_MILLS = 3000;
    private static final double LB_TO_KG = 0.01 * 0.45359237;

    private final WspDecoderCallback callback;
    private final long connectTime = System.currentTimeMillis();
    private int userIndex;
    // Time stamp and user id of the frame being decoded (see readStamp).
    private Date stamp;
    private int stampUser;
    private BleScaleData record;
    private int recordUserIndex;
    private boolean recordStored;
    private final Runnable finishTask = this::finishRecord;

    public WspDecoderImpl(BleScale scale, BleUser user, WspDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
    }

    @Override
    public void decode(BluetoothGattCharacteristic characteristic, int userIndex) {
        this.userIndex = userIndex;
        decodeData(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        switch (uuid.toString().substring(4, 8)) {
            case "2a9d":
                onWeightMeasurement(data);
                break;
            case "2a9c":
                onBodyComposition(data);
                break;
            case "2a9f":
                onControlPointReply(data);
                break;
            case "2a25":
                callback.getSNString(new String(data, StandardCharsets.UTF_8).trim());
                break;
            case "ffe1":
            case "fff1":
                onCustomReply(data);
                break;
            default:
                QNLogUtils.logAndWrite(TAG, uuid + " not decoded: " + ConvertUtils.bytesToHexStr(data));
        }
    }

    private void onWeightMeasurement(byte[] d) {
        if (u16(d, 1) == 0xFFFF) {
            return;
        }
        int flags = d[0];
        double weight = mass(u16(d, 1), (flags & 1) != 0);
        int i = readStamp(d, flags, 3);
        // A new weight closes any record still waiting for its body composition.
        finishRecord();
        openRecord(weight);
        if ((flags & 8) != 0) {
            record.setBmi(u16(d, i) * 0.1);
        }
        if (!recordStored) {
            changeMeasureState(6);
            callback.onGetRealTimeWeight(weight, false, 0);
            callback.getStableWeightData(weight);
        }
        mHandler.postDelayed(finishTask, BODY_WAIT_MILLS);
    }

    private void onBodyComposition(byte[] d) {
        int flags = u16(d, 0);
        boolean imperial = (flags & 1) != 0;
        int fat = u16(d, 2);
        int i = readStamp(d, flags, 4);
        // Every field from bit 3 to bit 11 is one LE16.
        int[] field = new int[12];
        for (int bit = 3; bit <= 11; bit++) {
            if ((flags >> bit & 1) != 0) {
                field[bit] = u16(d, i);
                i += 2;
            }
        }
        if (record == null) {
            // No weight measurement came first: the body composition's own weight opens the record.
            if (field[10] == 0) {
                return;
            }
            openRecord(mass(field[10], imperial));
        }
        if (fat != 0xFFFF) {
            record.setBodyfat(fat * 0.1);
        }
        if (field[3] != 0) {
            record.setBmr((int) Math.round(field[3] / 4.184));
        }
        // WSP beans carry muscle and water as kg, like the new protocol.
        if (field[5] != 0) {
            record.setMuscle(mass(field[5], imperial));
        }
        if (field[6] != 0) {
            record.setLbm(mass(field[6], imperial));
        }
        if (field[8] != 0) {
            record.setWater(mass(field[8], imperial));
        }
        if (field[9] != 0) {
            record.setResistance50(field[9] / 10);
        }
        if ((flags & 0x1000) == 0) {
            finishRecord();
        }
    }

    /**
     * Reads the flagged Date Time (bit 1) and user id (bit 2) that both measurements carry from
     * offset i; returns the offset after them.
     */
    private int readStamp(byte[] d, int flags, int i) {
        stamp = (flags & 2) != 0 ? dateTime(d, i) : null;
        i += (flags & 2) != 0 ? 7 : 0;
        stampUser = (flags & 4) != 0 ? d[i++] & 0xFF : userIndex;
        return i;
    }

    private void openRecord(double weight) {
        recordStored = stamp != null && stamp.getTime() < connectTime - 60_000;
        record = buildData(weight, stamp == null ? new Date() : stamp, 0, 0, false);
        recordUserIndex = stampUser;
    }

    /**
     * Delivers the open record: stored records one by one, a live one once per measurement.
     */
    private void finishRecord() {
        mHandler.removeCallbacks(finishTask);
        if (record == null) {
            return;
        }
        // The record's own user index, with what the eight-electrode rebuild reads of the user.
        BleUser user = new BleUser();
        user.setUserIndex(recordUserIndex);
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setBirthday(mUser.getBirthday());
        user.setAthleteType(mUser.getAthleteType());
        ScaleMeasuredBean bean = buildBean(record, user);
        bean.setScaleProtocolType(1);
        record = null;
        if (recordStored) {
            callback.onGetStoreData(Collections.singletonList(bean));
        } else if (mBleState != 9) {
            changeMeasureState(9);
            callback.onGetData(bean);
        }
    }

    private void onControlPointReply(byte[] d) {
        if (d[0] != 0x20) {
            return;
        }
        int result = d[2] & 0xFF;
        boolean ok = result == 1;
        switch (d[1]) {
            case 0x01:
                UserRegisterResult register = new UserRegisterResult();
                register.setSuccess(ok);
                if (ok) {
                    register.setUserIndex(d[3] & 0xFF);
                    mUser.setUserIndex(d[3] & 0xFF);
                    mUser.setNeedSyncUserInfo(true);
                }
                callback.getUserRegisterResult(register);
                // A new user still has to consent before its data is reachable.
                if (ok) {
                    callback.visitUser();
                }
                break;
            case 0x02:
                UserVisitResult visit = new UserVisitResult();
                // 1 success, 4 wrong index (invalid parameter), 5 wrong key (not authorized).
                visit.setVisitResult(result == 3 ? 4 : result);
                callback.getUserVisitResult(visit);
                if (ok && mUser.isNeedSyncUserInfo()) {
                    callback.onNeedSyncUserInfo(mUser);
                }
                callback.readWeightData();
                callback.readBodyData();
                break;
            case 0x05:
                UserDefinedDeleteResult delete = new UserDefinedDeleteResult();
                delete.setDeleteSuccess(ok);
                callback.getUserDefinedDeleteResult(delete);
                break;
            default:
                QNLogUtils.logAndWrite(TAG, "control point reply: " + ConvertUtils.bytesToHexStr(d));
        }
    }

    private void onCustomReply(byte[] d) {
        if ((d[0] & 0xFF) == 0xB1) {
            callback.getScaleLocationResult(d[2] == 1);
        } else {
            QNLogUtils.logAndWrite(TAG, "custom reply: " + ConvertUtils.bytesToHexStr(d));
        }
    }

    private static int u16(byte[] d, int i) {
        return ConvertUtils.bytes2Int(d[i + 1], d[i]);
    }

    private static double mass(int raw, boolean imperial) {
        return WspUtils.decodeWeight(raw, imperial ? LB_TO_KG : WspUtils.transWeightKGRatio(7));
    }

    /** Bluetooth Date Time in local time; year 0 means unknown. */
    private static Date dateTime(byte[] d, int i) {
        int year = u16(d, i);
        if (year == 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, d[i + 2] - 1, d[i + 3], d[i + 4], d[i + 5], d[i + 6]);
        return c.getTime();
    }
}
