/*
 * Checks that connecting a body scale drives the connection listener through its stages in order,
 * and that disconnecting reports the right results. setUp installs a data listener, because
 * connecting needs one, and a connection listener that logs each callback as a string in events.
 * connectBodyScale builds a device from a StandInScale that offers a notify and a write
 * characteristic, connects it with no user and idles the looper until the sequence completes.
 * Result codes from every call collect in results.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.constant.BleConst;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInScale;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private static final String MAC = "C4:11:22:33:44:55";

    private QNBleApi api;
    private final List<String> events = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        api = TestSupport.readyApi();
        api.setDataListener(new DataEvents());
        api.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            @Override public void onConnecting(QNBleDevice d) { events.add("connecting"); }
            @Override public void onConnected(QNBleDevice d) { events.add("connected"); }
            @Override public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
            @Override public void onDeviceReady(QNBleDevice d) { events.add("ready"); }
            @Override public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
            @Override public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
            @Override public void onConnectError(QNBleDevice d, int code) { events.add("error " + code); }
        });
    }

    private QNBleDevice connectBodyScale() {
        StandInScale scale = new StandInScale(MAC);
        scale.offer(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        scale.offer(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        // Service 0xFFE0 with a 12-byte payload whose category byte is 0 is advertised as a
        // type-100 body scale.
        byte[] record = TestSupport.advertisement(null, new int[]{0xFFE0}, 0xFFFF, new byte[12]);
        QNBleDevice device = api.buildDevice(scale.device, -60, record, (code, msg) -> results.add(code));
        assertNotNull(device);
        // A null user is accepted here, and the connection still runs all the way to ready.
        api.connectDevice(device, null, (code, msg) -> results.add(code));
        TestSupport.idle();
        return device;
    }

    @Test
    public void connectThenDisconnectReachesTheListener() {
        QNBleDevice device = connectBodyScale();
        assertEquals(List.of("connecting", "connected", "services", "ready"), events);

        api.disconnectDevice(device, (code, msg) -> results.add(code));
        // The disconnected callback comes only after looper time passes, so the test advances 300
        // ms before checking.
        TestSupport.idleFor(300);
        assertEquals("disconnected", events.get(events.size() - 1));
        // Three callbacks were given but only two codes arrive, because a successful buildDevice
        // reports nothing; these are the connect and the disconnect.
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), results);
    }

    @Test
    public void disconnectOfAnotherMacIsRefused() {
        connectBodyScale();
        // A MAC other than the connected one is refused with ERROR_ILLEGAL_ARGUMENT.
        api.disconnectDevice("00:00:00:00:00:01", (code, msg) -> results.add(code));
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), (int) results.get(results.size() - 1));
    }
}
