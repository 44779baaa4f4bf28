/*
 * Tests discovery and device building. A scan must pass each advertisement to the discovery
 * listener until it is stopped or fails. buildDevice, buildBroadcastDevice and buildKitchenDevice
 * must map advertisement bytes to types and flags, and ScanRecord must parse records correctly.
 * Helpers build raw records for body, broadcast, kitchen and one-to-one scales, and describe()
 * turns a built device into one string so each category is checked in a single assertion. The
 * shared listener logs each callback as a string in heard, and results collects result codes.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandInScale;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private QNBleApi api;
    private final List<String> heard = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();

    /**
     * Each callback adds one string, so one list assertion checks both the order and the content
     * of what the scan delivered.
     */
    private final QNBleDeviceDiscoveryListener listener = new QNBleDeviceDiscoveryListener() {
        @Override public void onStartScan() { heard.add("start"); }
        @Override public void onDeviceDiscover(QNBleDevice d) { heard.add("scale " + d.getMac() + " " + d.getDeviceType()); }
        @Override public void onBroadcastDeviceDiscover(QNBleBroadcastDevice d) { heard.add("broadcast " + d.getMac()); }
        @Override public void onKitchenDeviceDiscover(QNBleKitchenDevice d) { heard.add("kitchen " + d.getMac() + " " + d.isBluetooth()); }
        @Override public void onStopScan() { heard.add("stop"); }
        @Override public void onScanFail(int code) { heard.add("fail " + code); }
    };

    @Before
    public void setUp() {
        api = TestSupport.readyApi();
    }

    /** A body scale: service ffe0, company ffff, byte 11 of the payload picks the category. */
    private static byte[] bodyScale(int categoryByte) {
        // Index 11 is the last byte; this is the category byte that buildDevice reads to pick a
        // type and flags.
        byte[] payload = new byte[12];
        payload[11] = (byte) categoryByte;
        return TestSupport.advertisement(null, new int[]{0xFFE0}, 0xFFFF, payload);
    }

    /** A broadcast scale: flags, name QN-S3, then company ffff; bit 7 of raw byte 20 marks the variant. */
    private static byte[] broadcastScale(boolean variant) {
        byte[] payload = new byte[18];
        // Only bit 7 matters here; it is the bit describe reports as variant.
        payload[6] = (byte) (variant ? 0x80 : 0);
        // Payload bytes 13 and 14 come back as mode id "0201", low byte last, as
        // buildBroadcastDevice's check shows.
        payload[13] = 0x01;
        payload[14] = 0x02;
        return TestSupport.advertisement("QN-S3", null, 0xFFFF, payload);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads with zeros up to the full length, and the second array then overwrites that
        // tail.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private QNBleDevice build(byte[] record) {
        // Every build uses the same address, so only the record decides the outcome.
        return api.buildDevice(new StandInScale("C4:00:00:00:00:05").device, -55, record, (code, msg) -> results.add(code));
    }

    /** Type and the flags connectDevice branches on. */
    private static String describe(QNBleDevice d) {
        // Each flag adds a word only when it is set, so "100 alg1" means no flags and default
        // algorithm 1.
        return d.getDeviceType() + (d.isBroadcastVariant() ? " variant" : "") + (d.getOneToOne() ? " oneToOne" : "")
                + (d.isNewWspProtocol() ? " newWsp" : "") + (d.supportsBow() ? " bow" : "")
                + (d.isSupportEightElectrodes() ? " wspEight" : "") + (d.isSupportReadDeviceInfo() ? " info" : "")
                + (d.isSupportOTA() ? " ota" : "") + (d.isCP30A() ? " cp30A" : "") + (d.isSupportWifi() ? " wifi" : "")
                + (d.isBleEightElectro() ? " bleEight" : "") + (d.isVA() ? " va" : "") + " alg" + d.getDefaultAlgorithm();
    }

    /** A broadcast kitchen scale: raw bytes 2-3 are 7A 5F, then its name. */
    private static byte[] kitchenScale() {
        // A length of 15 covers the type byte 0xFF and 14 more bytes, starting with 7A 5F.
        byte[] head = TestSupport.bytes(15, 0xFF, 0x7A, 0x5F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // A length of 13 covers the name type 0x09 plus the 12 letters of KitchenScale.
        byte[] name = TestSupport.bytes(13, 0x09, 'K', 'i', 't', 'c', 'h', 'e', 'n', 'S', 'c', 'a', 'l', 'e');
        return concat(head, name);
    }

    @Test
    public void scanHearsScalesAsTheirTypesThenStops() {
        api.setBleDeviceDiscoveryListener(listener);
        // A start callback that succeeds adds OK here and onStartScan to heard.
        api.startBleDeviceDiscovery((code, msg) -> results.add(code));
        TestSupport.idle();
        StandInScale body = new StandInScale("C4:00:00:00:00:01");
        body.advertise(-50, bodyScale(0));
        // The kitchen record is reported through onKitchenDeviceDiscover, with isBluetooth false.
        new StandInScale("C4:00:00:00:00:02").advertise(-60, kitchenScale());
        // Every advertisement is passed on, not only a new address: broadcast scales send each weight anew.
        body.advertise(-50, bodyScale(0));
        TestSupport.idle();
        api.stopBleDeviceDiscovery((code, msg) -> results.add(code));
        // Idling after the stop lets the stop callback and the scan shutdown finish before the
        // late advertisement.
        TestSupport.idle();
        // The hardware scan is stopped too: a later advertisement reaches no one.
        body.advertise(-50, bodyScale(0));
        TestSupport.idle();
        assertEquals(List.of("start", "scale C4:00:00:00:00:01 100", "kitchen C4:00:00:00:00:02 false",
                "scale C4:00:00:00:00:01 100", "stop"), heard);
        // The two OKs come from the start call and the stop call.
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), results);
    }

    @Test
    public void systemScanFailureReachesTheListener() {
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery((code, msg) -> results.add(code));
        TestSupport.idle();
        // The system fails the running scan; what still arrives afterwards is dropped.
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        TestSupport.idle();
        new StandInScale("C4:00:00:00:00:01").advertise(-50, bodyScale(0));
        TestSupport.idle();
        // The listener gets code 103 for the platform's internal-error failure, and no scale is
        // heard afterwards.
        assertEquals(List.of("start", "fail 103"), heard);
    }

    @Test
    public void startWithoutListenerReportsMissingListener() {
        api.startBleDeviceDiscovery((code, msg) -> results.add(code));
        // With no discovery listener set, the start call reports only this code and no scan is
        // recorded.
        assertEquals(List.of(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode()), results);
    }

    @Test
    public void buildDeviceMapsEachCategoryToTheTypeAndFlagsConnectDeviceUsesOrRefusesIt() {
        byte[] wsp = new byte[19];
        wsp[7] = 1;       // OTA
        wsp[8] = 0x18;    // bow, eight electrodes
        wsp[18] = 0x04;   // device info readable
        // 0x1B = 27 bytes follow: the type 0xFF, company FF FF, the AA BB mark and 22 zero bytes;
        // the 4-byte name record QS1 comes after them.
        byte[] qs1 = concat(concat(TestSupport.bytes(2, 1, 6, 0x1B, 0xFF, 0xFF, 0xFF, 0xAA, 0xBB), new byte[22]),
                TestSupport.bytes(4, 9, 'Q', 'S', '1'));
        // Category 0 gives a plain body scale, while 0x30, 0x50 and 0x60 add wifi, bleEight with
        // algorithm 7, and va.
        assertEquals("100 alg1", describe(build(bodyScale(0))));
        assertEquals("100 wifi alg1", describe(build(bodyScale(0x30))));
        assertEquals("100 bleEight alg7", describe(build(bodyScale(0x50))));
        assertEquals("100 va alg1", describe(build(bodyScale(0x60))));
        assertEquals("120 alg1", describe(build(broadcastScale(false))));
        assertEquals("120 variant alg1", describe(build(broadcastScale(true))));
        assertEquals("124 oneToOne alg1", describe(build(qs1)));
        // Service 0x181D gives type 140, and the flags come from payload bytes 7, 8 and 18 as set
        // above.
        assertEquals("140 bow wspEight info ota wifi alg7", describe(build(TestSupport.advertisement(null, new int[]{0x181D}, 0xFFFF, wsp))));
        // Service 0xFFA0 also gives 140, but marked newWsp and with no flags read from the
        // all-zero payload.
        assertEquals("140 newWsp wifi alg1", describe(build(TestSupport.advertisement(null, new int[]{0xFFA0}, 0xFFFF, new byte[15]))));
        assertEquals("160 alg1", describe(build(TestSupport.advertisement("QN-HS", null, 0xFFFF, new byte[12]))));
        // The QN-HS name gives type 160, and QN-HS2 additionally sets cp30A.
        assertEquals("160 cp30A alg1", describe(build(TestSupport.advertisement("QN-HS2", null, 0xFFFF, new byte[12]))));
        // A record that is no scale is refused, and so is a BLE kitchen scale, which is no body scale.
        assertNull(build(TestSupport.advertisement("Phone", new int[]{0x180F}, 0x004C, new byte[12])));
        // Category 0x21 belongs to a BLE kitchen scale, which buildKitchenDevice accepts instead.
        assertNull(build(bodyScale(0x21)));
        int illegal = CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode();
        // Only the two refusals add codes, because a successful buildDevice reports nothing.
        assertEquals(List.of(illegal, illegal), results);

        QNBleDevice flutter = api.buildFlutterDevice("C4:00:00:00:00:06", "0102");
        // A device built this way keeps the given MAC and mode id and is typed 100.
        assertEquals("C4:00:00:00:00:06 0102 100", flutter.getMac() + " " + flutter.getModeId() + " " + flutter.getDeviceType());

        // A VA scale's record and user counts sit at payload bytes 12 and 13; a payload ending
        // before one gives 0 for it.
        byte[] withTotal = TestSupport.bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x60, 3);
        // A ScanResult with a null device is enough for these counts, which read only the record.
        ScanResult va = new ScanResult(null, ScanRecord.parseFromBytes(bodyScale(0x60)), -55);
        ScanResult va13 = new ScanResult(null, ScanRecord.parseFromBytes(
                TestSupport.advertisement(null, new int[]{0xFFE0}, 0xFFFF, withTotal)), -55);
        assertEquals("0 0 3 0", ScaleBleUtils.getVAToTalNumber(va) + " " + ScaleBleUtils.getVARegisterNumber(va)
                + " " + ScaleBleUtils.getVAToTalNumber(va13) + " " + ScaleBleUtils.getVARegisterNumber(va13));
    }

    @Test
    public void buildBroadcastDeviceTakesOnlyBroadcastScales() {
        StandInScale scale = new StandInScale("C4:00:00:00:00:07");
        QNBleBroadcastDevice device = api.buildBroadcastDevice(scale.device, -45, broadcastScale(true), (code, msg) -> results.add(code));
        // Name, RSSI and variant come straight from the record and the call, and the mode id is
        // payload bytes 14 and 13 as "02" then "01".
        assertEquals("C4:00:00:00:00:07 QN-S3 -45 0201 true", device.getMac() + " " + device.getName() + " "
                + device.getRssi() + " " + device.getModeId() + " " + device.isBroadcastVariant());
        assertNull(api.buildBroadcastDevice(scale.device, -45, bodyScale(0), (code, msg) -> results.add(code)));
        // Unlike buildDevice, this builder reports OK on success, and it reports ERROR_DEVICE_TYPE
        // for a body scale.
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getCode()), results);
    }

    @Test
    public void buildKitchenDeviceTellsBleFromBroadcastKitchenScales() {
        StandInScale scale = new StandInScale("C4:00:00:00:00:08");
        QNBleKitchenDevice ble = api.buildKitchenDevice(scale.device, -45, bodyScale(0x21), (code, msg) -> results.add(code));
        QNBleKitchenDevice broadcast = api.buildKitchenDevice(scale.device, -45, kitchenScale(), (code, msg) -> results.add(code));
        // The body-scale-style record with category 0x21 is a BLE kitchen scale, and the 7A 5F
        // record is a broadcast kitchen scale.
        assertEquals("true false", ble.isBluetooth() + " " + broadcast.isBluetooth());
        assertNull(api.buildKitchenDevice(scale.device, -45, bodyScale(0), (code, msg) -> results.add(code)));
        // Both successes report OK, and a body scale is refused with ERROR_DEVICE_TYPE.
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getCode()), results);
    }

    @Test
    public void scanRecordReadsEveryKindOfAdStructure() {
        byte[] record = TestSupport.bytes(2, 0x01, 0x06,
                3, 0x02, 0xE0, 0xFF,                              // 16-bit service, incomplete list
                5, 0x05, 0xF0, 0xFF, 0, 0,                        // 32-bit service
                17, 0x07, 0xFB, 0x34, 0x9B, 0x5F, 0x80, 0, 0, 0x80, 0, 0x10, 0, 0, 0xB3, 0xFE, 0, 0, // 128-bit
                3, 0x08, 'Q', 'N',                                // shortened name
                4, 0xFF, 0xA8, 0x01, 0x11,                        // company 01a8
                4, 0xFF, 0xFF, 0xFF, 0x22,                        // company ffff
                6, 0x09, 'Q', 'N', '-', 'S', '9',                 // complete name
                0, 0, 0);                                         // padding
        // The zero padding at the end, a zero length, ends the parse without error.
        ScanRecord parsed = ScanRecord.parseFromBytes(record);
        // Each UUID is read little-endian and widened to the base UUID: E0 FF gives ffe0, F0 FF 00
        // 00 gives 0000fff0, and the 16 reversed bytes give 0000feb3-....
        assertEquals("[0000ffe0-0000-1000-8000-00805f9b34fb, 0000fff0-0000-1000-8000-00805f9b34fb, "
                + "0000feb3-0000-1000-8000-00805f9b34fb]", parsed.getServiceUuids().toString());
        // The complete name overrides the earlier shortened one.
        assertEquals("QN-S9", parsed.getDeviceName());
        SparseArray<byte[]> data = parsed.getManufacturerSpecificData();
        // Keys come out in ascending order: 0x01A8 = 424 with value 0x11 = 17, and 0xFFFF = 65535
        // with value 0x22 = 34.
        assertEquals("424 17 65535 34", data.keyAt(0) + " " + data.valueAt(0)[0] + " " + data.keyAt(1) + " " + data.valueAt(1)[0]);

        // A structure running past the end leaves the raw bytes, which scale detection reads, and empty fields.
        ScanRecord broken = ScanRecord.parseFromBytes(TestSupport.bytes(2, 0x01, 0x06, 9, 0xFF, 0xFF, 0xFF));
        // A length of 9 claims more bytes than the 3 that are left, so parsing gives up; the 7 raw
        // bytes remain.
        assertEquals("null 0 null 7", broken.getServiceUuids() + " " + broken.getManufacturerSpecificData().size()
                + " " + broken.getDeviceName() + " " + broken.getBytes().length);
    }
}
