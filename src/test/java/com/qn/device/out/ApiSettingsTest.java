/*
 * Checks QNBleApi's settings under Robolectric: the Bluetooth state listener and
 * getCurSystemBleState, the log listener, weight conversion to a target unit, building a protocol
 * handler, and notification info. Each test starts from TestSupport.readyApi(). switchBluetooth
 * acts as the OS: it flips the shadow adapter, sends ACTION_STATE_CHANGED itself, then idles so
 * the SDK's receiver has run before anything is asserted. Some tests write static SDK state
 * (sdkReady, lastStatus, the ScaleConfigManager config) directly and restore what later tests
 * would see.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dravanex.scale.config.ScaleConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiSettingsTest {

    private QNBleApi api;

    @Before
    public void setUp() {
        api = TestSupport.readyApi();
    }

    /** Robolectric's adapter shadow sends no broadcast, so it is sent here as the OS does. */
    private void switchBluetooth(boolean on) {
        // The adapter is set before the broadcast goes out, so getCurSystemBleState, read just
        // after, agrees with what the listener heard.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        TestSupport.idle();
    }

    @Test
    public void bluetoothSwitchReachesTheStateListener() {
        List<QNBLEState> states = new ArrayList<>();
        // The list records each reported state in arrival order.
        api.setBleStateListener(states::add);
        switchBluetooth(false);
        // getCurSystemBleState returns an int, so it is compared with the enum's ordinal.
        assertEquals(QNBLEState.PoweredOff.ordinal(), api.getCurSystemBleState());
        switchBluetooth(true);
        // Only STATE_OFF and STATE_ON are sent, so exactly two entries are expected, with no
        // Unknown between them.
        assertEquals(List.of(QNBLEState.PoweredOff, QNBLEState.PoweredOn), states);
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());

        // A null listener cancels; a listener set after it hears the switch again.
        api.setBleStateListener(null);
        switchBluetooth(false);
        api.setBleStateListener(states::add);
        switchBluetooth(true);
        // The switch made while no listener was set adds nothing, so the list grows by one
        // PoweredOn, from 2 to 3 entries.
        assertEquals(List.of(QNBLEState.PoweredOff, QNBLEState.PoweredOn, QNBLEState.PoweredOn), states);

        // The permission is checked before the switch.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH);
        // With the adapter still on, the denied permission alone yields Unauthiorized.
        assertEquals(QNBLEState.Unauthiorized.ordinal(), api.getCurSystemBleState());
    }

    @Test
    public void sdkLogLinesReachTheLogListener() {
        List<String> lines = new ArrayList<>();
        api.setLogListener(lines::add);
        api.setDataListener(null);
        api.setLogListener(null); // the log manager outlives this test
        // On failure, the message shows every line that was collected.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("setDataListener")));
    }

    @Test
    public void weightIsConvertedToTheTargetUnit() {
        // 70 / 0.45359237 = 154.32 lb, which shows as 154.3 with one decimal.
        assertEquals("154.3", api.convertWeightWithTargetUnit(70, QNUnit.UNIT_LB));
        // 154.3 lb is 11 stone (154 lb) with 0.3 lb left over, which gives "11:0.3".
        assertEquals("11:0.3", api.convertWeightWithTargetUnit(70, QNUnit.UNIT_ST_LB));
    }

    @Test
    public void protocolHandlerNeedsTheDataListenerAndTakesTheConfiguredUnit() {
        QNBleDevice device = api.buildFlutterDevice("C4:11:22:33:44:99", "0A01");
        List<Integer> codes = new ArrayList<>();
        QNResultCallback callback = (code, msg) -> codes.add(code);
        QNUser user = api.buildUser("u1", 175, "male", new Date(0), (code, msg) -> { });
        QNBleProtocolDelegate delegate = new QNBleProtocolDelegate() { };
        // No data listener is set yet, so no handler is built and the callback gets
        // ERROR_MISS_DATA_LISTENER.
        assertNull(api.buildProtocolHandler(device, user, delegate, callback));

        api.setDataListener(new DataEvents());
        api.getConfig().setUnit(QNUnit.UNIT_LB);
        try {
            assertNotNull(api.buildProtocolHandler(device, user, delegate, callback));
            // The lb unit reaches the scale config as scale unit 2.
            assertEquals(2, ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
        } finally {
            // ScaleConfigManager keeps its config process-wide, so it is cleared to keep lb out of
            // later tests.
            ScaleConfigManager.getInstance().setScaleConfig(null);
        }
        // The callback fires once per build call, in call order: the refusal first, then the
        // success.
        assertEquals(List.of(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), CheckStatus.OK.getCode()), codes);
    }

    @Test
    public void notificationInfoIsTakenOnlyOnceTheSdkIsReady() {
        List<Integer> codes = new ArrayList<>();
        api.setNotificationInfo("Scale", "Measuring", (code, msg) -> codes.add(code));
        // The SDK's static fields are written directly to force the not-ready state, and the
        // second call reports that lastStatus.
        QNBleApi.sdkReady = false;
        QNBleApi.lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        api.setNotificationInfo("Scale", "Measuring", (code, msg) -> codes.add(code));
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.ERROR_NOT_INIT_SDK.getCode()), codes);
    }
}
