package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;

import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import sdk.internal.core.util.SdkConfig;
import stubs.StandInScale;

@RunWith(RobolectricTestRunner.class)
public class BroadcastScaleTest {

    private static final String MAC = "C4:11:22:33:44:66";
    private static final int OK = CheckStatus.OK.getCode();

    private QNBleApi api;
    private final DataEvents data = new DataEvents();
    private final List<Integer> results = new ArrayList<>();
    private StandInScale scale;

    @Before
    public void setUp() {
        api = TestSupport.readyApi();
        SdkConfig.physiqueSupported = false;
        api.setDataListener(data);
        scale = new StandInScale(MAC);
    }

    @After
    public void tearDown() {
        // The scanner, the broadcast manager and the advertiser are process-wide singletons.
        api.stopBleDeviceDiscovery((c, m) -> { });
        api.disconnectDevice(MAC, (c, m) -> { });
        TestSupport.idleFor(300);
    }

    /**
     * The measurement fields of the manufacturer payload: weight (0.01 kg) and impedance
     * little-endian at 2-5, byte 6 bit 0 = finished; the marks ScaleBleUtils reads sit around them.
     */
    private static byte[] payload(int length, int weight100, int impedance, int byte6) {
        byte[] p = new byte[length];
        p[2] = (byte) weight100;
        p[3] = (byte) (weight100 >> 8);
        p[4] = (byte) impedance;
        p[5] = (byte) (impedance >> 8);
        p[6] = (byte) byte6;
        return p;
    }

    /** A QN-S3 record (120); bit 7 of payload byte 6 (raw byte 20) marks the variant 121. */
    private static byte[] s3(int weight100, int impedance, boolean done) {
        return TestSupport.advertisement("QN-S3", null, 0xFFFF,
                payload(17, weight100, impedance, 0x80 | (done ? 1 : 0)));
    }

    /**
     * A one-to-one QS1 record (124): AA BB at payload 0-1, paired phone at 12-14 (raw 19-21),
     * FF FF FF when unpaired.
     */
    private static byte[] qs1(int weight100, boolean done, boolean pairedElsewhere) {
        byte[] p = payload(24, weight100, 0, done ? 1 : 0);
        p[0] = (byte) 0xAA;
        p[1] = (byte) 0xBB;
        byte[] phone = pairedElsewhere ? TestSupport.bytes(0x12, 0x34, 0x56) : TestSupport.bytes(0xFF, 0xFF, 0xFF);
        System.arraycopy(phone, 0, p, 12, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(TestSupport.advertisement(null, null, 0xFFFF, p));
        out.writeBytes(TestSupport.bytes(4, 0x09, 'Q', 'S', '1'));
        return out.toByteArray();
    }

    private QNBleDevice connect(byte[] record) {
        QNBleDevice device = api.buildDevice(scale.device, -60, record, (c, m) -> results.add(c));
        api.connectDevice(device, null, (c, m) -> results.add(c));
        TestSupport.idle();
        return device;
    }

    private void advertise(byte[]... records) {
        for (byte[] record : records) {
            scale.advertise(-60, record);
            TestSupport.idle();
        }
    }

    @Test
    public void advertisedWeightsAndOneResultReachTheListener() {
        QNBleDevice device = connect(s3(0, 0, false));
        assertEquals(120, device.getDeviceType());
        assertTrue(device.isBroadcastVariant());

        // The scale repeats its finished frame; the app hears the result once.
        advertise(s3(2010, 0, false), s3(6230, 0, false), s3(6250, 500, true), s3(6250, 500, true));
        assertEquals(List.of(20.1, 62.3), data.unsteadyWeights);
        assertEquals(1, data.scaleData.size());
        assertEquals(62.5, data.scaleData.get(0).getWeight(), 1e-9);
        assertEquals(500, data.scaleData.get(0).getResistance500());

        // The scale has gone quiet: the measurement ends after 3 s.
        TestSupport.idleFor(3000);
        assertEquals(List.of(1, 5, 6, 9, 0), data.states);
    }

    @Test
    public void disconnectDeviceStopsTheBroadcast() {
        // Type 120 and the one-to-one 124 leave through different branches of disconnectDevice.
        disconnectStopsWeights(120, s3(0, 0, false), s3(5000, 0, false), s3(5100, 500, true));
        // Another address: the scanner shadow replays earlier records to every new scan.
        scale = new StandInScale("C4:11:22:33:44:77");
        disconnectStopsWeights(124, qs1(0, false, false), qs1(5000, false, false), qs1(5100, true, false));
        assertEquals(List.of(50.0, 50.0), data.unsteadyWeights);
        assertTrue(data.scaleData.isEmpty());
        assertEquals(List.of(OK, OK, OK, OK), results);
    }

    /** Connects with the first record, hears the second, then disconnects and the third is not heard. */
    private void disconnectStopsWeights(int type, byte[] first, byte[] heard, byte[] afterwards) {
        QNBleDevice device = connect(first);
        assertEquals(type, device.getDeviceType());
        advertise(heard);
        api.disconnectDevice(device, (c, m) -> results.add(c));
        TestSupport.idleFor(300);
        assertEquals(0, (int) data.states.get(data.states.size() - 1));
        advertise(afterwards);
    }

    @Test
    public void oneToOneScalePairedWithAnotherPhoneIsLeftAlone() {
        connect(qs1(0, false, false));
        advertise(qs1(5000, false, true), qs1(5000, true, true));
        assertTrue(data.unsteadyWeights.isEmpty());
        assertTrue(data.scaleData.isEmpty());
    }

    @Test
    public void enhancedBroadcastAdvertisesTheUnit() {
        api.getConfig().setEnhanceBleBroadcast(true);
        api.getConfig().setUnit(QNUnit.UNIT_LB);
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override public void onStartScan() { }
            @Override public void onDeviceDiscover(QNBleDevice d) { }
            @Override public void onBroadcastDeviceDiscover(QNBleBroadcastDevice d) { }
            @Override public void onKitchenDeviceDiscover(QNBleKitchenDevice d) { }
            @Override public void onStopScan() { }
            @Override public void onScanFail(int code) { }
        });
        ShadowBluetoothLeAdvertiser advertiser =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());

        api.startBleDeviceDiscovery((c, m) -> results.add(c));
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        AdvertiseData sent = advertiser.getLastAdvertisingData();
        // Unit code 2 (lb) at payload byte 8.
        assertEquals(2, sent.getManufacturerSpecificData().get(0xFFFF)[8]);

        api.stopBleDeviceDiscovery((c, m) -> results.add(c));
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        connect(s3(0, 0, false));
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        // The callback may be null, as it may with no scale connected.
        api.stopBleDeviceDiscovery(null);
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }
}
