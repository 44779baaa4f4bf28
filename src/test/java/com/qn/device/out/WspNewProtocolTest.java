/*
 * Runs the new-protocol WSP path against a StandInScale whose only service is ffa0: the SDK writes
 * commands and WiFi frames, and the scale answers on the paired notify characteristics. Each test
 * builds a user and a QNWspConfig and connects through QNBleApi. It then reads back what was
 * written to each characteristic and replies with frames, checking the DataEvents listener and the
 * result codes. setUp gives every test a ready api and a device built from an advertisement naming
 * ffa0, and tearDown disconnects it. The last two tests drive ScaleNewWspBleManager and
 * NewWspDecoderImpl directly, with proxy callbacks.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.wsp.ble.ScaleNewWspBleManager;
import com.dravanex.scale.wsp.decoder.NewWspDecoderCallback;
import com.dravanex.scale.wsp.decoder.NewWspDecoderImpl;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import sdk.internal.core.util.SdkConfig;
import stubs.StandInScale;

/** A WSP scale of the new protocol: one service, ffa0, with a command and a WiFi pair. */
@RunWith(RobolectricTestRunner.class)
public class WspNewProtocolTest {
    /**
     * 16-bit ids, put onto the Bluetooth base UUID by uuid; each write characteristic has a notify
     * partner the scale answers on.
     */
    private static final UUID SERVICE = uuid(0xFFA0);
    private static final UUID CMD = uuid(0xFFA1);
    private static final UUID REPLY = uuid(0xFFA2);
    private static final UUID WIFI = uuid(0xFFA3);
    private static final UUID WIFI_REPLY = uuid(0xFFA4);

    private QNBleApi api;
    private StandInScale scale;
    private QNBleDevice device;
    /**
     * data records every listener callback; results holds the codes from connect and reset
     * callbacks in call order.
     */
    private final DataEvents data = new DataEvents();
    private final List<Integer> results = new ArrayList<>();

    /**
     * For example, 0xFFA1 gives 0000ffa1-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** [cmd, length, payload..., checksum]: the low byte of the sum of the bytes before it. */
    static byte[] frame(int cmd, int... payload) {
        // The length byte counts the whole frame, including cmd, length and checksum: frame(0x75,
        // 1) is [0x75, 4, 1, 0x7A], since 0x75 + 4 + 1 = 0x7A.
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) cmd;
        f[1] = (byte) f.length;
        int sum = cmd + f.length;
        for (int i = 0; i < payload.length; i++) {
            f[i + 2] = (byte) payload[i];
            sum += payload[i];
        }
        // The cast keeps only the low byte, so a sum above 0xFF wraps.
        f[f.length - 1] = (byte) sum;
        return f;
    }

    static QNUser user(QNBleApi api, int index, int secret) {
        // Thirty 365-day years before now; the 30L keeps the product in long, where int would
        // overflow.
        Date birthday = new Date(System.currentTimeMillis() - 30L * 365 * 24 * 3600 * 1000);
        // index and secret go straight into the user; a secret of 0 makes a registration fail, as
        // a later test shows.
        return api.buildUser("u1", 170, "male", birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0,
                index, secret, (c, m) -> { });
    }

    static QNWspConfig config(QNUser user) {
        QNWspConfig config = new QNWspConfig();
        config.setCurUser(user);
        return config;
    }

    static QNWiFiConfig wifi(String server) {
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home");
        wifi.setPwd("secret12");
        wifi.setServeUrl(server);
        return wifi;
    }

    static WspCmd cmd(UUID characteristic, byte[] data) {
        WspCmd cmd = new WspCmd();
        cmd.setUuid(characteristic.toString());
        cmd.setData(data);
        // Tests that use this drive the managers directly; null data is how they queue a read or a
        // notification setup.
        cmd.setUserIndex(-1);
        return cmd;
    }

    @Before
    public void setUp() {
        // readyApi clears the singletons first, so this api is bound to this test's application.
        api = TestSupport.readyApi();
        SdkConfig.physiqueSupported = false;
        api.setDataListener(data);
        scale = new StandInScale("C4:11:22:33:44:66");
        scale.offer(SERVICE, CMD, BluetoothGattCharacteristic.PROPERTY_WRITE);
        scale.offer(SERVICE, REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
        scale.offer(SERVICE, WIFI, BluetoothGattCharacteristic.PROPERTY_WRITE);
        scale.offer(SERVICE, WIFI_REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // No name, service 0xFFA0, and 16 zero bytes of manufacturer data under company 0xFFFF.
        byte[] record = TestSupport.advertisement(null, new int[]{0xFFA0}, 0xFFFF, new byte[16]);
        device = api.buildDevice(scale.device, -60, record, (c, m) -> { });
    }

    @After
    public void tearDown() {
        // The WSP service managers are process-wide singletons: end the link as an app would.
        api.disconnectDevice(device, (c, m) -> { });
        // Idling lets the disconnect finish, so the next test starts with the manager idle.
        TestSupport.idle();
    }

    private void connect(QNWspConfig config) {
        api.connectWspDevice(device, config, (c, m) -> results.add(c));
        TestSupport.idle();
    }

    /**
     * send raises a notification; idle then runs the SDK's handling and callbacks on the main
     * looper.
     */
    private void reply(UUID characteristic, byte[] value) {
        scale.send(SERVICE, characteristic, value);
        TestSupport.idle();
    }

    @Test
    public void registeringAUserReportsTheIndexTheScaleAssigns() {
        QNWspConfig config = config(user(api, 0, 1234));
        config.setRegist(true);
        connect(config);
        // After the time: add (1) at no index yet, with the secret 1234 low byte first.
        byte[] register = scale.writesTo(CMD).get(1);
        // 1234 is 0x04D2, so it goes out as D2 04.
        assertArrayEquals(TestSupport.bytes(0xA2, 12, 1, 0, 0xD2, 0x04), Arrays.copyOf(register, 6));

        // The scale answers op 1 with index 3; the app gets event 4, and the registered user
        // carries that index.
        reply(REPLY, frame(0xA3, 1, 1, 3));
        assertEquals(List.of(4), data.events);
        assertEquals(3, data.registeredUser.getIndex());
        // The new user's info then goes out under its index.
        assertEquals(3, scale.writesTo(CMD).get(2)[3]);
    }

    @Test
    public void listedUsersAreDeletedBeforeTheVisitWhoseFailureIsReported() {
        QNWspConfig config = config(user(api, 2, 1234));
        config.setDeleteUsers(new ArrayList<>(List.of(1, 3)));
        connect(config);
        // Users 1 and 3 go out as one bit mask.
        byte[] delete = scale.writesTo(CMD).get(1);
        // User n sets bit n - 1, so users 1 and 3 give 0b101 = 0x05.
        assertArrayEquals(TestSupport.bytes(0xA2, 12, 4, 0x05), Arrays.copyOf(delete, 4));

        // The reply to op 4 lets the visit of user 2 go out as write 2.
        reply(REPLY, frame(0xA3, 4, 1, 0));
        byte[] visit = scale.writesTo(CMD).get(2);
        assertArrayEquals(TestSupport.bytes(0xA2, 12, 2, 2), Arrays.copyOf(visit, 4));
        // After the replies to op 4 and op 2, events holds 8 and then 7.
        reply(REPLY, frame(0xA3, 2, 5, 2));
        assertEquals(List.of(8, 7), data.events);
    }

    @Test
    public void aVisitorsMeasurementReachesTheAppAndResetSendsNothing() {
        QNWspConfig config = config(user(api, 0, 0));
        config.setVisitor(true);
        connect(config);
        // The visitor op goes out as write 1 when there is no registered user.
        assertArrayEquals(TestSupport.bytes(0xA2, 12, 2, 0xAA, 0x0F, 0x27),
                Arrays.copyOf(scale.writesTo(CMD).get(1), 6));

        // 2024-01-02 03:04:05, weight 1401 x 50 g, no left weight; state 0 live, 8 final.
        int[] reading = {0, 0xAA, 0xE8, 0x07, 1, 2, 3, 4, 5, 0x79, 0x05, 0xFF, 0x00};
        // State 0 is a live reading: 0x0579 = 1401, times 50 g, gives 70.05 kg, reported as
        // unsteady.
        reply(REPLY, frame(0xA4, reading));
        assertEquals(List.of(70.05), data.unsteadyWeights);
        reading[0] = 0x08;
        // No idle between these sends, so the final reading and both 0xA5 frames are queued before
        // the looper runs at the next reply.
        scale.send(SERVICE, REPLY, frame(0xA4, reading));
        scale.send(SERVICE, REPLY, frame(0xA5, new int[17]));
        reply(REPLY, frame(0xA5, new int[17]));
        assertEquals(70.05, data.scaleData.get(0).getWeight(), 1e-9);

        // Number of writes before the reset, so the reset can be shown to add none.
        int written = scale.writeCount();
        api.restoreFactorySettingsCallback((c, m) -> results.add(c));
        TestSupport.idle();
        // Two zeros: one from the connect and one from the reset.
        assertEquals(List.of(0, 0), results);
        assertEquals(written, scale.writeCount());
    }

    @Test
    public void wifiSetupRunsOverTheWifiPair() {
        QNWspConfig config = config(user(api, 2, 1234));
        config.setWifiConfig(wifi("http://s.example"));
        config.setEncryption("0123456789abcdef");
        connect(config);
        // WiFi setup starts after a delay; two seconds lets the 0x60 start go out on the WiFi
        // characteristic.
        TestSupport.idleFor(2000);
        assertEquals(0x60, scale.writesTo(WIFI).get(0)[0]);

        // The 0x61 answer makes the SDK write the next step, 0x62.
        reply(WIFI_REPLY, frame(0x61, 1));
        assertEquals(0x62, scale.writesTo(WIFI).get(1)[0]);
        // The 0x74 reply brings events 1 and 2, and the SDK acknowledges it with frame(0x75, 1).
        reply(WIFI_REPLY, frame(0x74, 1));
        assertEquals(List.of(1, 2), data.events);
        assertArrayEquals(frame(0x75, 1), scale.writesTo(WIFI).get(2));
    }

    @Test
    public void connectDeviceSetWiFiRefusesOnlyAnInvalidServer() {
        QNUser user = user(api, 0, 0);
        // The ftp URL is refused at once with ERROR_WIFI_PARAMS and nothing connects; the http
        // call connects and reports OK.
        api.connectDeviceSetWiFi(device, user, wifi("ftp://s.example"), (c, m) -> results.add(c));
        api.connectDeviceSetWiFi(device, user, wifi("http://s.example"), (c, m) -> results.add(c));
        TestSupport.idleFor(2000);
        assertEquals(List.of(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.OK.getCode()), results);
        assertEquals(0x60, scale.writesTo(WIFI).get(0)[0]);

        // The WiFi details served that connection only: a later plain connection sets up no WiFi.
        api.disconnectDevice(device, (c, m) -> { });
        // 300 ms is enough for the disconnect to complete before reconnecting.
        TestSupport.idleFor(300);
        int wifiWrites = scale.writesTo(WIFI).size();
        int commands = scale.writesTo(CMD).size();
        api.connectDevice(device, user, (c, m) -> results.add(c));
        TestSupport.idleFor(2000);
        assertEquals(wifiWrites, scale.writesTo(WIFI).size());
        // The plain connection adds only two command writes and no WiFi writes.
        assertEquals(commands + 2, scale.writesTo(CMD).size());
    }

    @Test
    public void connectWspDeviceRefusesABadSecretAndARegistrationThatIsAlsoAChange() {
        QNWspConfig config = config(user(api, 0, 0));
        config.setRegist(true);
        // A registration with secret 0 is refused with ERROR_WSP_USER_SECRET.
        connect(config);
        config.setCurUser(user(api, 0, 1234));
        config.setChange(true);
        // Registration and change both set is refused with ERROR_ILLEGAL_ARGUMENT; neither call
        // connects, so the scale sees no writes.
        connect(config);
        assertEquals(List.of(CheckStatus.ERROR_WSP_USER_SECRET.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), results);
        assertEquals(0, scale.writeCount());
    }

    @Test
    public void aReadHoldsTheNextCommandAndClosingStopsTheReplyNotifications() {
        // Gives the reply characteristic a value for the queued read to return.
        scale.setValue(SERVICE, REPLY, TestSupport.bytes(1));
        ScaleNewWspBleManager manager = new ScaleNewWspBleManager(RuntimeEnvironment.getApplication());
        // The proxy ignores every callback and returns null.
        manager.setGattCallbacks(TestSupport.callback(ScaleNewWspBleManager.ScaleNewWspBleManagerCallback.class, (p, m, a) -> null));
        manager.connect(scale.device);
        TestSupport.idle();
        // A read carries no data; the command after it waits until the read has finished.
        manager.addWspCmd(cmd(REPLY, null));
        manager.addWspCmd(cmd(CMD, frame(0xA1, 1)));
        // The read has not completed until the looper runs, so the command stays queued.
        assertEquals(0, scale.writesTo(CMD).size());
        TestSupport.idle();
        assertEquals(1, scale.writesTo(CMD).size());

        manager.closeAllNotifyOrIndication();
        // The client characteristic configuration descriptor 0x2902 of REPLY, in the shadow GATT.
        BluetoothGattDescriptor cccd = shadowOf(scale.device).getBluetoothGatts().get(0).getService(SERVICE)
                .getCharacteristic(REPLY).getDescriptor(uuid(0x2902));
        // Closing writes the disable value into it.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd.getValue());
        manager.close();
    }

    @Test
    public void aWifiSetupWhoseStartGotNoReplyCanBeTriedAgain() {
        List<Object> calls = new ArrayList<>();
        NewWspDecoderImpl decoder = new NewWspDecoderImpl(new BleScale(), new BleUser(),
                TestSupport.callback(NewWspDecoderCallback.class, (p, m, a) -> {
                    if (m.getName().equals("onWriteWIFIData")) {
                        calls.add(((byte[]) a[0])[0] & 0xFF);
                    } else if (m.getName().equals("getWifiException")) {
                        calls.add(a[0]);
                    }
                    return null;
                }));
        WSPWiFIInfo info = new WSPWiFIInfo();
        info.setWifiName("home");
        info.setServerUrl("http://s.example");
        info.setFotaUrl("http://s.example");
        info.setEncryptionKey("0123456789abcdef");
        // Three starts 2 s apart, then failure 1242; the next attempt starts again.
        decoder.sendWIFIInfo(info);
        // Eight seconds covers three starts 2 s apart and the failure that follows.
        TestSupport.idleFor(8000);
        decoder.sendWIFIInfo(info);
        TestSupport.idle();
        // After failure 1242, a fresh sendWIFIInfo writes 0x60 again instead of being ignored.
        assertEquals(List.of(0x60, 0x60, 0x60, 1242, 0x60), calls);
    }
}
