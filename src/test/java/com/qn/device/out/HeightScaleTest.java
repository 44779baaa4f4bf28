/*
 * Drives two height-scale models through QNBleApi under Robolectric. A StandInScale is built from
 * an advertisement and connected. Frames pushed on its read characteristic are then checked
 * against what reaches the DataEvents listener and against what the code writes back. Both tests
 * share the connect helper and the fixed MAC. tearDown disconnects that MAC after each test, so a
 * link left open by one test does not carry into the next through the shared service. Looper runs
 * after each send let posted callbacks arrive before the assertions.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.qn.device.constant.CheckStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sdk.internal.core.util.SdkConfig;
import stubs.StandInScale;

@RunWith(RobolectricTestRunner.class)
public class HeightScaleTest {

    private static final String MAC = "C4:11:22:33:44:66";

    private QNBleApi api;
    private final DataEvents data = new DataEvents();
    /**
     * Codes from every callback that adds to it, in arrival order; assertions compare the whole
     * list.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        // A static flag, so it is set again before each test rather than left from an earlier one.
        SdkConfig.physiqueSupported = false;
        api = TestSupport.readyApi();
        api.setDataListener(data);
    }

    /** The height-scale service is a process-wide singleton: end each test's link as an app would. */
    @After
    public void tearDown() {
        // The second test has already disconnected by now, so the result is ignored; the 300 ms
        // idle lets posted disconnect work finish.
        api.disconnectDevice(MAC, (code, msg) -> { });
        TestSupport.idleFor(300);
    }

    /** A stand-in height scale advertising under the model's name, connected through QNBleApi. */
    private StandInScale connect(String name, UUID service, UUID read, UUID write, int readProperty) {
        StandInScale scale = new StandInScale(MAC);
        // The read characteristic takes the model's property (indicate for CP30A, notify for the
        // other), while the write characteristic is always plain write.
        scale.offer(service, read, readProperty);
        scale.offer(service, write, BluetoothGattCharacteristic.PROPERTY_WRITE);
        byte[] record = TestSupport.advertisement(name, null, 0xFFFF, TestSupport.bytes(0x00, 0x01, 0x02));
        QNBleDevice device = api.buildDevice(scale.device, -60, record, (code, msg) -> results.add(code));
        assertNotNull(device);
        // The advertised name must make buildDevice accept the record and classify it as type 160,
        // or the test fails here before any connect.
        assertEquals(160, device.getDeviceType());
        api.connectDevice(device, null, (code, msg) -> results.add(code));
        // Runs the main looper so the connection's posted steps complete before the test sends
        // frames.
        TestSupport.idle();
        return scale;
    }

    /** CP30A 0x10 result: sex, age, height 0.1 cm, mode (1 = body fat sent), fat 0.1 %, weight 0.01 kg. */
    private static byte[] cp30aResult(int height10, int fat10, int weight100) {
        // For 1725, 235 and 6850 the payload holds 06 BD, 00 EB and 1A C2, read back as 172.5 cm,
        // 23.5 % and 68.5 kg; the 0x0C second byte equals the twelve bytes of the frame.
        return TestSupport.bytes(0x10, 0x0C, 1, 30, height10 >> 8, height10, 1, fat10 >> 8, fat10,
                weight100 >> 8, weight100, 0);
    }

    @Test
    public void cp30aMeasurementReachesListenerOnceAndIsAcknowledged() {
        StandInScale scale = connect("QN-HS2", HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES,
                HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_WRITE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE);
        byte[] frame = cp30aResult(1725, 235, 6850);
        scale.send(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ, frame);
        TestSupport.idle();

        assertEquals(1, data.scaleData.size());
        QNScaleData result = data.scaleData.get(0);
        assertEquals(172.5, result.getHeight(), 0.001);
        assertEquals(68.5, result.getWeight(), 0.001);
        assertEquals(23.5, result.getItemValue(QNScaleData.TYPE_BODYFAT), 0.001);
        List<byte[]> acks = scale.writesTo(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_WRITE);
        assertEquals(1, acks.size());
        // The last byte is the low byte of the sum of the others: 0x1F + 0x04 + 0x01 = 0x24.
        assertArrayEquals(TestSupport.bytes(0x1F, 0x04, 0x01, 0x24), acks.get(0));

        // The scale resends until it hears the acknowledgement: the app still hears one result,
        // and each acknowledgement waits until the write before it has completed.
        scale.send(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ, frame);
        scale.send(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ, frame);
        // After only two tasks, just one of the two new acknowledgements has been written (count
        // 2); the third goes out once the looper is drained.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, scale.writeCount());
        TestSupport.idle();
        assertEquals(1, data.scaleData.size());
        assertEquals(3, scale.writeCount());
    }

    @Test
    public void otherModelHeightFailureReachesListenerAndDisconnectEndsIt() {
        StandInScale scale = connect("QN-HS", HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES,
                HeightScaleConstant.UUID_HEIGHT_SCALE_READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // 0x11 height frame, status 1 = the height could not be measured.
        scale.send(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_READ,
                TestSupport.bytes(0x11, 0x07, 0x01, 0x00, 0x00, 0x01, 0x1A));
        TestSupport.idle();
        assertEquals(1, data.heightFails);

        api.disconnectDevice(MAC, (code, msg) -> results.add(code));
        // The looper runs for 300 ms so delayed disconnect work can finish before the last state
        // and the codes are read.
        TestSupport.idleFor(300);
        assertEquals(0, (int) data.states.get(data.states.size() - 1));
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), results);
        // Once ended, the scale's frames no longer reach the app.
        scale.send(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_READ,
                TestSupport.bytes(0x11, 0x07, 0x01, 0x00, 0x00, 0x01, 0x1A));
        TestSupport.idle();
        assertEquals(1, data.heightFails);
    }
}
