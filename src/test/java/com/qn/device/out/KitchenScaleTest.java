/*
 * Exercises the kitchen-scale paths of QNBleApi under Robolectric. One path is a connected
 * Bluetooth LE scale that notifies weight frames and receives config writes. The other is
 * broadcast-only scales heard by ScaleFoodBroadcastService scans, in one-way and two-way forms.
 * Every listener callback becomes a string in heard, so each test compares exact sequences of
 * states, weights and errors, while results collects callback codes. Helpers build frames and
 * advertisement records byte by byte with their checksums and lengths. setUp clears the shared
 * kitchen config, connection and scan before each test registers its listener.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService;
import com.dravanex.scale.utils.MacUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleKitchenDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sdk.internal.core.util.SdkConfig;
import stubs.StandInScale;

@RunWith(RobolectricTestRunner.class)
public class KitchenScaleTest {

    private static final String MAC = "C4:11:22:33:44:66";
    private static final String BROADCAST_MAC = "C4:11:22:33:44:77";
    private static final String BODY_MAC = "C4:11:22:33:44:55";
    /**
     * ffe0, ffe1 and ffe2 expanded onto the Bluetooth base UUID; connectBleScale offers the last
     * two under the first.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    private QNBleApi api;
    /**
     * Each listener event as one string, in arrival order, so tests can compare whole sequences.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        api = TestSupport.readyApi();
        SdkConfig.physiqueSupported = false;
        // The kitchen singletons outlive a test; start from none.
        api.setBleKitchenDeviceConfig(null);
        ScaleFoodietManager.getInstance(app).stopConnect();
        ScaleFoodBroadcastService.stopFoodScan(app);
        api.setKitchenDataListener(new QNBleKitchenDataListener() {
            @Override
            public void onGetBleKitchenWeight(String mac, double weight, boolean peel, boolean negative,
                                              boolean overload, boolean steady, ArrayList<Integer> units) {
                // units is compared through its toString text, such as [0, 2].
                heard.add(weight(mac, weight, peel, negative, overload, steady, units.toString()));
            }

            @Override
            public void onBleKitchenConnectState(String mac, int state) {
                heard.add("state " + state);
            }

            @Override
            public void onBleKitchenError(String mac, int errorCode) {
                heard.add("error " + errorCode);
            }
        });
    }

    private static String weight(String mac, double g, boolean peel, boolean neg, boolean over, boolean steady,
                                 String units) {
        // Expected and heard values use this same text; %s prints the double through its toString,
        // so 1234 tenths shows as 123.4 and -5 as -5.0.
        return String.format("%s %s peel=%b neg=%b over=%b steady=%b %s", mac, g, peel, neg, over, steady, units);
    }

    /** A category-101 scale (payload byte 11 = 0x21), built and connected as an app does. */
    private StandInScale connectBleScale(boolean withWrite) {
        StandInScale scale = new StandInScale(MAC);
        scale.offer(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (withWrite) {
            scale.offer(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        byte[] payload = new byte[12];
        payload[11] = 0x21;
        byte[] record = TestSupport.advertisement(null, new int[]{0xFFE0}, 0xFFFF, payload);
        QNBleKitchenDevice device = api.buildKitchenDevice(scale.device, -60, record, (c, m) -> results.add(c));
        api.connectBleKitchenDevice(device, (c, m) -> results.add(c));
        // Idling lets the connect sequence finish, including any saved-config writes, before the
        // caller sends frames or reads writes.
        TestSupport.idle();
        return scale;
    }

    /** The bytes given, then their checksum (low byte of their sum). */
    private static byte[] withSum(int... values) {
        // One byte longer than the input. The last slot starts at zero and adds each byte,
        // wrapping at 256, so it ends as the low byte of the sum: withSum(0x21, 5, 0, 2) ends with
        // 0x28.
        byte[] frame = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            frame[values.length] += frame[i];
        }
        return frame;
    }

    /** Weight frame: 10 08 type flags weight(0.1 g, 2 bytes) unit-mask checksum. */
    private static byte[] weightFrame(int flags, int tenthsOfGram, int units) {
        // For flags 0x01, 1234 tenths and units 0x05 this gives 10 08 03 01 04 D2 05 F7; the 0x08
        // second byte counts all eight bytes, checksum included.
        return withSum(0x10, 8, 3, flags, tenthsOfGram >> 8, tenthsOfGram, units);
    }

    /** One-way broadcast kitchen scale (123): manufacturer data first, prefix 7A 5F, then the name. */
    private static byte[] oneWayRecord(int flags, int tenthsOfGram) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The leading 13 is the structure length: the 0xFF type byte plus the twelve bytes after
        // it.
        out.writeBytes(TestSupport.bytes(13, 0xFF, 0x7A, 0x5F, 7, 0, 0, 0, 0x12, 0x34, flags,
                tenthsOfGram >> 8, tenthsOfGram, 0x05));
        return named(out);
    }

    /** Two-way broadcast kitchen scale (125): prefix 7A 60 at bytes 7-8, paired phone at 16-18. */
    private static byte[] twoWayRecord(int tenthsOfGram, byte[] pairedPhone) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Opens with a 2, 1, 6 flags structure; the length 21 covers the 0xFF type, the eleven
        // bytes here, three phone bytes and six trailing bytes.
        out.writeBytes(TestSupport.bytes(2, 1, 6, 21, 0xFF, 0xFF, 0xFF, 0x7A, 0x60, 7, 0x01,
                tenthsOfGram >> 8, tenthsOfGram, 0x01, 0, 0));
        out.writeBytes(pairedPhone);
        out.writeBytes(TestSupport.bytes(0, 0, 0, 0x12, 0x34, 0));
        return named(out);
    }

    private static byte[] named(ByteArrayOutputStream out) {
        // 13 is the name structure's length: the 0x09 type byte plus the twelve characters of
        // KitchenScale.
        out.write(13);
        out.write(0x09);
        out.writeBytes("KitchenScale".getBytes());
        return out.toByteArray();
    }

    @Test
    public void bleKitchenScaleReportsEachWeightFrameUntilDisconnected() {
        StandInScale scale = connectBleScale(true);
        // Flags 0x01 comes back as steady only. 0x0E sets peel, negative and overload and clears
        // steady, so 50 tenths is heard as -5.0 g. Unit masks 0x05 and 0x01 are heard as [0, 2]
        // and [0].
        scale.send(SERVICE, NOTIFY, weightFrame(0x01, 1234, 0x05));
        scale.send(SERVICE, NOTIFY, weightFrame(0x0E, 50, 0x01));
        TestSupport.idle();
        api.disconnectDevice(MAC, (c, m) -> results.add(c));
        TestSupport.idleFor(300);
        // Sent after the disconnect, this frame must not be heard, so the last entry stays the
        // state 0 change.
        scale.send(SERVICE, NOTIFY, weightFrame(0x01, 999, 0x01));
        TestSupport.idle();

        assertEquals(List.of("state 2", "state 1", "state 5",
                weight(MAC, 123.4, false, false, false, true, "[0, 2]"),
                weight(MAC, -5.0, true, true, true, false, "[0]")), heard.subList(0, 5));
        assertEquals("state 0", heard.get(heard.size() - 1));
        // Build, connect and disconnect each report code 0.
        assertEquals(List.of(0, 0, 0), results);
        assertTrue("no config saved, nothing written", scale.writesTo(WRITE).isEmpty());

        // The stopped kitchen scale is no longer current: a body scale's disconnect checks its MAC.
        api.setDataListener(new DataEvents());
        byte[] record = TestSupport.advertisement(null, new int[]{0xFFE0}, 0xFFFF, new byte[12]);
        api.connectDevice(api.buildDevice(new StandInScale(BODY_MAC).device, -60, record, (c, m) -> { }),
                null, (c, m) -> { });
        // A MAC matching neither device must be refused with ERROR_ILLEGAL_ARGUMENT. It is the
        // fourth entry in results, after the kitchen scale's three, because the body scale's
        // callbacks discard their codes.
        api.disconnectDevice("00:00:00:00:00:01", (c, m) -> results.add(c));
        TestSupport.idleFor(300);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), (int) results.get(3));
    }

    @Test
    public void savedConfigIsWrittenToTheScaleWhenItIsReady() {
        QNBleKitchenConfig config = new QNBleKitchenConfig();
        // Writes come out in unit, tare, standby order. Each has a 0x2x command, length 5 and the
        // value in byte 3; unit 2 gives 21 05 00 02 28, and tare true is sent as 1.
        config.setUnit(2);
        config.setTare(true);
        config.setStandbyTime(5);
        api.setBleKitchenDeviceConfig(config);
        StandInScale scale = connectBleScale(true);

        List<byte[]> written = scale.writesTo(WRITE);
        assertEquals(3, written.size());
        assertArrayEquals(withSum(0x21, 5, 0, 2), written.get(0));
        assertArrayEquals(withSum(0x20, 5, 0, 1), written.get(1));
        assertArrayEquals(withSum(0x22, 5, 0, 5), written.get(2));
    }

    @Test
    public void kitchenScaleWithoutItsWriteCharacteristicReportsAnError() {
        connectBleScale(false);
        // Without the write characteristic the connection reports GATT_FAILURE through
        // onBleKitchenError; heard's text is the failure message.
        assertTrue(heard.toString(), heard.contains("error " + BluetoothGatt.GATT_FAILURE));
    }

    @Test
    public void broadcastKitchenScaleReachesTheListener() {
        StandInScale scale = new StandInScale(BROADCAST_MAC);
        ScaleFoodBroadcastService.startFoodScan(app, false);
        // The scan starts after a delay, so the looper runs 500 ms before the scale advertises.
        TestSupport.idleFor(500);
        scale.advertise(-50, oneWayRecord(0x01, 1234));
        // 3000 ms spans the silence after the single advertisement, which yields the closing state
        // 0.
        TestSupport.idleFor(3000);

        // 5 at scan start and for each advertisement, 1 on the first weight, 0 after 3 s of silence.
        assertEquals(List.of("state 5", "state 5", "state 1",
                weight(BROADCAST_MAC, 123.4, false, false, false, true, "[0, 2]"), "state 0"), heard);
        ScaleFoodBroadcastService.stopFoodScan(app);

        // Stopped before its delayed start, the scan never starts.
        ScaleFoodBroadcastService.startFoodScan(app, false);
        ScaleFoodBroadcastService.stopFoodScan(app);
        TestSupport.idleFor(500);
        // With no scan callback registered on the shadow scanner, the delayed start never reached
        // the scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void broadcastWeightsStillReachTheListenerAfterABleKitchenScale() {
        connectBleScale(true);
        api.disconnectDevice(MAC, (c, m) -> results.add(c));
        TestSupport.idleFor(300);
        StandInScale scale = new StandInScale(BROADCAST_MAC);
        ScaleFoodBroadcastService.startFoodScan(app, false);
        TestSupport.idleFor(500);
        // Flags 0x09 and 20 tenths are expected as peel and steady at 2.0 g.
        scale.advertise(-50, oneWayRecord(0x09, 20));
        TestSupport.idle();

        assertTrue(heard.toString(), heard.contains(weight(BROADCAST_MAC, 2.0, true, false, false, true, "[0, 2]")));
        ScaleFoodBroadcastService.stopFoodScan(app);
    }

    @Test
    public void twoWayScanSkipsKitchenScalesPairedWithAnotherPhone() {
        // Scales echo the phone's MAC octets 4-6; another phone differs in one of them.
        String[] octets = MacUtils.getMacFromHardware().split(":");
        byte[] thisPhone = new byte[3];
        for (int i = 0; i < 3; i++) {
            // Elements 3 to 5 of the split (the fourth to sixth octets) are parsed as hex into the
            // three bytes a paired scale carries.
            thisPhone[i] = (byte) Integer.parseInt(octets[3 + i], 16);
        }
        byte[] otherPhone = thisPhone.clone();
        // Flipping the low bit of the first byte gives a phone that differs in exactly one octet.
        otherPhone[0] ^= 0x01;
        StandInScale scale = new StandInScale(BROADCAST_MAC);
        ScaleFoodBroadcastService.startFoodScan(app, true);
        TestSupport.idleFor(500);
        // The 300-tenths record names the other phone and the 100-tenths record this phone, so
        // only 10.0 g may be heard.
        scale.advertise(-50, twoWayRecord(300, otherPhone));
        scale.advertise(-50, twoWayRecord(100, thisPhone));
        TestSupport.idle();

        List<String> weights = new ArrayList<>(heard);
        // State changes are dropped so the check covers weights alone.
        weights.removeIf(s -> s.startsWith("state"));
        assertEquals(List.of(weight(BROADCAST_MAC, 10.0, false, false, false, true, "[0]")), weights);
        ScaleFoodBroadcastService.stopFoodScan(app);
    }
}
