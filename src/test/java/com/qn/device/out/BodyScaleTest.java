/*
 * Tests a body scale connected over Bluetooth, end to end: frames it notifies must reach the data
 * listener, and the SDK must write back the right frames. The same file also covers a VA scale's
 * stored records and its user-delete broadcast, a decoder's stable-frame impedance, and the
 * argument checks in connectDevice and buildUser. frame() builds the byte frames both sides
 * exchange. connect() wires a StandInScale, an advertisement, a user and the listener, then clears
 * the recorded states. Each test pushes notifications with scale.send and drains the main looper
 * with TestSupport.idle before it asserts. WspUserDeleteConfig, SdkConfig and QNBleApi.sdkReady
 * are static or singleton state that outlives a single test.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.other.lefu.ble.LefuDecoderCallback;
import com.dravanex.scale.other.lefu.ble.LefuDecoderImpl;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import sdk.internal.core.util.SdkConfig;
import stubs.StandInScale;

@RunWith(RobolectricTestRunner.class)
public class BodyScaleTest {

    private static final String MAC = "C4:11:22:33:44:66";
    /**
     * These are the standard Bluetooth battery service (0x180F) and battery level characteristic
     * (0x2A19), written in full base-UUID form.
     */
    private static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * This goes in the first field of every frame in both directions, and the expected SDK writes
     * below echo it back.
     */
    private static final int TYPE = 0x21;

    private QNBleApi api;
    private final DataEvents data = new DataEvents();
    /**
     * JUnit makes a new instance for each test, so these lists start empty every time; codes keeps
     * each result code the SDK callbacks report, in call order.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Date birthday;

    @Before
    public void setUp() {
        api = TestSupport.readyApi();
        // This is a static flag that persists across tests in the process, so each test sets it to
        // false again.
        SdkConfig.physiqueSupported = false;
        Calendar c = Calendar.getInstance();
        // Going back thirty years and one more day keeps the computed age at 30 whatever today's
        // date is, which matches the 30 in the expected user frame.
        c.add(Calendar.YEAR, -30);
        c.add(Calendar.DAY_OF_MONTH, -1);
        birthday = c.getTime();
    }

    /** A frame as the scales lay them out: command, total length, fields, one-byte sum. */
    private static byte[] frame(int cmd, int... fields) {
        // The length byte counts the command, itself and the sum byte. For example, frame(0x14,
        // TYPE, 1) gives 14 05 21 01 3B, because 0x14+0x05+0x21+0x01 = 0x3B.
        byte[] f = new byte[fields.length + 3];
        f[0] = (byte) cmd;
        f[1] = (byte) f.length;
        // The sum is taken over signed bytes, so fields above 0x7F add as negatives; the low eight
        // bits are the same either way, and they are all the final cast keeps.
        int sum = f[0] + f[1];
        for (int i = 0; i < fields.length; i++) {
            f[2 + i] = (byte) fields[i];
            sum += f[2 + i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** Connects a male user, 170 cm, aged 30, to a scale advertising the service and category byte 11. */
    private StandInScale connect(StandInScale scale, UUID service, UUID read, UUID write, int categoryByte) {
        // Frames from the scale arrive through the notify characteristic, and the SDK's replies go
        // out through the write one.
        scale.offer(service, read, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        scale.offer(service, write, BluetoothGattCharacteristic.PROPERTY_WRITE);
        byte[] payload = new byte[12];
        payload[11] = (byte) categoryByte;
        // For a UUID on the Bluetooth base, such as 0000ffe0-0000-1000-..., the top 32 bits are
        // 0x0000FFE0, which is the 16-bit short form the advertisement lists.
        int service16 = (int) (service.getMostSignificantBits() >>> 32);
        byte[] record = TestSupport.advertisement(null, new int[]{service16}, 0xFFFF, payload);
        // A successful buildDevice reports no code, as DiscoveryTest's build checks show, and type
        // 100 is the connected body-scale type.
        QNBleDevice device = api.buildDevice(scale.device, -60, record, (code, msg) -> codes.add(code));
        assertEquals(100, device.getDeviceType());
        api.setDataListener(data);
        QNUser user = api.buildUser("u1", 170, "male", birthday, (code, msg) -> codes.add(code));
        api.connectDevice(device, user, (code, msg) -> codes.add(code));
        TestSupport.idle();
        // The two zeros come from buildUser and connectDevice, so a failure in either one shows up
        // here as a non-zero code.
        assertEquals(List.of(0, 0), codes);
        // The tests assert only the states raised after connection.
        data.states.clear();
        return scale;
    }

    @Test
    public void bodyScaleMeasurementReachesTheListener() {
        StandInScale scale = new StandInScale(MAC);
        scale.offer(BATTERY, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
        // During connection this readable battery level of 80 is read and passed to onGetElectric.
        scale.setValue(BATTERY, BATTERY_LEVEL, new byte[]{80});
        connect(scale, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, BleConst.UUID_IBT_WRITE, 0);
        assertEquals(80, data.electric);
        // Set again, the listener replaces the one before: each event is heard once.
        api.setDataListener(data);

        UUID s = BleConst.UUID_IBT_SERVICES, r = BleConst.UUID_IBT_READ;
        scale.send(s, r, frame(0x12, TYPE, 0, 0, 0, 0, 0, 0));
        scale.send(s, r, frame(0x14, TYPE, 1));
        // The weight is big-endian in tenths of a kilogram: 0x02C0 = 704 gives 70.4 and 0x02D5 =
        // 725 gives 72.5, and the impedance 0x01F4 = 500.
        scale.send(s, r, frame(0x10, TYPE, 0x02, 0xC0, 0, 0, 0));          // 70.4 kg, moving
        scale.send(s, r, frame(0x10, TYPE, 0x02, 0xD5, 1, 0x01, 0xF4));    // 72.5 kg stable, 500 ohm
        scale.send(s, r, frame(0x10, TYPE, 0x02, 0xD5, 2, 0, 0));          // finished
        scale.send(s, r, frame(0x10, TYPE, 0x02, 0xD5, 2, 0, 0));          // repeated by the scale
        // send only queues notifications; idle drains the looper so decoding and the SDK's writes
        // are done before the asserts.
        TestSupport.idle();

        // Only the moving frame counts as unsteady; the stable 72.5 appears just once, in the
        // result.
        assertEquals(List.of(70.4), data.unsteadyWeights);
        // Five measurement frames raise three state changes, because the repeated finished frame
        // raises no state and no second result.
        assertEquals(List.of(5, 6, 9), data.states);
        assertEquals(1, data.scaleData.size());
        assertEquals(72.5, data.scaleData.get(0).getWeight(), 1e-9);
        assertEquals(500, data.scaleData.get(0).getResistance50());
        // Unit kg, the user (170 cm, 30, male as 0) and the acknowledgements, in order; then the
        // result's body fat and BMI for the scale to show, and the acknowledgement of the repeat.
        byte[][] expected = {frame(0x13, TYPE, 170, 30, 0, 1), frame(0x1F, TYPE, 0x14),
                frame(0x1F, TYPE, 0x10), frame(0x11, TYPE, 170, 30, 0), frame(0x1F, TYPE, 0x10)};
        List<byte[]> writes = scale.writesTo(BleConst.UUID_IBT_WRITE);
        // There are seven writes in all: the five fixed frames above, one 11-byte frame checked
        // only by its first bytes, and the ack of the repeat.
        assertEquals(7, writes.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals("write " + i, expected[i], writes.get(i));
        }
        // Only the command, the length 11, TYPE and 0x10 are compared; the other bytes of this
        // frame are not pinned down by the test.
        assertArrayEquals(new byte[]{0x1F, 11, TYPE, 0x10}, Arrays.copyOf(writes.get(5), 4));
        assertArrayEquals(frame(0x1F, TYPE, 0x10), writes.get(6));
    }

    @Test
    public void vaScaleMeasurementAndStoredDataReachTheListener() {
        // Category byte 0x60 makes this a VA body scale, as DiscoveryTest's describe checks show,
        // reached through the _1 service and characteristics.
        StandInScale scale = connect(new StandInScale(MAC), BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1,
                BleConst.UUID_IBT_WRITE_1, 0x60);
        UUID s = BleConst.UUID_IBT_SERVICES_1, r = BleConst.UUID_IBT_READ_1;
        // This frame is kept so it can be resent below; its weight 0x02D5 = 725 comes after two
        // leading fields.
        byte[] last = frame(0x10, TYPE, 0, 2, 0x02, 0xD5, 0x01, 0xF4, 0x01, 0xF4, 0, 0, 0);
        scale.send(s, r, frame(0x12, TYPE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        scale.send(s, r, frame(0x10, TYPE, 0, 0, 0x02, 0xD5));
        scale.send(s, r, last);
        // Two stored records: one from a day ago (seconds since 2000-01-01 UTC+8, least significant
        // first) with 23.5 % body fat, then the last of the batch, dated 2000 and so discarded.
        long t = System.currentTimeMillis() / 1000 - 946656000L - 86400;
        // The record weight 0x02A8 = 680 gives 68.0 kg, and the last field 0xEB = 235 gives 23.5 %
        // body fat.
        scale.send(s, r, frame(0x23, TYPE, 2, 1, 1, (int) t, (int) (t >> 8), (int) (t >> 16), (int) (t >> 24),
                0x02, 0xA8, 0, 0, 0, 0, 0, 0xEB));
        // Time bytes 1,0,0,0 date this record one second after the epoch, so only the first record
        // reaches stored.
        scale.send(s, r, frame(0x23, TYPE, 2, 2, 2, 1, 0, 0, 0, 0x02, 0xA8, 0, 0, 0, 0, 0, 0));
        TestSupport.idle();

        assertEquals(0x13, scale.writesTo(BleConst.UUID_IBT_WRITE_1).get(0)[0]);
        // The short frame with the weight right after two zero fields is the only unsteady weight,
        // and the state list this time is 6 and 9 only.
        assertEquals(List.of(72.5), data.unsteadyWeights);
        assertEquals(List.of(6, 9), data.states);
        assertEquals(1, data.scaleData.size());
        assertEquals(72.5, data.scaleData.get(0).getWeight(), 1e-9);
        assertEquals(1, data.stored.size());
        assertEquals(68.0, data.stored.get(0).getWeight(), 1e-9);
        assertEquals(23.5, data.stored.get(0).generateScaleData().getItemValue(QNScaleData.TYPE_BODYFAT), 1e-9);

        // The scale repeats its final frame until acknowledged: the second acknowledgement waits
        // until the first write has completed.
        int written = scale.writeCount();
        scale.send(s, r, last);
        scale.send(s, r, last);
        // Two looper tasks let the first ack go out but not the second, which waits for the first
        // write to complete.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(written + 1, scale.writeCount());
        TestSupport.idle();
        assertEquals(written + 2, scale.writeCount());
    }

    @Test
    public void vaUserDeleteReachesReceiversWithTheUserOnlyWhenTheScaleConfirmsIt() {
        VisitUser pending = new VisitUser();
        // WspUserDeleteConfig is a singleton; its pending list gets one user at index 2, and that
        // delete is sent once the scale reports that its time is synced.
        pending.setUserIndex(2);
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>(List.of(pending)));
        List<String> deleted = new ArrayList<>();
        // The receiver stores the user-id extra of each matching local broadcast.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { deleted.add(i.getStringExtra("com.dravanex.scale.constant.EXTRA_USER_ID")); }
        }, new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA"));
        // Another MAC: the VA service, a process-wide singleton, may still hold a link to MAC.
        StandInScale scale = connect(new StandInScale("C4:11:22:33:44:67"), BleConst.UUID_IBT_SERVICES_1,
                BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1, 0x60);
        UUID s = BleConst.UUID_IBT_SERVICES_1, r = BleConst.UUID_IBT_READ_1;
        scale.send(s, r, frame(0x21, TYPE, 1));        // time synced: the pending delete goes out
        scale.send(s, r, frame(0xA1, 4, 0, 0));        // delete refused
        scale.send(s, r, frame(0xA1, 4, 0, 1));        // delete done
        TestSupport.idle();

        // The delete frame starts with A0, then length 12, then 4, then the pending user's index
        // 2.
        assertArrayEquals(new byte[]{(byte) 0xA0, 12, 4, 2}, Arrays.copyOf(scale.writesTo(BleConst.UUID_IBT_WRITE_1).get(0), 4));
        // Two replies arrived but only one id is recorded: the refused reply broadcasts nothing,
        // and the confirmed one carries u1, the connected user's id.
        assertEquals(List.of("u1"), deleted);
        // The confirmed delete also raises exactly one scale event.
        assertEquals(List.of(8), data.events);
    }

    @Test
    public void lefuStableFrameCarriesTheImpedanceTheScaleMeasured() {
        List<ScaleMeasuredBean> results = new ArrayList<>();
        // The proxy records only onGetData results and returns null from every method.
        LefuDecoderCallback callback = TestSupport.callback(LefuDecoderCallback.class, (proxy, method, args) -> {
            if (method.getName().equals("onGetData")) results.add((ScaleMeasuredBean) args[0]);
            return null;
        });
        // 0xCF frame: 72.00 kg in bytes 3-4, impedance 600 in bytes 5-7, byte 9 = 0 for stable.
        new LefuDecoderImpl(new BleScale(), new BleUser(), callback).decode(null,
                TestSupport.bytes(0xCF, 0, 0, 0x20, 0x1C, 0x58, 0x02, 0, 0, 0, 0));
        // Weight bytes 0x20,0x1C read little-endian give 0x1C20 = 7200 hundredths, so 72.00 kg;
        // impedance bytes 0x58,0x02,0x00 give 0x000258 = 600.
        assertEquals(72.0, results.get(0).getData().getWeight(), 1e-9);
        assertEquals(600, results.get(0).getData().getResistance50());
    }

    @Test
    public void connectDeviceRefusesWhatItCannotMeasure() {
        // This device is built from a MAC and a mode id alone, without an advertisement.
        QNBleDevice device = api.buildFlutterDevice(MAC, "0000");
        QNResultCallback cb = (c, m) -> codes.add(c);
        // No data listener is set yet, so the first code is ERROR_MISS_DATA_LISTENER even with a
        // null user, because that check comes before the user checks.
        api.connectDevice(device, null, cb);
        api.setDataListener(data);
        // Users that buildUser would refuse, made directly.
        api.connectDevice(device, new QNUser().create("u1", 170, "x", birthday, 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, 0, 0, null), cb);
        api.connectDevice(device, new QNUser().create("u1", 170, "male", birthday, 0, UserShape.SHAPE_SLIM,
                UserGoal.GOAL_LOSE_FAT, 0, 0, 0, null), cb);
        // Each refused connect reports exactly one code, in the order the calls were made.
        assertEquals(List.of(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), CheckStatus.ERROR_USER_GENDER.getCode(),
                CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE.getCode()), codes);
    }

    @Test
    public void buildUserChecksEachArgument() {
        QNResultCallback cb = (c, m) -> codes.add(c);
        // A birthday one day in the future must be refused.
        Date future = new Date(System.currentTimeMillis() + 86400000L);
        UserShape none = UserShape.SHAPE_NONE;
        UserGoal noGoal = UserGoal.GOAL_NONE;
        // Each rejected call returns null and adds one code, so the list asserted at the end lines
        // up one-to-one with these calls.
        assertNull(api.buildUser("u1", 170, "other", birthday, cb));
        assertNull(api.buildUser("u1", 170, "male", future, 0, none, noGoal, cb));
        // Athlete type 2 is refused, while 1 is accepted in the successful call below.
        assertNull(api.buildUser("u1", 170, "male", birthday, 2, cb));
        assertNull(api.buildUser("u1", 170, "male", birthday, UserShape.SHAPE_SLIM, UserGoal.GOAL_LOSE_FAT, cb));
        // -1 in any of the three numeric arguments after the goal gives ERROR_ILLEGAL_ARGUMENT.
        assertNull(api.buildUser("u1", 170, "male", birthday, 0, none, noGoal, -1, cb));
        assertNull(api.buildUser("u1", 170, "male", birthday, 0, none, noGoal, 0, -1, 0, cb));
        assertNull(api.buildUser("u1", 170, "male", birthday, 0, none, noGoal, 0, 0, -1, cb));
        assertNull(api.buildUser(null, 170, "male", birthday, cb));
        // A successful build returns the user and also reports OK through the callback.
        assertNotNull(api.buildUser("u1", 170, "female", birthday, 1, UserShape.SHAPE_STRONG,
                UserGoal.GOAL_GAIN_MUSCLE, 0.5, 3, 1234, null, cb));
        // sdkReady is static; once it is cleared, even valid arguments are refused with
        // ERROR_NOT_INIT_SDK.
        QNBleApi.sdkReady = false;
        assertNull(api.buildUser("u1", 170, "male", birthday, cb));

        assertEquals(List.of(CheckStatus.ERROR_USER_GENDER.getCode(), CheckStatus.ERROR_USER_BIRTHDAY.getCode(),
                CheckStatus.ERROR_USER_ATHLETE_TYPE.getCode(), CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_USER_ID_EMPTY.getCode(),
                CheckStatus.OK.getCode(), CheckStatus.ERROR_NOT_INIT_SDK.getCode()), codes);
    }
}
