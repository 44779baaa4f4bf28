package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInScale;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private QNBleApi api;
    private final List<String> heard = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();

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
        byte[] payload = new byte[12];
        payload[11] = (byte) categoryByte;
        return TestSupport.advertisement(null, new int[]{0xFFE0}, 0xFFFF, payload);
    }

    /** A broadcast kitchen scale: raw bytes 2-3 are 7A 5F, then its name. */
    private static byte[] kitchenScale() {
        byte[] head = TestSupport.bytes(15, 0xFF, 0x7A, 0x5F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        byte[] name = TestSupport.bytes(13, 0x09, 'K', 'i', 't', 'c', 'h', 'e', 'n', 'S', 'c', 'a', 'l', 'e');
        byte[] record = new byte[head.length + name.length];
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(name, 0, record, head.length, name.length);
        return record;
    }

    @Test
    public void scanHearsScalesAsTheirTypesThenStops() {
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery((code, msg) -> results.add(code));
        TestSupport.idle();
        new StandInScale("C4:00:00:00:00:01").advertise(-50, bodyScale(0));
        new StandInScale("C4:00:00:00:00:02").advertise(-60, kitchenScale());
        TestSupport.idle();
        api.stopBleDeviceDiscovery((code, msg) -> results.add(code));
        TestSupport.idle();
        assertEquals(List.of("start", "scale C4:00:00:00:00:01 100", "kitchen C4:00:00:00:00:02 false", "stop"), heard);
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), results);
    }

    @Test
    public void systemScanFailureReachesTheListener() {
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery((code, msg) -> results.add(code));
        TestSupport.idle();
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        TestSupport.idle();
        new StandInScale("C4:00:00:00:00:01").advertise(-50, bodyScale(0));
        TestSupport.idle();
        assertEquals(List.of("start", "fail 103"), heard);
    }

    @Test
    public void startWithoutListenerReportsMissingListener() {
        api.startBleDeviceDiscovery((code, msg) -> results.add(code));
        assertEquals(List.of(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode()), results);
    }

    @Test
    public void buildDeviceRefusesARecordThatIsNoScale() {
        StandInScale other = new StandInScale("C4:00:00:00:00:03");
        byte[] record = TestSupport.advertisement("Phone", new int[]{0x180F}, 0x004C, new byte[12]);
        assertNull(api.buildDevice(other.device, -70, record, (code, msg) -> results.add(code)));
        assertEquals(List.of(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), results);
    }
}
