package com.qn.device.out;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.constant.BleConst;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.StandInScale;

/**
 * The library's example: an app's part, from scanning to a measurement, against a stand-in body
 * scale. Run it alone with: mvn -q test -Dtest=ScaleAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleAppExample {

    @Test
    public void measureOnABodyScale() {
        // An app starts with initSdk and its licence data; the example begins behind that check.
        QNBleApi api = TestSupport.readyApi();
        StandInScale scale = new StandInScale("C4:11:22:33:44:88");
        scale.offer(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        scale.offer(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);

        List<QNBleDevice> found = new ArrayList<>();
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override public void onStartScan() { }
            @Override public void onDeviceDiscover(QNBleDevice device) { found.add(device); }
            @Override public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) { }
            @Override public void onKitchenDeviceDiscover(QNBleKitchenDevice device) { }
            @Override public void onStopScan() { }
            @Override public void onScanFail(int code) { }
        });
        DataEvents data = new DataEvents();
        api.setDataListener(data);

        scale.advertise(-60, TestSupport.advertisement(null, new int[]{0xFFE0}, 0xFFFF, new byte[12]));
        api.startBleDeviceDiscovery((code, msg) -> { });
        TestSupport.idle();
        QNBleDevice bodyScale = found.get(0);
        api.stopBleDeviceDiscovery((code, msg) -> { });

        QNUser user = api.buildUser("user-1", 175, "male", new Date(System.currentTimeMillis() - 30L * 365 * 86400000L),
                (code, msg) -> { });
        api.connectDevice(bodyScale, user, (code, msg) -> { });
        TestSupport.idle();

        // What the scale sends: its info, then 72.5 kg live, steady with impedance 500, and done.
        notify(scale, 0x12, 0x0A, 0x10, 0, 0, 0, 0, 0, 0);
        notify(scale, 0x10, 0x0B, 0x10, 0x02, 0xD5, 0x00, 0, 0, 0, 0);
        notify(scale, 0x10, 0x0B, 0x10, 0x02, 0xD5, 0x01, 0x01, 0xF4, 0, 0);
        notify(scale, 0x10, 0x0B, 0x10, 0x02, 0xD5, 0x02, 0x01, 0xF4, 0, 0);

        QNScaleData result = data.scaleData.get(0);
        System.out.println("Measured " + result.getWeight() + " kg: " + result.getAllItem());
        assertEquals(72.5, result.getWeight(), 0.001);
    }

    /** One notification on the standard read characteristic; the last byte sums the rest. */
    private static void notify(StandInScale scale, int... frame) {
        int[] withSum = Arrays.copyOf(frame, frame.length + 1);
        withSum[frame.length] = Arrays.stream(frame).sum() & 0xFF;
        scale.send(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, TestSupport.bytes(withSum));
        TestSupport.idle();
    }
}
